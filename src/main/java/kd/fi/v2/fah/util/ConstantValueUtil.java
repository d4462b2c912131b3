/*
 * Readable text of constants: the name of a picked value, else the value itself.
 */
package kd.fi.v2.fah.util;

import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.utils.StringUtils;

public class ConstantValueUtil {

    public static String getDescription(ConstantValue constantValue) {
        return StringUtils.isNotEmpty(constantValue.getName()) ? constantValue.getName()
                : constantValue.getValue() == null ? null : constantValue.getValue().toString();
    }
}
