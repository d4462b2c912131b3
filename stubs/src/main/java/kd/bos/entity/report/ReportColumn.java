/* Stand-in for the host platform: a column of a report grid: key, caption, type and, for base data, the entity its ids refer to. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_BASEDATA = "basedata";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_LONG = "long";
    private String fieldType = TYPE_TEXT;
    private String entityId;
    private boolean hyperlink;

    public static ReportColumn createSimpleColumn(String fieldKey, String fieldType, LocaleString caption) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType(fieldType);
        c.setCaption(caption);
        return c;
    }

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId, LocaleString caption) {
        ReportColumn c = createSimpleColumn(fieldKey, TYPE_BASEDATA, caption);
        c.setEntityId(entityId);
        return c;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public String toString() {
        return getFieldKey();
    }
}
