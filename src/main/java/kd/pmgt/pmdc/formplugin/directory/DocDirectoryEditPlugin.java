/*
 * Edit form logic for a document directory record. When a new record opens, it fills the library
 * and parent fields from the "docLibName" and "parent" custom params that the opener passes. The
 * parent lookup is narrowed to directories of the same library and excludes the record itself. The
 * chosen row comes back through closedCallBack under RETURN_DATA. Before the form closes, it
 * clears the change flags of the fields held in a hidden container. registerListener must attach
 * this plugin to the parent field, or beforeF7Select never runs for it.
 */
package kd.pmgt.pmdc.formplugin.directory;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

public class DocDirectoryEditPlugin
        extends AbstractPmdcBillPlugin {

    /**
     * Action id that links the close callback set in beforeF7Select to the branch in
     * closedCallBack that reads it.
     */
    private static final String RETURN_DATA = "doreturndata";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Only new records are pre-filled; editing or viewing an existing directory keeps its
        // stored library and parent.
        if (OperationStatus.ADDNEW.equals(status)) {
            Object docLibObject = parameter.getCustomParam("docLibName");
            if (docLibObject != null) {
                // Each custom param is expected to be a JSON object with an "id" key, and only
                // that id is written to the field.
                JSONObject docLibName = (JSONObject) docLibObject;
                getModel().setValue("doclibname", docLibName.getLong("id"));
            }
            Object parentObject = parameter.getCustomParam("parent");
            if (parentObject != null) {
                JSONObject parent = (JSONObject) parentObject;
                getModel().setValue("parent", parent.getLong("id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "parent":
                // The parent field is a base-data lookup, so its show parameter is a list show
                // parameter.
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("kindTree", false);
                Object docLibName = getModel().getValue("doclibname");
                // Without a chosen library the list is not narrowed by library, so directories of
                // every library are offered.
                if (docLibName != null) {
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("doclibname", "=", ((DynamicObject) docLibName).getPkValue()));
                }
                // Excluding the record's own id keeps a directory from being picked as its own
                // parent.
                Object id = getModel().getValue("id");
                if (id != null) {
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("id", "!=", id));
                }
                param.setCaption(ResManager.loadKDString("上级资料目录选择", "DocDirectoryEditPlugin_0", "pmgt-pmdc-formplugin", new Object[0]));
                param.setCustomParams(paramsMap);
                // The selected row is not applied here; it returns through closedCallBack with
                // action id RETURN_DATA.
                param.setCloseCallBack(new CloseCallBack(this, RETURN_DATA));
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parent = this.getControl("parent");
        // getControl can return null when the layout has no parent field, and then no lookup
        // handling is attached.
        if (parent != null) {
            parent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case RETURN_DATA:
                Object returnMap = closedCallBackEvent.getReturnData();
                if (returnMap != null) {
                    // The returned data is expected to be a map whose "parent" entry is the chosen
                    // directory; a null map or a missing entry leaves the field unchanged.
                    Map<String, Object> map = (HashMap<String, Object>) returnMap;
                    Object parent = map.getOrDefault("parent", null);
                    if (parent != null) {
                        DynamicObject parentDO = (DynamicObject) parent;
                        // Only the primary key is written, the same way afterBindData fills this
                        // field.
                        getModel().setValue("parent", parentDO.getPkValue());
                    }
                }
                break;
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        e.setSkipNoField(true);
        // 刷新实体属性状态
        DynamicObject dataEntity = getModel().getDataEntity();
        // The form is expected to contain this container, since its items are read without a null
        // check.
        Container hiddenInfoContainer = this.getControl("fs_hideninfo");
        List<Control> items = hiddenInfoContainer.getItems();
        // For each control in the hidden-info container whose key matches an entity property, the
        // business-changed flag is cleared, so edits to those fields alone no longer count as
        // changes when the close check runs; controls with no matching property are skipped.
        for (Control item : items) {
            String itemKey = item.getKey();
            DynamicProperty dynamicProperty = dataEntity.getDynamicObjectType().getProperty(itemKey);
            if (dynamicProperty != null) {
                dataEntity.getDataEntityState().setBizChanged(dynamicProperty.getOrdinal(), false);
            }
        }
    }
}
