/* Stand-in for the host platform: the languages; the run's language comes from the request context. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The platform's default language. */
    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        return name == null ? zh_CN : valueOf(name);
    }
}
