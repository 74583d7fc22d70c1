// Stand-in for the base module (kd.pmgt.pmbs): permission grants (perm_grant records: user, org, app, entity, permission item).
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ProjectPermissionHelper {
    /** The orgs where the user holds the permission item on the entity of the app (of any app when none is named). */
    public static List<Long> getAllPermOrgsByPermItem(String pattern, String userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : ORM.create().load("perm_grant", new QFilter[]{new QFilter("user", "=", userId),
                appId == null || appId.isEmpty() ? null : new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)}, null)) {
            if (!orgs.contains(grant.getLong("org_id"))) {
                orgs.add(grant.getLong("org_id"));
            }
        }
        return orgs;
    }

    public static QFilter loadHasPermissionOrgByPattern(String pattern, String userId, String appId, String entity, String permItem) {
        return new QFilter("id", "in", getAllPermOrgsByPermItem(pattern, userId, appId, entity, permItem));
    }

    /** The permission item (perm_item records: entity, number) of an entity, as {"id", "number"}. */
    public static Map<String, Object> getPermObj(String entity, String perm) {
        DynamicObject[] items = ORM.create().load("perm_item", new QFilter[]{new QFilter("entity", "=", entity), new QFilter("number", "=", perm)}, null);
        Map<String, Object> item = new HashMap<>();
        if (items.length > 0) {
            item.put("id", items[0].getString("itemid"));
            item.put("number", perm);
        }
        return item;
    }
}
