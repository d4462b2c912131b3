/* One field setting of an event dispatch zone: the database field, its value source and its name. */
package kd.fi.v2.fah.event;

import java.io.Serializable;

public class DispatchFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dbfield;
    private String fieldsource;
    private String fieldname;

    public String getDbfield() {
        return dbfield;
    }

    public void setDbfield(String dbfield) {
        this.dbfield = dbfield;
    }

    public String getFieldsource() {
        return fieldsource;
    }

    public void setFieldsource(String fieldsource) {
        this.fieldsource = fieldsource;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }
}
