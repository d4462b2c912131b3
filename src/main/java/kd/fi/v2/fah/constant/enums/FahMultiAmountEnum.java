/*
 * The amounts an event line can carry: the original amount and four preset amounts. The code is
 * the suffix of their entry fields ("entry_amount" + code) and the idx their position in the
 * FahEventConstant key arrays; a preset amount's code is also its position in the multi-select
 * setting "multiamt" (",1,3,"), where position 0 stands for the original amount.
 */
package kd.fi.v2.fah.constant.enums;

public enum FahMultiAmountEnum {
    ORIGINAL_AMT("", 0),
    PRESET_AMT_1("1", 1),
    PRESET_AMT_2("2", 2),
    PRESET_AMT_3("3", 3),
    PRESET_AMT_4("4", 4);

    private final String code;
    private final int idx;

    FahMultiAmountEnum(String code, int idx) {
        this.code = code;
        this.idx = idx;
    }

    public String getCode() {
        return code;
    }

    public int getIdx() {
        return idx;
    }

    /** The codes of all amounts, the original amount's empty code first. */
    public static String[] getCodes() {
        FahMultiAmountEnum[] all = values();
        String[] codes = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            codes[i] = all[i].code;
        }
        return codes;
    }
}
