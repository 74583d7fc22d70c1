// Stand-in for the platform (kd.bos): a tab control: its current page and the listeners told when a page is selected.
// A form shown into the tab (open style target key) adds a page; the first page is the current one until another is
// activated. Activating a key that names no page (none of its items either), or on a view refused in preOpenForm, does
// nothing.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();
    private String currentTab;

    /** Adds the page of a form shown into this tab. */
    public void addPage(String pageKey) {
        pages.add(pageKey);
        if (currentTab == null) {
            currentTab = pageKey;
        }
    }

    public List<String> getPages() {
        return pages;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Selects a page, as a click on it does, and tells the listeners. */
    public void activeTab(String tabKey) {
        if (!isActive() || !pages.contains(tabKey) && getItems().stream().noneMatch(item -> item.getKey().equals(tabKey))) {
            return;
        }
        currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
