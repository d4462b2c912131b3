/*
 * Checks that the tenant holds the licence of the accounting event library (the accounting hub)
 * with the platform's licence service. The WithTips form also tells the user when it is missing.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseServiceHelper;

public class LicenseUtil {
    /** The licence group of the accounting hub. */
    private static final String FAH_LICENSE_GROUP = "fah";

    public static boolean hasFahLicense() {
        return LicenseServiceHelper.hasLicense(FAH_LICENSE_GROUP);
    }

    /** Returns whether the licence is held; without it, shows a tip on the view. */
    public static boolean checkFahLicenseWithTips(IFormView view) {
        boolean hasLicense = hasFahLicense();
        if (!hasLicense) {
            view.showTipNotification(ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。", "LicenseUtil_0", "fi-ai-formplugin", new Object[0]));
        }
        return hasLicense;
    }
}
