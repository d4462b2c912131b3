/*
 * Builds the parameter of a lookup list dialog for an entity, as the finance pickers open it.
 */
package kd.fi.ai.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class CreateFormList {
    private CreateFormList() {
    }

    /** A modal lookup list of the entity; the page cache is the caller's, kept for the list's parent page. */
    public static FormShowParameter createShowListForm(String entityNumber, IPageCache pageCache) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
