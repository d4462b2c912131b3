/*
 * The common (shared) variant of FahQueryEntitySrcType, used by dialogs that work on any source
 * entity: it resolves a bill or event entity number to its entity type the same way.
 */
package kd.fi.v2.fah.datasource;

import kd.bos.entity.MainEntityType;

public class FahQueryEntitySrcComType {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return FahQueryEntitySrcType.getMainEntityType(entityNumber);
    }
}
