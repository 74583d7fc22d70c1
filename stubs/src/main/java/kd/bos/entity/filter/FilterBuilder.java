// Stand-in for the platform (kd.bos): builds the QFilter of a filter condition's rows on an entity (rows and-ed;
// a row compares its field with its values; none when there are no rows).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition == null ? new java.util.ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            String cp = row.getCompareType() == null ? "in" : row.getCompareType();
            QFilter rowFilter = new QFilter(row.getFieldName(), cp, "in".equals(cp) || "not in".equals(cp) ? row.getValue()
                    : row.getValue() == null || row.getValue().isEmpty() ? null : row.getValue().get(0));
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
