// Stand-in for the platform (kd.bos): gives a list its rows: by default the rows its query found.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private DynamicObjectCollection rows;

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
