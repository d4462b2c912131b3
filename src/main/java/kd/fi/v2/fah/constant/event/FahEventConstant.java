/*
 * Constants of the accounting hub's event center: the zero id that stands for "not set", and the
 * entry field keys of the original amount and the four preset amounts with their currencies,
 * indexed by FahMultiAmountEnum.getIdx().
 */
package kd.fi.v2.fah.constant.event;

public class FahEventConstant {
    /** The id stored when a value set, rule or line is not set. */
    public static final Long DEFAULT_LONG_ZERO = 0L;

    /** Value set id fields of the amounts: the original amount, then preset amounts 1 to 4. */
    public static final String[] KEY_ENTRY_AMOUNT_ID_S = {"entry_amountid", "entry_amountid1", "entry_amountid2",
        "entry_amountid3", "entry_amountid4"};

    /** Display fields of the currencies of those amounts. */
    public static final String[] KEY_ENTRY_CURRENCY_S = {"entry_currency", "entry_currency1", "entry_currency2",
        "entry_currency3", "entry_currency4"};

    /** Value set id fields of the currencies of those amounts. */
    public static final String[] KEY_ENTRY_CURRENCY_ID_S = {"entry_currencyid", "entry_currencyid1", "entry_currencyid2",
        "entry_currencyid3", "entry_currencyid4"};

    private FahEventConstant() {
    }
}
