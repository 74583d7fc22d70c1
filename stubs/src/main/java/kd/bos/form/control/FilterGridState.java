// Stand-in for the platform (kd.bos): the state of a filter grid: its condition.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private final FilterCondition filterCondition;

    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
