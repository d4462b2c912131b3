/*
 * The columns of the universal rule grid that batch fill can copy from the current row to the
 * other rows, by column key, with their captions.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import kd.bos.dataentity.resource.ResManager;

/**
 * getByFieldKey scans values() in declaration order, so the order here is the order of the search.
 */
public enum FahRuleBatchFillFieldEnum {
    /**
     * The second argument is the default caption; getDisplayName passes it to ResManager as the
     * text to use.
     */
    ENTRY_AMOUNT("entry_amount", "原币金额"),
    ENTRY_CURRENCY("entry_currency", "原币币别"),
    ENTRY_AMOUNT1("entry_amount1", "金额1"),
    ENTRY_CURRENCY1("entry_currency1", "币别1"),
    ENTRY_AMOUNT2("entry_amount2", "金额2"),
    ENTRY_CURRENCY2("entry_currency2", "币别2"),
    ENTRY_AMOUNT3("entry_amount3", "金额3"),
    ENTRY_CURRENCY3("entry_currency3", "币别3"),
    ENTRY_AMOUNT4("entry_amount4", "金额4"),
    ENTRY_CURRENCY4("entry_currency4", "币别4"),
    ENTRY_CONDITION("entry_condition", "事件行条件"),
    NEEDSKIPZEROAMT("needskipzeroamt", "金额为零不生成"),
    AMOUNT_BASE("amount_base", "本位币金额"),
    ACCOUNT("account", "科目"),
    ASSGRP("assgrp", "核算维度"),
    SUMMARY("summary", "摘要"),
    CASHFLOWITEM("cashflowitem", "现金流量"),
    CASHFLOWMAINITEM("cashflowmainitem", "主表项目"),
    CASHFLOWITEMASSGRP("cashflowitemassgrp", "主表项目核算维度"),
    CASHFLOWSUPITEM("cashflowsupitem", "附表项目"),
    QUANTITY("quantity", "数量"),
    MEASUREMENT("measurement", "计量单位"),
    UNITPRICE("unitprice", "单价"),
    BIZNUMBER("biznumber", "业务编号"),
    EXPIREDATE("expiredate", "到期日"),
    EBIZDATE("ebizdate", "业务日期"),
    LINEEXTENDFIELD("lineextendfield", "扩展字段"),
    COMASSIST("comassist", "公共维度"),
    ISNEEDMERGE("isneedmerge", "允许合并"),
    AMOUNTREVERSE("amountreverse", "金额反向"),
    ENTRYDCREVERSE("entrydcreverse", "借贷反向");

    /**
     * Column key as the grid uses it; keys are distinct across all constants, so each key finds at
     * most one constant.
     */
    private final String fieldKey;
    /**
     * Default text only; callers get the localized caption through getDisplayName.
     */
    private final String displayName;

    FahRuleBatchFillFieldEnum(String fieldKey, String displayName) {
        this.fieldKey = fieldKey;
        this.displayName = displayName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getDisplayName() {
        // The resource id is built from the constant name, e.g. ENTRY_AMOUNT gives
        // FahRuleBatchFillFieldEnum_ENTRY_AMOUNT, looked up in project fi-ai-formplugin.
        return ResManager.loadKDString(displayName, "FahRuleBatchFillFieldEnum_" + name(), "fi-ai-formplugin");
    }

    /** The column with this key, or null. */
    public static FahRuleBatchFillFieldEnum getByFieldKey(String fieldKey) {
        for (FahRuleBatchFillFieldEnum e : values()) {
            // Exact, case-sensitive match: "Account" finds nothing, and a null key fails every
            // comparison, so null comes back.
            if (e.fieldKey.equals(fieldKey)) {
                return e;
            }
        }
        return null;
    }

    /** Whether batch fill can copy this column. */
    public static boolean isSupportBatchFill(String fieldKey) {
        // For example "account" gives true, while "Account", an unknown key or null gives false.
        return getByFieldKey(fieldKey) != null;
    }
}
