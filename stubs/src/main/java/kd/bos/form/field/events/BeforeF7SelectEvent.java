// Stand-in for the platform (kd.bos): a base-data picker is about to open: the field, the row, the picker's ListShowParameter and how it was asked for ("getLookUpList" for the drop-down).
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final DynamicProperty property;
    private final int row;
    private final ListShowParameter formShowParameter;
    private final String sourceMethod;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, ListShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
