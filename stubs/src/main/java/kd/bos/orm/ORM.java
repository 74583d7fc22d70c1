// Stand-in for the platform (kd.bos): the data layer. Records live in memory, one table per name,
// each row a map of column to stored value (a reference as its pk, a multilingual text as a map of
// locale to text). Two entities that name one table share its rows and ids; an entry is a table of
// its own whose rows carry their bill's pk (_parent), entry key (_entry) and position (_seq).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static final Map<DynamicProperty, DynamicObjectType> MUL_REF_TYPES = new HashMap<>();
    /** Ids well above Integer.MAX_VALUE, as the platform's are. */
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    public static ORM create() {
        return new ORM();
    }

    /** Empties every table. */
    public static synchronized void reset() {
        TABLES.clear();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !rows(EntityMetadataCache.getDataEntityType(entity), filters).isEmpty();
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    private static synchronized Map<Object, Map<String, Object>> table(String name) {
        return TABLES.computeIfAbsent(name, t -> new LinkedHashMap<>());
    }

    /** The rows of an entity that pass every filter (null filters are skipped). */
    public synchronized List<Map<String, Object>> rows(DynamicObjectType type, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(type.getTable()).values())) {
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++) {
                pass = filters[i] == null || filters[i].test(path -> values(type, row, path));
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }

    /** The (kind, stored value) pairs that a property path reaches from a row. */
    public List<Object[]> values(DynamicObjectType type, Map<String, Object> row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        List<Object[]> result = new ArrayList<>();
        DynamicProperty property = type.getProperty(head);
        if (property == null && head.toLowerCase().endsWith("_id")) {
            property = type.getProperty(head.substring(0, head.length() - 3));
            rest = null;
        }
        if (property == null) {
            throw new IllegalArgumentException("no property " + head + " on " + type.getName());
        }
        Object stored = row.get("id".equals(property.getName()) ? "id" : property.getColumn());
        switch (property.getKind()) {
            case "entry":
                for (Map<String, Object> child : entryRows(property, row.get("id"))) {
                    result.addAll(rest == null ? Collections.singletonList(new Object[]{"long", child.get("id")})
                            : values(property.getEntryType(), child, rest));
                }
                return result;
            case "ref":
            case "mulref":
                List<?> pks = stored instanceof List ? (List<?>) stored : Collections.singletonList(stored);
                MainEntityType refType = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                for (Object pk : pks) {
                    if (rest == null || "id".equalsIgnoreCase(rest)) {
                        result.add(new Object[]{refType.getProperty("id").getKind(), pk});
                        continue;
                    }
                    Map<String, Object> target = pk == null ? null : table(refType.getTable()).get(key(pk));
                    if (target == null) {
                        result.add(new Object[]{"text", null});
                    } else {
                        result.addAll(values(refType, target, rest));
                    }
                }
                return result;
            default:
                result.add(new Object[]{property.getKind(), stored});
                return result;
        }
    }

    private List<Map<String, Object>> entryRows(DynamicProperty entry, Object parentPk) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : table(entry.getEntryType().getTable()).values()) {
            if (entry.getName().equals(row.get("_entry")) && parentPk != null && key(parentPk).equals(row.get("_parent"))) {
                result.add(row);
            }
        }
        result.sort(Comparator.comparing(r -> (Integer) r.get("_seq")));
        return result;
    }

    public DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows(type, filters)) {
            result.add(toObject(type, row));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Unlike the platform, whose order-by text may list several fields with their
            // directions, this takes only the first word as the sort field and the second as its
            // direction. For "number desc, name", parts[1] is "desc,", which is not "desc", so the
            // rows sort ascending by number alone.
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(o -> comparable(o.get(parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return result.toArray(new DynamicObject[0]);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable comparable(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }

    /** The record of an entity with a pk, or null. */
    public DynamicObject loadReference(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row = pk == null ? null : table(type.getTable()).get(key(pk));
        return row == null ? null : toObject(type, row);
    }

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> child : entryRows(p, row.get("id"))) {
                    rows.add(toObject(p.getEntryType(), child));
                }
            } else {
                object.set(p.getName(), row.get("id".equals(p.getName()) ? "id" : p.getColumn()));
            }
        }
        return object;
    }

    /** The row type of a multi base-data value: fbasedataid refers to the field's entity. */
    public synchronized DynamicObjectType mulRefRowType(DynamicProperty property) {
        return MUL_REF_TYPES.computeIfAbsent(property, p -> {
            DynamicObjectType type = new DynamicObjectType(p.getName(), null);
            type.addProperty("id", "long", null, null, null, null);
            type.addProperty("fbasedataid", "ref", p.getRefEntity(), null, null, null);
            return type;
        });
    }

    /** Inserts or updates a record and its entry rows; a record without a pk gets a new one. */
    public synchronized void save(DynamicObject object) {
        saveRow(object, null, null, 0);
    }

    private void saveRow(DynamicObject object, DynamicObject bill, String entryKey, int seq) {
        DynamicObjectType type = object.getDynamicObjectType();
        Object pk = object.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk)) {
            pk = IDS.incrementAndGet();
            object.set("id", pk);
        }
        Map<String, Object> row = table(type.getTable()).computeIfAbsent(key(pk), k -> new LinkedHashMap<>());
        row.put("id", key(pk));
        if (bill != null) {
            row.put("_parent", key(bill.getPkValue()));
            row.put("_entry", entryKey);
            row.put("_seq", seq);
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            if ("entry".equals(p.getKind())) {
                saveEntry(object, p);
                continue;
            }
            if (p.getFrom() != null) {
                String from = p.getFrom();
                Object value = from.startsWith("bill.") ? (bill == null ? null : bill.get(from.substring(5))) : object.get(from);
                object.set(p.getName(), value);
            }
            Object stored = object.getStored(p);
            if (stored instanceof Map) {
                stored = new LinkedHashMap<>((Map<?, ?>) stored);
            } else if (stored instanceof DynamicObjectCollection) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) stored) {
                    pks.add(item.get("fbasedataid_id"));
                }
                stored = pks;
            } else if (stored instanceof Date) {
                stored = new Date(((Date) stored).getTime());
            }
            row.put(p.getColumn(), stored);
        }
    }

    private void saveEntry(DynamicObject bill, DynamicProperty entry) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry.getName());
        List<Object> kept = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            saveRow(rows.get(i), bill, entry.getName(), i);
            kept.add(key(rows.get(i).getPkValue()));
        }
        for (Map<String, Object> old : entryRows(entry, bill.getPkValue())) {
            if (!kept.contains(old.get("id"))) {
                table(entry.getEntryType().getTable()).remove(old.get("id"));
            }
        }
    }

    /** Deletes records by pk, with their entry rows. */
    public synchronized int delete(String entity, Object[] pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Object pk : pks) {
            for (DynamicProperty entry : type.getEntryProperties()) {
                for (Map<String, Object> row : entryRows(entry, pk)) {
                    table(entry.getEntryType().getTable()).remove(row.get("id"));
                }
            }
            if (table(type.getTable()).remove(key(pk)) != null) {
                count++;
            }
        }
        return count;
    }
}
