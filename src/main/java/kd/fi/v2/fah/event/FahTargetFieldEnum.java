/*
 * The rule fields a condition setting can give a value to; the code is what the dynamic extract
 * dialog receives as "dyn_param_target_field", the number is the field key.
 */
package kd.fi.v2.fah.event;

import kd.bos.dataentity.resource.ResManager;

public enum FahTargetFieldEnum {
    ACCOUNT(1, "account", "科目"),
    SUMMARY(2, "summary", "摘要"),
    VOUCHERTYPE(3, "vouchertype", "凭证类型"),
    FCREATOR(4, "fcreator", "制单人"),
    ATTACHMENT(5, "attachment", "附件数"),
    CASHITEM_MAIN(6, "cashflowmainitem", "主表项目"),
    CASHITEM_SUP(7, "cashflowsupitem", "附表项目"),
    EVT_LINE_CONDITION(8, "entry_condition", "事件行条件");

    private final int code;
    private final String number;
    private final String name;

    FahTargetFieldEnum(int code, String number, String name) {
        this.code = code;
        this.number = number;
        this.name = name;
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
}
