/* Stand-in for the host platform: a search box; the user's entered text goes to its enter listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A user enters text; searchFields are the fields it was entered for, or null for a plain search. */
    public void enter(String text, List<Map<String, Object>> searchFields) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
