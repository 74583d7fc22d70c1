// Stand-in for the platform (kd.bos): loads and creates records over the in-memory tables (kd.bos.orm.ORM).
// Loaded records come whole, their references read on demand, whatever field list is asked for.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.create().load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().load(entity, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.create().loadReference(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = ORM.create().load(entity, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /** A new record of the entity with its fields' defaults. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
