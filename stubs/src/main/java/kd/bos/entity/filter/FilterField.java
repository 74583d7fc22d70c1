// Stand-in for the platform (kd.bos): the field a common-filter column filters.
package kd.bos.entity.filter;

public class FilterField {
    private final String srcFieldKey;

    public FilterField(String srcFieldKey) {
        this.srcFieldKey = srcFieldKey;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
