// Stand-in for the platform (kd.bos): the filters of a list are set. getQFilters is the live list plug-ins change; getMergeQFilters is it merged with the common filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final List<QFilter> commonFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> commonFilters) {
        super(source);
        this.qFilters = qFilters;
        this.commonFilters = commonFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getMergeQFilters() {
        List<QFilter> merged = new ArrayList<>(commonFilters);
        merged.addAll(qFilters);
        return merged;
    }
}
