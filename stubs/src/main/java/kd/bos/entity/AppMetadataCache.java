// Stand-in for the platform (kd.bos): apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu: app, form id),
// the menus listed per app number.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject[] apps = ORM.create().load("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)}, null);
        return apps.length == 0 ? null : new AppInfo(String.valueOf(apps[0].getPkValue()), appNumber);
    }

    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> menus = new HashMap<>();
        for (DynamicObject menu : ORM.create().load("bos_devportal_appmenu", null, null)) {
            menus.computeIfAbsent(menu.getString("app.number"), k -> new ArrayList<>()).add(new AppMenuInfo(menu.getString("formid")));
        }
        return menus;
    }
}
