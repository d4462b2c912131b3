/*
 * Stand-in for the host platform: helpers of the voucher-building extension: cutting lists into
 * batches, and the database route and DAP write table of a source bill (the bill's own table
 * with the suffix "_w", on the bill's route).
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DapBuildVoucherCommonUtil {
    private DapBuildVoucherCommonUtil() {
    }

    /** The list cut into consecutive batches of at most size elements. */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            batches.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return batches;
    }

    public static String getDBRouteKey(String billType) {
        String route = EntityMetadataCache.getDataEntityType(billType).getDBRouteKey();
        return route == null ? "fi" : route;
    }

    public static String getWriteTableName(String billType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        return type.getAlias() + "_w";
    }
}
