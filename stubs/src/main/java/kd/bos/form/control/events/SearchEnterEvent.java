/* Stand-in for the host platform: text entered in a search box, with the fields it searches (each {"fieldName": [keys], "value": [text]}) or null. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text) {
        this(source, text, null);
    }

    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
