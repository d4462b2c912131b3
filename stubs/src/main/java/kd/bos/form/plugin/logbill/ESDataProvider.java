/*
 * Stand-in for the host platform: supplies the rows of a log bill list, which the host keeps in
 * its search store; the stand-in reads them from the run's store like any list.
 */
package kd.bos.form.plugin.logbill;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class ESDataProvider extends ListDataProvider {
    private final IFormView formView;

    public ESDataProvider(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getFormView() {
        return formView;
    }
}
