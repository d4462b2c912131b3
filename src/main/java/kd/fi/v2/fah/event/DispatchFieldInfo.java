/*
 * One condition field of a dispatch zone: its alias, the source bill field it reads (its full
 * path), the rule table column that keeps its value, and, for reference fields, whether it is
 * base data or assistant data and the base entity (or assistant type) it refers to.
 */
package kd.fi.v2.fah.event;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.v2.fah.util.FahConditionSettingUtil;

public class DispatchFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldname;
    private String fieldsource;
    private String dbfield;
    private String fieldType;
    private String baseEntityId;

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldsource() {
        return fieldsource;
    }

    public void setFieldsource(String fieldsource) {
        this.fieldsource = fieldsource;
    }

    public String getDbfield() {
        return dbfield;
    }

    public void setDbfield(String dbfield) {
        this.dbfield = dbfield;
    }

    /** "basedata", "assistant", or empty for a plain value. */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @JSONField(serialize = false)
    public boolean isBaseData() {
        return "basedata".equals(fieldType);
    }

    @JSONField(serialize = false)
    public boolean isAssistant() {
        return "assistant".equals(fieldType);
    }

    /** A reference field keeps the referenced record's number in the rule table. */
    @JSONField(serialize = false)
    public boolean isRefData() {
        return isBaseData() || isAssistant();
    }

    /** The readable name of the source field path in the given source bill. */
    public String getFieldSourceShow(String srcBillNumber) {
        return FahConditionSettingUtil.findFullNameByNumber(fieldsource, srcBillNumber);
    }
}
