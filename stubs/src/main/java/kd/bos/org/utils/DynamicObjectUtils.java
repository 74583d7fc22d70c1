// Stand-in for the platform (kd.bos): copies the values of same-named properties from one record to another.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtils {
    public static void copy(DynamicObject src, DynamicObject dest) {
        for (DynamicProperty p : src.getDynamicObjectType().getProperties()) {
            if (!"id".equals(p.getName()) && !"entry".equals(p.getKind()) && dest.getDynamicObjectType().getProperty(p.getName()) != null) {
                dest.set(p.getName(), src.get(p.getName()));
            }
        }
    }
}
