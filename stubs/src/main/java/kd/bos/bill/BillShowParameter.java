// Stand-in for the platform (kd.bos): shows a bill (or base-data) edit form, on a record when a pk is given.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        }
    }
}
