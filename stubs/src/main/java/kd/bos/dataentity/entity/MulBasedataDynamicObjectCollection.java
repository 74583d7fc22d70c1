// Stand-in for the platform (kd.bos): the value of a multi base-data field; each row holds the
// referenced record in fbasedataid and its pk in fbasedataid_id.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }

}
