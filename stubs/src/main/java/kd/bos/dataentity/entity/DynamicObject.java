// Stand-in for the platform (kd.bos): a record typed by its DynamicObjectType.
// Values are held by property; set() converts a value to the property's kind (a base-data property
// takes a pk, a record or a JSON object with an id and holds the referenced record, loaded from the
// in-memory tables when it is first read; a multilingual property takes a String, a LocaleString or a
// Map). "x_id" reads or writes the pk of base-data property x; a dotted name walks through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

/**
 * Values sit in an array indexed by property ordinal. get resolves a dotted name first, then an
 * "x_id" name, then a plain one. A reference held as a pk is loaded through ORM on its first read,
 * and the loaded record then replaces the pk. Entry and mulref collections are built on their
 * first read and kept. getStored turns references back into pks, and toJsonMap uses it to write
 * each reference as {"id", "number"}.
 */
public class DynamicObject extends DataEntityBase implements JSONAware {
    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    /** The pk of a reference that has not been read yet (and the record given, if another entity's). */
    private static final class Pending {
        private final Object pk;
        private DynamicObject given;

        private Pending(Object pk) {
            this.pk = pk;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        // A new record (an entry row too) starts with its fields' defaults, as the platform's do;
        // "@currentorg" is the org of the current request, "@now" the time the record is created.
        for (DynamicProperty p : type.getProperties()) {
            if (p.getDefaultValue() != null) {
                Object value = "@currentorg".equals(p.getDefaultValue()) ? RequestContext.get().getOrgId()
                        : "@now".equals(p.getDefaultValue()) ? new Date() : p.getDefaultValue();
                values[p.getOrdinal()] = convert(p, value);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        return property;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.getKind())) {
                Object value = values[ref.getOrdinal()];
                return value instanceof Pending ? ((Pending) value).pk : value == null ? null : ((DynamicObject) value).getPkValue();
            }
        }
        if (property == null) {
            property(name);
        }
        int ordinal = property.getOrdinal();
        Object value = values[ordinal];
        if (value instanceof Pending) {
            DynamicObject loaded = ORM.create().loadReference(property.getRefEntity(), ((Pending) value).pk);
            if (loaded != null) {
                values[ordinal] = loaded;
            }
            // a record of another entity whose pk the ref entity lacks reads back as it was given
            return loaded != null ? loaded : ((Pending) value).given;
        }
        if (value == null && "entry".equals(property.getKind())) {
            value = new DynamicObjectCollection(property.getEntryType(), this);
            values[ordinal] = value;
        } else if (value == null && "mulref".equals(property.getKind())) {
            value = new MulBasedataDynamicObjectCollection(ORM.create().mulRefRowType(property), this);
            values[ordinal] = value;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.toLowerCase().endsWith("_id")) {
            property = property(name.substring(0, name.length() - 3));
        } else if (property == null) {
            property(name);
        }
        values[property.getOrdinal()] = convert(property, value);
    }

    /** The stored form of a value: a reference's pk, a multilingual value's map, else the value. */
    public Object getStored(DynamicProperty property) {
        Object value = values[property.getOrdinal()];
        if (value instanceof Pending) {
            return ((Pending) value).pk;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "text":
                if (value instanceof ILocaleString) {
                    return ((ILocaleString) value).getLocaleValue();
                }
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
            case "locale":
                LocaleString locale = new OrmLocaleValue();
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        locale.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                } else if (value instanceof ILocaleString) {
                    locale.put(LocaleString.CURRENT_LOCALE, ((ILocaleString) value).getLocaleValue());
                } else if (value instanceof LocaleDynamicObjectCollection) {
                    for (DynamicObject row : (LocaleDynamicObjectCollection) value) {
                        locale.put(row.getString("localeid"), row.getString(property.getName()));
                    }
                } else {
                    locale.put(LocaleString.CURRENT_LOCALE, String.valueOf(value));
                }
                return locale;
            case "long":
                return toNumber(value) == null ? null : toNumber(value).longValue();
            case "int":
                return toNumber(value) == null ? null : toNumber(value).intValue();
            case "decimal":
                return toNumber(value) == null ? null : new BigDecimal(String.valueOf(toNumber(value)));
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case "ref":
                if (value instanceof DynamicObject && ((DynamicObject) value).type.getName().equals(property.getRefEntity())) {
                    return value;
                }
                Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
                if (pk == null || "".equals(pk)) {
                    return null;
                }
                Pending pending = new Pending(pk);
                pending.given = value instanceof DynamicObject ? (DynamicObject) value : null;
                return pending;
            case "mulref":
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(ORM.create().mulRefRowType(property), this);
                for (Object item : (Collection<?>) value) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    if (item instanceof DynamicObject && ((DynamicObject) item).type == rows.getDynamicObjectType()) {
                        row.set("fbasedataid", ((DynamicObject) item).get("fbasedataid_id"));
                    } else {
                        row.set("fbasedataid", item);
                    }
                    rows.add(row);
                }
                return rows;
            case "entry":
                DynamicObjectCollection entry = new DynamicObjectCollection(property.getEntryType(), this);
                entry.addAll((Collection<DynamicObject>) value);
                return entry;
            default:
                return value;
        }
    }

    /** A number read from a Number, a numeric String or a Boolean (1/0); null when it is none. */
    public static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.contains(".") ? (Number) new BigDecimal(text) : (Number) Long.valueOf(text);
    }

    /** true for true, "true", "1" and non-zero numbers. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public String getString(String name) {
        Object value = get(name);
        DynamicProperty property = type.getProperty(name);
        if (value == null && property != null && "ref".equals(property.getKind())) {
            value = get(name + "_id");
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0 : number.intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        if (value == null && "locale".equals(property(name).getKind())) {
            LocaleString locale = new OrmLocaleValue();
            values[property(name).getOrdinal()] = locale;
            return locale;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** The record as JSON: its pk under "id", its values, references as {"id", "number"}. */
    @Override
    public String toJSONString() {
        return JSON.toJSONString(toJsonMap());
    }

    public Map<String, Object> toJsonMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties()) {
            Object value = values[p.getOrdinal()];
            if ("entry".equals(p.getKind()) || "mulref".equals(p.getKind())) {
                continue;
            }
            if ("ref".equals(p.getKind())) {
                if (value != null) {
                    Map<String, Object> ref = new LinkedHashMap<>();
                    ref.put("id", getStored(p));
                    if (value instanceof DynamicObject && ((DynamicObject) value).type.getProperty("number") != null) {
                        ref.put("number", ((DynamicObject) value).getString("number"));
                    }
                    map.put(p.getName(), ref);
                }
                continue;
            }
            map.put(p.getName(), value instanceof Date ? ((Date) value).getTime() : value);
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + toJSONString();
    }
}
