/*
 * The common assist values resolved for one voucher entry.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ComAssistResultDataCol implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<ComAssistData> result = new LinkedHashSet<>();

    public Set<ComAssistData> getResult() {
        return result;
    }

    public void setResult(Set<ComAssistData> result) {
        this.result = result;
    }

    public boolean isEmpty() {
        return result.isEmpty();
    }
}
