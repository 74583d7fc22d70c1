// Stand-in for the platform (kd.bos): shows the list of an entity (the form id names the list form), with its filters
// and whether several rows may be picked.
package kd.bos.list;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;

    public ListShowParameter() {
        setStatus(OperationStatus.VIEW);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
