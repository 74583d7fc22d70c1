// Stand-in for the platform (kd.bos): the grid of an entry. Its selection is kept by the view, so every instance
// that stands for the same key sees it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.Launcher;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public int[] getSelectRows() {
        return ((Launcher) getView()).getGridSelection(getKey());
    }

    public void selectRows(int[] rows, int focusRow) {
        ((Launcher) getView()).setGridSelection(getKey(), rows);
    }

    /** A click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        if (!isActive()) {
            return;
        }
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
