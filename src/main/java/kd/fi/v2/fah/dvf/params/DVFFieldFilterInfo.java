/*
 * Which fields the bill field tree offers: a search text, and for a value that must be base data,
 * the base data entity the field has to reference.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;

public class DVFFieldFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String searchText;
    private String requiredBaseEntity;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getRequiredBaseEntity() {
        return requiredBaseEntity;
    }

    public void setRequiredBaseEntity(String requiredBaseEntity) {
        this.requiredBaseEntity = requiredBaseEntity;
    }
}
