/*
 * Which entities may take part in base data mappings: base data entities (model type
 * BaseFormModel) that belong to an application.
 */
package kd.fi.ai.util;

import kd.bos.orm.query.QFilter;

public class BaseDataMappingUtil {
    /** The filters over entity objects (bos_entityobject): the model type and the application. */
    public static QFilter[] getFilters() {
        return new QFilter[]{new QFilter("modeltype", "=", "BaseFormModel"), QFilter.isNotNull("bizappid")};
    }
}
