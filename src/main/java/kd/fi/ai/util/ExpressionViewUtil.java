/*
 * Builds a reference-field tree node only when the given view sits below a parent view whose
 * entity id is ai_vchtemplateedit (case ignored); otherwise createRefFldNode returns null. The
 * node itself comes from TreeBuildUtils.createRefFldNodeByExpr4Dap.
 */
package kd.fi.ai.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.fi.v2.fah.utils.TreeBuildUtils;

/**
 * @className ExpressionViewUtil
 * @description 仅在凭证模板编辑界面下构建引用字段节点
 **/
public class ExpressionViewUtil {

    public static TreeNode createRefFldNode(IFormView view,String tag, MainEntityType billEntity) {
        TreeNode refNode = null;
        boolean isDap = false;
        IFormView viewTmp = view;
        // Walks up the parent chain and stops at the first match, so only ancestors are checked
        // and the view itself never is.
        while (viewTmp.getParentView() != null) {
            if ("ai_vchtemplateedit".equalsIgnoreCase(viewTmp.getParentView().getEntityId())) {
                isDap = true;
                break;
            }
            viewTmp = viewTmp.getParentView();
        }
        if (isDap) {
            refNode = TreeBuildUtils.createRefFldNodeByExpr4Dap(billEntity, tag);
        }
        return refNode;
    }
}
