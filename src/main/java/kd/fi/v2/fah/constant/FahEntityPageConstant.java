/*
 * Punctuation the accounting hub's pages put between listed items, in the user's language: the
 * enumeration comma ("、") between names and the colon after a label.
 */
package kd.fi.v2.fah.constant;

import kd.bos.dataentity.resource.ResManager;

public class FahEntityPageConstant {
    private FahEntityPageConstant() {
    }

    public static String getMultiLangEnumerationComma() {
        return ResManager.loadKDString("、", "FahEntityPageConstant_0", "fi-ai-common");
    }

    public static String getMultiLangEnumerationColon() {
        return ResManager.loadKDString("：", "FahEntityPageConstant_1", "fi-ai-common");
    }
}
