/*
 * Multi-language handling of voucher templates; the class name also keys the queries that read
 * templates for it.
 */
package kd.fi.ai.util;

public final class VchTemplateMultiLangUtil {
    private VchTemplateMultiLangUtil() {
    }
}
