// Stand-in for the platform (kd.bos): a bill entity, which names its bill-status field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billStatus;

    public BillEntityType(String name, String table, String billStatus) {
        super(name, table);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
