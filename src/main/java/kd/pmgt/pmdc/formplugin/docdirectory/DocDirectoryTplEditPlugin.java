/*
 * Edit plugin for a document directory template. A new template is prefilled with the kind and
 * parent its opener passed. The parent picker shows only templates of the same kind, excludes the
 * record itself and allows one choice. Its close callback, tagged with RETURN_DATA, hands the
 * chosen parent back to closedCallBack, which stores its primary key. On closing, change flags on
 * fields in the hidden info group are cleared, so edits there are not treated as unsaved changes.
 */
package kd.pmgt.pmdc.formplugin.docdirectory;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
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

public class DocDirectoryTplEditPlugin extends AbstractPmdcBillPlugin {

    /**
     * 上级目录选择的关闭回调标识
     */
    private static final String RETURN_DATA = "doreturndata";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only callbacks tagged RETURN_DATA by beforeF7Select are handled; any other action id
        // falls through and does nothing.
        switch (actionId) {
            case RETURN_DATA:
                Object returnMap = closedCallBackEvent.getReturnData();
                if (returnMap != null){
                    // The returned data is expected to be a HashMap whose "parent" entry holds the
                    // selected object. Only its primary key is written to the parent field.
                    Map<String,Object> map = (HashMap<String, Object>) returnMap;
                    Object parent = map.getOrDefault("parent", null);
                    if (parent != null){
                        DynamicObject parentDO = (DynamicObject) parent;
                        this.getModel().setValue("parent", parentDO.getPkValue());
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "parent":
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Map<String, Object> paramsMap = new HashMap<>();
                // These two entries go to the list form as custom parameters; this plugin does not
                // read them again.
                paramsMap.put("kindTree", false);
                paramsMap.put("viewStatus", OperationStatus.VIEW);
                // The kind field holds a localized value, so the filter compares against its text
                // in the current locale.
                Object kind = this.getModel().getValue("kind");
                if (kind != null) {
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("kind", "=", ((OrmLocaleValue) kind).getLocaleValue()));
                }
                // Filtering out the record's own id stops a template from being picked as its own
                // parent.
                Object id = this.getModel().getValue("id");
                if (id != null) {
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("id", "!=", id));
                }
                param.setCaption(ResManager.loadKDString("上级资料目录模板选择","DocDirectoryTplEditPlugin_0",
                        "pmgt-pmdc-formplugin",new Object[0]));
                param.setCustomParams(paramsMap);
                param.setMultiSelect(false);
                // Ties the picker's return to closedCallBack through the RETURN_DATA action id.
                param.setCloseCallBack(new CloseCallBack(this,RETURN_DATA));
                break;
            default:
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parent = this.getControl("parent");
        if (parent != null) {
            parent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // The kind parameter is written as passed. The parent parameter is a JSON object whose
            // "id" is used as the parent key.
            Object kindObject = parameter.getCustomParam("kind");
            if (kindObject != null) this.getModel().setValue("kind", kindObject);
            Object parentObject = parameter.getCustomParam("parent");
            if (parentObject != null) {
                JSONObject parent = (JSONObject) parentObject;
                this.getModel().setValue("parent", parent.getLong("id"));
            }
        }
    }

    /**
     * 清除隐藏分组数据信息
     *
     * @param e the event object
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // For each control in the hidden info group that matches a property of the entity, the
        // business-changed flag is reset. Controls without a matching property are skipped.
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Container hiddenInfoContainer = this.getControl("fs_hideninfo");
        List<Control> items = hiddenInfoContainer.getItems();
        for (Control item : items) {
            String itemKey = item.getKey();
            DynamicProperty dynamicProperty = dataEntity.getDynamicObjectType().getProperty(itemKey);
            if (dynamicProperty != null) {
                dataEntity.getDataEntityState().setBizChanged(dynamicProperty.getOrdinal(), false);
            }
        }
    }
}
