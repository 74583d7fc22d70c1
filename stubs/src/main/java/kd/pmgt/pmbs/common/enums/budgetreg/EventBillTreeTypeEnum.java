// Stand-in for the base module (kd.pmgt.pmbs): the levels of the bill tree: cloud, application, bill.
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum EventBillTreeTypeEnum {
    CLOUD("cloud"), APPLICATION("application"), BILL("bill");

    private final String number;

    EventBillTreeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
