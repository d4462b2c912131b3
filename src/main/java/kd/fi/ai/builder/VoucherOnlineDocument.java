/*
 * Pages of the online help of voucher building; a page's link is the help site's address (system
 * parameter fi.ai.onlinedoc.url) followed by the page.
 */
package kd.fi.ai.builder;

import kd.fi.ai.util.SysParamConfig;

public enum VoucherOnlineDocument {
    FUNCTION_UASAGE("function-usage.html");

    private final String page;

    VoucherOnlineDocument(String page) {
        this.page = page;
    }

    public String getLink() {
        String site = SysParamConfig.get("fi.ai.onlinedoc.url", "/help/fi-ai/");
        return (site.endsWith("/") ? site : site + "/") + page;
    }
}
