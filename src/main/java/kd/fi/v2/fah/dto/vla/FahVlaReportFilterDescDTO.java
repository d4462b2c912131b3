/*
 * The readable filter of a ledger drill-down: one text per line the target page shows (the model,
 * up to five base data and five assistant data key dimensions, the preset dimensions and the
 * cut-off date); an empty line is hidden.
 */
package kd.fi.v2.fah.dto.vla;

import java.io.Serializable;

/**
 * Each field holds the finished text of one filter line. Nothing here formats, trims or checks the
 * text, so whoever fills the object decides what each line reads, and a field left unset stays
 * null.
 */
public class FahVlaReportFilterDescDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Line naming the ledger model, the counterpart of vlaModelId in FahVlaReportFilterDTO.
     */
    private String vlaDataFilter;
    /**
     * There are exactly five base data slots, numbered 0 to 4 as separate fields rather than a
     * list. A filler that has more base data key dimensions has no slot for the sixth and later
     * ones.
     */
    private String basedataFilter0;
    private String basedataFilter1;
    private String basedataFilter2;
    private String basedataFilter3;
    private String basedataFilter4;
    /**
     * Assistant data key dimensions get their own five slots, 0 to 4, kept apart from the base
     * data slots so the two kinds appear on separate lines.
     */
    private String asstdataFilter0;
    private String asstdataFilter1;
    private String asstdataFilter2;
    private String asstdataFilter3;
    private String asstdataFilter4;
    /**
     * Readable form of the preset dimension values, which FahVlaReportFilterDTO holds as dimension
     * id mapped to a JSON list of value ids.
     */
    private String vlaDimDataFilter;
    /**
     * Holds the cut-off date already turned into text. The Date itself is kept only in
     * FahVlaReportFilterDTO, so the date format is chosen by whoever sets this line.
     */
    private String endDateFilter;

    /**
     * Each getter and setter pair below only reads or writes its slot: no default text, no
     * trimming and no null replacement.
     */
    public String getVlaDataFilter() {
        return vlaDataFilter;
    }

    public void setVlaDataFilter(String vlaDataFilter) {
        this.vlaDataFilter = vlaDataFilter;
    }

    public String getBasedataFilter0() {
        return basedataFilter0;
    }

    public void setBasedataFilter0(String basedataFilter0) {
        this.basedataFilter0 = basedataFilter0;
    }

    public String getBasedataFilter1() {
        return basedataFilter1;
    }

    public void setBasedataFilter1(String basedataFilter1) {
        this.basedataFilter1 = basedataFilter1;
    }

    public String getBasedataFilter2() {
        return basedataFilter2;
    }

    public void setBasedataFilter2(String basedataFilter2) {
        this.basedataFilter2 = basedataFilter2;
    }

    public String getBasedataFilter3() {
        return basedataFilter3;
    }

    public void setBasedataFilter3(String basedataFilter3) {
        this.basedataFilter3 = basedataFilter3;
    }

    public String getBasedataFilter4() {
        return basedataFilter4;
    }

    public void setBasedataFilter4(String basedataFilter4) {
        this.basedataFilter4 = basedataFilter4;
    }

    public String getAsstdataFilter0() {
        return asstdataFilter0;
    }

    public void setAsstdataFilter0(String asstdataFilter0) {
        this.asstdataFilter0 = asstdataFilter0;
    }

    public String getAsstdataFilter1() {
        return asstdataFilter1;
    }

    public void setAsstdataFilter1(String asstdataFilter1) {
        this.asstdataFilter1 = asstdataFilter1;
    }

    public String getAsstdataFilter2() {
        return asstdataFilter2;
    }

    public void setAsstdataFilter2(String asstdataFilter2) {
        this.asstdataFilter2 = asstdataFilter2;
    }

    public String getAsstdataFilter3() {
        return asstdataFilter3;
    }

    public void setAsstdataFilter3(String asstdataFilter3) {
        this.asstdataFilter3 = asstdataFilter3;
    }

    public String getAsstdataFilter4() {
        return asstdataFilter4;
    }

    public void setAsstdataFilter4(String asstdataFilter4) {
        this.asstdataFilter4 = asstdataFilter4;
    }

    public String getVlaDimDataFilter() {
        return vlaDimDataFilter;
    }

    public void setVlaDimDataFilter(String vlaDimDataFilter) {
        this.vlaDimDataFilter = vlaDimDataFilter;
    }

    public String getEndDateFilter() {
        return endDateFilter;
    }

    public void setEndDateFilter(String endDateFilter) {
        this.endDateFilter = endDateFilter;
    }
}
