// Stand-in for the platform (kd.bos): a search box; Enter tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Enter pressed with a text. */
    public void enter(String text) {
        if (!isActive()) {
            return;
        }
        for (SearchEnterListener listener : listeners) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
