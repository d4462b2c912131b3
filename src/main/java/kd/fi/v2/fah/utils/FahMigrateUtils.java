/*
 * Messages of the migration (export and import) of the accounting hub's settings, each naming the
 * entity migrated; "%s" takes the records or the cause.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;

public class FahMigrateUtils {

    private static String entityName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
    }

    /** "<entity> exported: %s", %s taking the numbers of the exported records. */
    public static String getExportSuccessMsg(String entityNumber) {
        return entityName(entityNumber) + ResManager.loadKDString("迁出成功：%s", "FahMigrateUtils_0", "fi-ai-common");
    }

    /** "<entity> export failed: %s", %s taking the cause. */
    public static String getExportExceptionMsgPrefix(String entityNumber) {
        return entityName(entityNumber) + ResManager.loadKDString("迁出失败：%s", "FahMigrateUtils_1", "fi-ai-common");
    }

    /** "<entity> import failed: %s", %s taking the cause. */
    public static String getImportExceptionMsgPrefix(String entityNumber) {
        return entityName(entityNumber) + ResManager.loadKDString("迁入失败：%s", "FahMigrateUtils_2", "fi-ai-common");
    }
}
