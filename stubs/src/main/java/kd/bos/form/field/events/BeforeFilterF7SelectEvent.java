// Stand-in for the platform (kd.bos): the picker of a common-filter column is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String refEntityId;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
