/*
 * How an exchange rate is quoted: direct (units of local currency per unit of the foreign
 * currency, "1") or indirect (units of foreign currency per unit of local currency, "2").
 */
package kd.fi.bd.rate;

public enum RateType {
    DIRECT_RATE("1"),
    INDIRECT_RATE("2");

    private final String strValue;

    RateType(String strValue) {
        this.strValue = strValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
