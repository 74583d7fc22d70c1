// Stand-in for the platform (kd.bos): deletes records from the in-memory tables.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        return ORM.create().delete(type.getName(), pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject found : ORM.create().load(entity, filters, null)) {
            pks.add(found.getPkValue());
        }
        return ORM.create().delete(entity, pks.toArray());
    }
}
