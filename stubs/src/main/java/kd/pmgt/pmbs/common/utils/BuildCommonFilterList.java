// Stand-in for the base module (kd.pmgt.pmbs): combo items (value = pk, caption = name) of the records of an entity that pass a filter.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BuildCommonFilterList {
    public static List<ComboItem> buildComboItem(String entity, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject record : ORM.create().load(entity, new QFilter[]{filter}, "number")) {
            items.add(new ComboItem(String.valueOf(record.getPkValue()), record.getString("name")));
        }
        return items;
    }
}
