// Stand-in for the platform (kd.bos): the type of a DynamicObject (an entity, an entry, or a query row),
// built from the metadata JSON. Property names are looked up case-insensitively.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty addProperty(String name, String kind, String refEntity, String column, Object defaultValue, String from) {
        DynamicProperty property = new DynamicProperty(name, properties.size(), kind, refEntity, column, defaultValue, from);
        properties.put(name.toLowerCase(Locale.ROOT), property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** The entry properties of this type. */
    public List<DynamicProperty> getEntryProperties() {
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty p : properties.values()) {
            if ("entry".equals(p.getKind())) {
                entries.add(p);
            }
        }
        return entries;
    }
}
