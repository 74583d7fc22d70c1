// Stand-in for the platform (kd.bos): queries over the in-memory tables. A query row holds the selected fields under
// their selected names (dotted paths kept, "x as y" renamed), values read through references.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return ORM.create().exists(entity, filters);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObject[] records = ORM.create().load(entity, filters, null);
        List<String[]> selected = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+as\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            DynamicProperty p = path.contains(".") ? null : type.getProperty(path);
            String kind = p == null || "ref".equals(p.getKind()) ? "text" : p.getKind();
            rowType.addProperty(alias, kind, null, null, null, null);
            selected.add(new String[]{path, alias});
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : records) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : selected) {
                Object value = record.get(field[0]);
                row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        // The orderBy argument is ignored here, so rows come in table order, while the platform's
        // query sorts them by it.
        return new DataSet(query(entity, fields, filters));
    }
}
