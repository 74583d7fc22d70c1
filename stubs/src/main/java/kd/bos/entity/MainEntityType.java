// Stand-in for the platform (kd.bos): the type of a main entity (a record with its own table).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
