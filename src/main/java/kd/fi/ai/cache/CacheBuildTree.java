/*
 * Carries the source a field tree is built from down a chain of dialogs: setPageCache keeps a
 * dialog's source (its "build" parameter, else its source bill) and whether it is an event class
 * in the dialog's page cache; setBuild hands them to a child dialog as its "build" and "event"
 * parameters.
 */
package kd.fi.ai.cache;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

public class CacheBuildTree {
    private static final String BUILD = "build";
    private static final String EVENT = "event";

    public static void setPageCache(FormShowParameter own, IPageCache pageCache) {
        Object build = own.getCustomParam(BUILD);
        if (build == null) {
            build = own.getCustomParam("sourcebill");
        }
        if (build == null) {
            build = own.getCustomParam("billEntityNumber");
        }
        if (build != null) {
            pageCache.put(BUILD, build.toString());
            Object isEvent = own.getCustomParam("isevent");
            Object event = own.getCustomParam(EVENT);
            boolean isEventSource = "true".equals(String.valueOf(isEvent)) || "true".equals(String.valueOf(event));
            pageCache.put(EVENT, isEventSource ? "true" : "");
        }
    }

    public static void setBuild(FormShowParameter child, IPageCache pageCache) {
        if (pageCache.get(BUILD) != null) {
            child.setCustomParam(BUILD, pageCache.get(BUILD));
            child.setCustomParam(EVENT, pageCache.get(EVENT));
        }
    }
}
