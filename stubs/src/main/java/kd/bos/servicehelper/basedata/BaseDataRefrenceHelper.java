// Stand-in for the platform (kd.bos): finds the records that refer to a base-data record, by scanning the reference
// fields (header and entry) of every entity in the metadata on the class path.
package kd.bos.servicehelper.basedata;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        return !getAllRefs(entity, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String id : entityIds()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(id);
            // a tree's own parent links are no references
            if (type.getTable() == null || isSameTable(id, entity)) {
                continue;
            }
            for (String path : refPaths(type, entity, "")) {
                if (ORM.create().exists(id, new QFilter[]{new QFilter(path, "=", pk)})) {
                    refs.add(new BaseDataRefenceKey(id));
                    break;
                }
            }
        }
        return refs;
    }

    private static List<String> refPaths(DynamicObjectType type, String entity, String prefix) {
        List<String> paths = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                paths.addAll(refPaths(p.getEntryType(), entity, prefix + p.getName() + "."));
            } else if (("ref".equals(p.getKind()) || "mulref".equals(p.getKind())) && isSameTable(p.getRefEntity(), entity)) {
                paths.add(prefix + p.getName());
            }
        }
        return paths;
    }

    private static boolean isSameTable(String refEntity, String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getTable();
        return refEntity.equals(entity) || (table != null && table.equals(EntityMetadataCache.getDataEntityType(refEntity).getTable()));
    }

    private static TreeSet<String> entityIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = BaseDataRefrenceHelper.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(".json")) {
                        ids.add(files[i].getName().substring(0, files[i].getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
