/*
 * Opens one general-ledger voucher from a page that traces it (a build report, a record, a
 * preview): in a new main tab, in view status, with its org. With the permission check on, a user
 * without the view permission on vouchers gets an error instead.
 */
package kd.fi.ai.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

public class TraceSingleVoucherUtil {
    private static final String GL_VOUCHER = "gl_voucher";

    private TraceSingleVoucherUtil() {
    }

    public static void showVoucher(Long voucherId, Long orgId, IFormView view) {
        showVoucher(voucherId, orgId, view, true);
    }

    public static void showVoucher(Long voucherId, Long orgId, IFormView view, boolean checkPermission) {
        if (checkPermission && FahPermissionUtil.getValidateVchQueryPerm() && !PermissionServiceHelper.checkPermission(ContextUtil.getUserId(),
                "gl", GL_VOUCHER, PermissonType.VIEW.getPermId())) {
            view.showErrorNotification(ResManager.loadKDString("没有“凭证”的“查询”权限，请联系管理员。", "TraceSingleVoucherUtil_0",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(GL_VOUCHER);
        parameter.setPkId(voucherId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("org", orgId);
        FahPermissionUtil.setIgnorePermissionIfFlagEnabled(parameter);
        view.showForm(parameter);
    }
}
