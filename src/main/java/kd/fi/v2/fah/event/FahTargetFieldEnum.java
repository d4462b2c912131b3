/*
 * The target fields that a condition setting can fill, each with its code (passed between forms
 * as dyn_param_target_field), its number (stored in t_fah_mulcondition_out.foutputtargetfield),
 * its caption, and the page and field of the dynamic extract field configuration that edits its
 * value. The assist dimensions of the account and of the cash flow item share one configuration
 * (fah_asstact_set.assgrp) and are told apart by the cash-flow flag.
 */
package kd.fi.v2.fah.event;

import kd.bos.dataentity.resource.ResManager;

public enum FahTargetFieldEnum {
    ACCOUNT(1, "account", "科目", "fah_acctrule", "account"),
    ASSTACCTTYPE(2, "asstacttype", "核算维度", "fah_asstact_set", "assgrp"),
    CASHITEM_MAIN(3, "cashflowmainitem", "现金流量主表项目", "fah_cashflowitem_set", "cashflowitem"),
    CASHITEM_SUP(4, "cashflowsupitem", "现金流量附表项目", "fah_cashflowitem_set", "cashflowsupitem"),
    CASHITEM_ASSTACCTTYPE(5, "cashflowitemassgrp", "现金流量核算维度", "fah_asstact_set", "assgrp"),
    SUMMARY(6, "summary", "摘要", "fah_acctrule", "summary"),
    VOUCHERTYPE(7, "vouchertype", "凭证类型", "fah_acctrule", "vouchertype"),
    FCREATOR(8, "fcreator", "制单人", "fah_acctrule", "fcreator"),
    ATTACHMENT(9, "attachment", "附件数", "fah_acctrule", "attachment"),
    EVT_LINE_CONDITION(10, "entry_condition", "事件行条件", "fah_evt_gen_rule", "entry_condition");

    private final int code;
    private final String number;
    private final String name;
    private final String sourcePage;
    private final String sourceField;

    FahTargetFieldEnum(int code, String number, String name, String sourcePage, String sourceField) {
        this.code = code;
        this.number = number;
        this.name = name;
        this.sourcePage = sourcePage;
        this.sourceField = sourceField;
    }

    public int getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FahTargetFieldEnum_" + code, "fi-ai-common");
    }

    /** The page of the extract field configuration that edits this target field. */
    public String getSourcePage() {
        return sourcePage;
    }

    /** The field (last path segment) of that configuration. */
    public String getSourceField() {
        return sourceField;
    }

    public static FahTargetFieldEnum findByCode(int code) {
        for (FahTargetFieldEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public static FahTargetFieldEnum findByNumber(String number) {
        for (FahTargetFieldEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The target field that a configuration's page and field edit; the field may be a full path
     * ("entryentity.assgrp"). The shared assist dimension is the cash flow one when isCashFlow.
     */
    public static FahTargetFieldEnum fromPageAndField(String page, String field, Boolean isCashFlow) {
        if (page == null || field == null) {
            return null;
        }
        String last = field.substring(field.lastIndexOf('.') + 1);
        if ("fah_asstact_set".equalsIgnoreCase(page) && "assgrp".equalsIgnoreCase(last)) {
            return Boolean.TRUE.equals(isCashFlow) ? CASHITEM_ASSTACCTTYPE : ASSTACCTTYPE;
        }
        for (FahTargetFieldEnum e : values()) {
            if (e.sourcePage.equalsIgnoreCase(page) && e.sourceField.equalsIgnoreCase(last)) {
                return e;
            }
        }
        return null;
    }
}
