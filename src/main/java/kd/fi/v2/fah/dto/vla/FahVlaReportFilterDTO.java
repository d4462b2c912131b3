/*
 * The machine-readable filter of a ledger drill-down: the model, its scheme and ledger table, the
 * key dimension values of the picked row (dimension id to value id), the preset dimension values
 * (dimension id to a JSON list of value ids) and the cut-off date.
 */
package kd.fi.v2.fah.dto.vla;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class FahVlaReportFilterDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long vlaModelId;
    private Long schemeId;
    private String vlaCKTableName;
    private Map<Long, Long> vlaPkFieldFilterData = new LinkedHashMap<>();
    private Map<Object, Object> vlaDimFilterData = new LinkedHashMap<>();
    private Date endDate;

    public Long getVlaModelId() {
        return vlaModelId;
    }

    public void setVlaModelId(Long vlaModelId) {
        this.vlaModelId = vlaModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getVlaCKTableName() {
        return vlaCKTableName;
    }

    public void setVlaCKTableName(String vlaCKTableName) {
        this.vlaCKTableName = vlaCKTableName;
    }

    public Map<Long, Long> getVlaPkFieldFilterData() {
        return vlaPkFieldFilterData;
    }

    public void setVlaPkFieldFilterData(Map<Long, Long> vlaPkFieldFilterData) {
        this.vlaPkFieldFilterData = vlaPkFieldFilterData;
    }

    public Map<Object, Object> getVlaDimFilterData() {
        return vlaDimFilterData;
    }

    public void setVlaDimFilterData(Map<Object, Object> vlaDimFilterData) {
        this.vlaDimFilterData = vlaDimFilterData;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void putVlaPkFieldFilterData(Long dimId, Long valueId) {
        vlaPkFieldFilterData.put(dimId, valueId);
    }

}
