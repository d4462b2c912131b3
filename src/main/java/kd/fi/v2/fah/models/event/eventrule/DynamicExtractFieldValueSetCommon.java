/*
 * What a value set and its mapping lines have in common: how the value is got (extract type) and
 * the text that type needs (a field path, a reference field or condition setting id).
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;

public class DynamicExtractFieldValueSetCommon implements Serializable {
    private static final long serialVersionUID = 1L;
    private ExtractTypeEnum getValueType;
    private String textValue;

    public ExtractTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(ExtractTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
