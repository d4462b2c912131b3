/* Stand-in for the host platform: builds show parameters for common forms. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity, opened as a modal dialog. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
