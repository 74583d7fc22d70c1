// Stand-in for the platform (kd.bos): a forward-only set of query rows.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet {
    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    public void close() {
    }
}
