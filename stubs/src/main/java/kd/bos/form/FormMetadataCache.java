/* Stand-in for the host platform: cached form metadata; the list toolbar of a form is the "listtoolbar" object of its metadata file. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    /** The list toolbar of a form as nested maps: {"items": [{"opk", "operationKey", "text", "title", "items"}, ...]}. */
    public static Map<String, Object> getListToolBar(String formNumber) {
        Map<String, Object> toolbar = Metadata.exists(formNumber) ? Metadata.raw(formNumber).getJSONObject("listtoolbar") : null;
        return toolbar == null ? new LinkedHashMap<>() : toolbar;
    }
}
