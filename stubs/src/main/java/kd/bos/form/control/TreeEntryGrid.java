// Stand-in for the platform (kd.bos): the grid of a tree entry (rows linked by pid), with cell-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class TreeEntryGrid extends EntryGrid {
    private final List<Control> items = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private String entryKey;
    private boolean collapse = true;

    public List<Control> getItems() {
        return items;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /**
     * Only stored here; nothing reads it, unlike the platform, where it collapses or expands the
     * tree's rows.
     */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** A click on a cell. */
    public void cellClick(String fieldKey, int row) {
        if (!isActive()) {
            return;
        }
        for (CellClickListener listener : cellClickListeners) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
