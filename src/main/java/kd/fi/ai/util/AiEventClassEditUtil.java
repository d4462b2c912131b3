/*
 * Helpers of the event class editors: which base data types are offered as the type of a constant
 * or an event field.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AiEventClassEditUtil {

    /**
     * The numbers of base data types that are extensions of another one (numbers ending in
     * "_ext"); the page's type lookups leave them out so each type is offered once.
     */
    public static List<String> getBasedataInfoWithoutExt(String pageId) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "number",
                new QFilter[]{new QFilter("modeltype", "=", "BaseFormModel"), new QFilter("number", "like", "%_ext")})) {
            String number = row.getString("number");
            if (number != null && number.endsWith("_ext")) {
                numbers.add(number);
            }
        }
        return numbers;
    }
}
