// Stand-in for the platform (kd.bos): entity types read from the metadata JSON on the class path
// (metadata/<id>.json: table, billStatus, fields, entries; see README).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            JSONObject meta = readMeta(id);
            String billStatus = meta.getString("billStatus");
            MainEntityType type = billStatus == null ? new MainEntityType(id, meta.getString("table"))
                    : new BillEntityType(id, meta.getString("table"), billStatus);
            return buildType(type, meta, meta.getString("pkKind"));
        });
    }

    /** The metadata JSON of an entity or form id. */
    public static JSONObject readMeta(String id) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            int read;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the pk, the fields and the entries of a metadata section to a type. */
    public static <T extends DynamicObjectType> T buildType(T type, JSONObject meta, String pkKind) {
        type.addProperty("id", pkKind == null ? "long" : pkKind, null, null, null, null);
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject detail = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String kind = spec instanceof JSONObject ? detail.getString("kind") : (String) spec;
                String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
                kind = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
                type.addProperty(key, kind, ref, detail.getString("column"), detail.get("default"), detail.getString("from"));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                String table = entry.getString("table");
                if (table == null && type.getTable() != null) {
                    table = type.getTable() + "_" + key;
                }
                DynamicObjectType entryType = buildType(new DynamicObjectType(key, table), entry, null);
                entryType.setParent(type);
                DynamicProperty property = type.addProperty(key, "entry", null, null, null, null);
                property.setEntryType(entryType);
            }
        }
        return type;
    }
}
