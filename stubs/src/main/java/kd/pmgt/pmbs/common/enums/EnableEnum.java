// Stand-in for the base module (kd.pmgt.pmbs): enabled "1", disabled "0".
package kd.pmgt.pmbs.common.enums;

public enum EnableEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
