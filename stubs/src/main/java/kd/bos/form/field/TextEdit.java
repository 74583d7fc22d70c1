// Stand-in for the platform (kd.bos): a text edit; a click on its button tells the listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** A click on the button. */
    public void click() {
        if (!isActive()) {
            return;
        }
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(this));
        }
    }
}
