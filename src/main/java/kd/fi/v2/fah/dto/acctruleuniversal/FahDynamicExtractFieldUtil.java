/*
 * Copies one line's value to the other lines of a rule in batch fill: a setting (branch id) is
 * copied for each line under a new branch id, so that lines never share a setting; a plain flag
 * is set as it is.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahDynamicExtractFieldUtil {

    /** Gives every line a copy of the setting under branchId (or no setting for 0 or null). */
    public static <T> void setDynValueForAll(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId, List<T> lines,
                                             BiConsumer<T, Long> setter, Long branchId) {
        setDynValueForAllWithSkip(dynFieldData, ruleId, lines, setter, branchId, i -> true);
    }

    /** Gives the lines whose index passes the test a copy of the setting under branchId. */
    public static <T> void setDynValueForAllWithSkip(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId, List<T> lines,
                                                     BiConsumer<T, Long> setter, Long branchId, IntPredicate test) {
        for (int i = 0; i < lines.size(); i++) {
            if (test.test(i)) {
                setter.accept(lines.get(i), DynFieldCopier.copy(dynFieldData, branchId, ruleId));
            }
        }
    }

    /** Copies the setting under fromBranchId as newBranchId and hands the new id to the setter; nothing without such a setting. */
    public static void setDynValue(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId, Long fromBranchId,
                                   long newBranchId, java.util.function.Consumer<Long> setter) {
        if (DynFieldCopier.copyAs(dynFieldData, fromBranchId, ruleId, newBranchId)) {
            setter.accept(newBranchId);
        }
    }

    /** Sets a plain value on every line. */
    public static <T, V> void setValueForAll(List<T> lines, BiConsumer<T, V> setter, V value) {
        for (T line : lines) {
            setter.accept(line, value);
        }
    }
}
