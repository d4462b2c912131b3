/* Stand-in for the host platform: a search box; entering text tells its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    /** A listener added again is held once. */
    public void addEnterListener(SearchEnterListener listener) {
        addListener(listeners, listener);
    }

    /** A user's search: the text is handed to every listener. */
    public void enter(String text) {
        enter(text, null);
    }

    /** A user's search in the given fields (each {"fieldName": [keys], "value": [text]}); null for a plain search. */
    public void enter(String text, List<Map<String, Object>> searchFields) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(evt);
        }
    }
}
