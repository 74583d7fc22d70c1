// Stand-in for the base module (kd.pmgt.pmbs): the field picker pmbs_eventfield. It lists the fields of the source
// form's entity (the form of the directory record with pk "sourceformiddataid"; an entry's fields as "entry.field")
// and, on confirm, returns {"longnumber": key of the focused row} to its opener and closes.
package kd.pmgt.pmbs.formplugin.eventfield;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtFormPlugin;

public class EventFieldFormPlugin extends AbstractPmgtFormPlugin {
    private static final String ENTRY = "fieldentry";

    @Override
    public void beforeBindData(EventObject e) {
        Object sourcePk = getView().getFormShowParameter().getCustomParam("sourceformiddataid");
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourcePk, "pmdc_originaldoclibdir");
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (DynamicProperty field : EntityMetadataCache.getDataEntityType(source.getString("formmeta.number")).getProperties()) {
            for (DynamicProperty column : "entry".equals(field.getKind()) ? field.getEntryType().getProperties()
                    : Collections.singletonList(field)) {
                if ("id".equals(column.getName())) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("longnumber", column == field ? field.getName() : field.getName() + "." + column.getName());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("confirm".equals(e.getOperateKey())) {
            DynamicObject row = getModel().getEntryRowEntity(ENTRY, getModel().getEntryCurrentRowIndex(ENTRY));
            getView().returnDataToParent(Collections.singletonMap("longnumber", row.getString("longnumber")));
            getView().invokeOperation("close");
        }
    }
}
