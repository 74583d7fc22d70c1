// Stand-in for the platform (kd.bos): the per-locale rows of a multilingual value (localeid and the field),
// as a change of a multilingual field reports it.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private final String fieldName;

    public LocaleDynamicObjectCollection(String fieldName, Map<String, String> values) {
        super(localeType(fieldName), null);
        this.fieldName = fieldName;
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                DynamicObject row = addNew();
                row.set("localeid", e.getKey());
                row.set(fieldName, e.getValue());
            }
        }
    }

    private static DynamicObjectType localeType(String fieldName) {
        DynamicObjectType type = new DynamicObjectType(fieldName + "_locale", null);
        type.addProperty("id", "text", null, null, null, null);
        type.addProperty("localeid", "text", null, null, null, null);
        type.addProperty(fieldName, "text", null, null, null, null);
        return type;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : this) {
            String value = row.getString(fieldName);
            if (value != null) {
                text.append(value);
            }
        }
        return text.toString();
    }
}
