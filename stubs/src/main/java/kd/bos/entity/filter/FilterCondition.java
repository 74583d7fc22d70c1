// Stand-in for the platform (kd.bos): the rows of a filter grid (a JSON bean).
package kd.bos.entity.filter;

public class FilterCondition {
    private java.util.List<SimpleFilterRow> filterRow = new java.util.ArrayList<>();

    public java.util.List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(java.util.List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
