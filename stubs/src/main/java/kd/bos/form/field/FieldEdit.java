/* Stand-in for the host platform: the editor control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private kd.bos.dataentity.entity.LocaleString caption;
    private String entryKey;

    /** The model's property the field edits. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    /** The entry whose rows the field edits, for a field of an entry grid. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    /** Changes the caption the client shows for the field (a grid column's header). */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setCaption", getKey() + ": " + caption);
        }
    }

    /** Enables or locks the field on one row of its entry (the first argument is the client's sub-key, unused). */
    public void setEnable(String subKey, boolean enable, int row) {
        getView().setEnable(enable, row, getKey());
    }
}
