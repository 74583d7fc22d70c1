// Stand-in for the platform (kd.bos): the columns of a list are built; the list may be changed.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
