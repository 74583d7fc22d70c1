// Stand-in for the platform (kd.bos): one row of a filter condition: field, compare operator, values (a JSON bean).
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private java.util.List<Object> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public java.util.List<Object> getValue() {
        return value;
    }

    public void setValue(java.util.List<Object> value) {
        this.value = value;
    }
}
