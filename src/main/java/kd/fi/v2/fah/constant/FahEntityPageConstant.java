/*
 * Texts shared by the accounting hub's pages.
 */
package kd.fi.v2.fah.constant;

import kd.bos.dataentity.resource.ResManager;

public class FahEntityPageConstant {
    private FahEntityPageConstant() {
    }

    /** The colon that separates a caption from its value in the current language. */
    public static String getMultiLangEnumerationColon() {
        return ResManager.loadKDString("：", "FahEntityPageConstant_0", "fi-ai-common");
    }
}
