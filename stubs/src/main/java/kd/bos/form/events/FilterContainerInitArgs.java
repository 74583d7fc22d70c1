// Stand-in for the platform (kd.bos): the common-filter container is built.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
