/*
 * Why a source bill of an event request produced no event, or why a request could not be
 * submitted. The first five categories mark bills that were filtered out or skipped, the next
 * three bills whose processing failed; the code is what the request's bill records store in
 * fmsg_code.
 */
package kd.fi.v2.fah.constant.enums.event;

import kd.bos.dataentity.resource.ResManager;

public enum BillDataProcessErrorCategoryEnum {
    BILL_STATUS_ERROR("1", true, "单据状态不正确"),
    UNMATCHED_GEN_RULE("2", true, "未匹配到生成规则"),
    UNMATCHED_DISPATCH_RULE("3", true, "未匹配到分发规则"),
    NO_NEED_GEN_EVT("4", true, "无需生成事件"),
    UNMATCHED_GEN_RULE2("5", true, "未匹配到启用的生成规则"),
    EVT_HEAD_HAS_FAILED("6", false, "事件头已有失败的分录"),
    PROGRAM_EXCEPTION("7", false, "程序异常"),
    EVT_GEN_FAILED("8", false, "事件生成失败"),
    REQUEST_MERGED("20", false, "所选任务已提交过传总账任务，请勿重复提交。"),
    SUBMIT_FAILED("21", false, "传总账任务提交失败，请稍后重试。");

    private final String code;
    private final boolean skip;
    private final String desc;

    BillDataProcessErrorCategoryEnum(String code, boolean skip, String desc) {
        this.code = code;
        this.skip = skip;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getCustomDesc() {
        return ResManager.loadKDString(desc, "BillDataProcessErrorCategoryEnum_" + code, "fi-ai-common");
    }

    /** The category with this code, or null. */
    public static BillDataProcessErrorCategoryEnum getBillStatusErrorByCode(String code) {
        for (BillDataProcessErrorCategoryEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** Whether bills of this category were filtered out or skipped rather than failed. */
    public static boolean isSkip(String code) {
        BillDataProcessErrorCategoryEnum e = getBillStatusErrorByCode(code);
        return e != null && e.skip;
    }
}
