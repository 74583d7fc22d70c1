// Stand-in for the platform (kd.bos): the grid of a list: its selected rows, kept by the view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.Launcher;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((Launcher) getView()).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void refresh() {
        ((Launcher) getView()).reloadList();
    }
}
