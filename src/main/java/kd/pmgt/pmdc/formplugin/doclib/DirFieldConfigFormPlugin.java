/*
 * Edits the admission field settings of one original document library directory: the bill number,
 * bill name and bill status fields, and a filter condition. The directory's key comes in the
 * "originaldoclibpk" custom parameter. getOriginalDocLib loads that record once, keeps it
 * serialized in the page cache and deserializes it on later calls. beforeBindData copies the three
 * field names and sets the filter grid's entity, and afterBindData restores the saved filter. Each
 * field's button opens a field picker whose close callback writes the chosen field into that
 * field. Confirm is checked in beforeDoOperation and, in afterDoOperation, the settings go back to
 * the opener as one selected row before the form closes.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 资料准入字段配置插件
 */
public class DirFieldConfigFormPlugin extends AbstractPmdcFormPlugin {

    /**
     * Name of the custom parameter holding the directory primary key; getOriginalDocLib and
     * showField both cast its value to Long.
     */
    private static String CUSTOM_KEY_ORIGINAL_DOC_LIB_PK = "originaldoclibpk";
    /**
     * Page cache key under which the serialized directory record is kept between requests.
     */
    private static String PAGE_CACHE_ORIGINAL_DOC_LIB = "originaldoclib";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks on these three text fields are routed to click, which opens the field
        // picker.
        TextEdit billNoFieldEdit = this.getView().getControl("billnofield");
        if (billNoFieldEdit != null) {
            billNoFieldEdit.addButtonClickListener(this);
        }
        TextEdit billNameFieldEdit = this.getView().getControl("billnamefield");
        if (billNameFieldEdit != null) {
            billNameFieldEdit.addButtonClickListener(this);
        }
        TextEdit statusFieldEdit = this.getView().getControl("billstatusfield");
        if (statusFieldEdit != null) {
            statusFieldEdit.addButtonClickListener(this);
        }
    }

    //页面所有数据加载前,执行该事件
    @Override
    public void beforeBindData(EventObject e) {
        // Runs init before binding, so the field values and filter grid entity are in place when
        // the view is first drawn.
        init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The saved filter is stored as JSON under "filterdata" and is only applied when that text
        // is non-empty.
        DynamicObject originalDocLibDir = getOriginalDocLib();
        FilterGrid filterGrid = getView().getControl("commonfilter");
        String filterData = originalDocLibDir.getString("filterdata");
        //赋值
        if (StringUtils.isNotEmpty(filterData)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only the confirm operation is validated; other operations pass through unchanged.
        if (StringUtils.equals("confirm", operateKey)) {

            boolean needCancel = false;
            Object billStatusField = this.getModel().getValue("billstatusfield");
            FilterGrid filterGrid = this.getView().getControl("commonfilter");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // 单据状态字段配置校验
            if (billStatusField == null || StringUtils.isEmpty(billStatusField.toString())) {
                // 此时需要校验筛选条件设置中不能出现除配置字段外的数据
                if (filterCondition != null && CollectionUtils.isNotEmpty(filterCondition.getFilterRow())) {
                    this.getView().showTipNotification(ResManager.loadKDString("准入条件设置需先配置单据状态字段，请检查配置。", "DirFieldConfigFormPlugin_1", "pmgt-pmdc-formplugin",
                            new Object[0]));
                    needCancel = true;
                }
            } else {
                // When a bill status field is set, the filter must contain rows that all use
                // exactly that field. For status field "billstatus", rows on billstatus and
                // billstatus give the set {billstatus} and pass. Rows on billstatus and org give a
                // set of size 2 and fail. No rows fail with the earlier message.
                List<SimpleFilterRow> filterRow = filterCondition != null ? filterCondition.getFilterRow() : new ArrayList<>();
                Set<String> fieldNames = filterRow.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(fieldNames)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请根据单据状态字段配置准入条件。", "DirFieldConfigFormPlugin_2",
                            "pmgt-pmdc-formplugin", new Object[0]));
                    needCancel = true;
                }
                // The !needCancel guard shows at most one tip when the filter has no rows.
                if (!needCancel && (fieldNames.size() > 1 || !fieldNames.contains(billStatusField.toString()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("准入条件仅支持配置的单据状态字段，请检配置。", "DirFieldConfigFormPlugin_3",
                            "pmgt-pmdc-formplugin", new Object[0]));
                    needCancel = true;
                }
            }
            // A failed check cancels confirm, so this handler never builds the return value for
            // it.
            args.setCancel(needCancel);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("confirm", operateKey)) {
            // Re-reads the directory only to get its primary key for the return value.
            DynamicObject originalDocLib = getOriginalDocLib();
            if (originalDocLib == null) {
                return;
            }
            FilterGrid filterGrid = this.getView().getControl("commonfilter");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // Serialized in the same JSON form that afterBindData parses back into a
            // FilterCondition.
            String filterData = SerializationUtils.toJsonString(filterCondition);
            String billNoField = this.getModel().getDataEntity(true).getString("billnofield");
            String billNameField = this.getModel().getDataEntity(true).getString("billnamefield");
            String billStatusField = this.getModel().getDataEntity(true).getString("billstatusfield");

            // The directory key is returned as a string taken from its primary key value.
            String originalDocLibDirPk = originalDocLib.getPkValue().toString();
            // 返回值,关闭回调获取
            DirFieldConfig dirFieldConfig = new DirFieldConfig(billNoField, billNameField, billStatusField, filterData, originalDocLibDirPk);

            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            ListSelectedRow selectedRow = new ListSelectedRow();
            // The settings object travels as the primary key value of a single selected row, so
            // the opener finds it in the first row of the returned collection.
            selectedRow.setPrimaryKeyValue(dirFieldConfig);
            collection.add(selectedRow);
            this.getView().returnDataToParent(collection);
            // The form closes only after the data has been handed to the parent.
            this.getView().invokeOperation("close");
        }
    }

    /**
     * Leaves the form empty if no record comes back; getOriginalDocLib itself throws when the key
     * parameter is missing.
     */
    private void init() {
        DynamicObject originalDocLibDir = getOriginalDocLib();
        if (originalDocLibDir == null) {
            return;
        }
        buildField(originalDocLibDir);
    }

    private void buildField(DynamicObject originalDocLibDir) {
        // 字段配置初始化
        this.getModel().setValue("billnofield",originalDocLibDir.getString("billnofield"));
        this.getModel().setValue("billnamefield",originalDocLibDir.getString("billnamefield"));
        this.getModel().setValue("billstatusfield",originalDocLibDir.getString("billstatusfield"));
        // 筛选条件初始化
        FilterGrid filterGrid = this.getView().getControl("commonfilter");
        // The filter grid offers the fields of the entity whose number is stored in the
        // directory's "number" field.
        String entityNumber = originalDocLibDir.getString("number");
        filterGrid.setEntityNumber(entityNumber);
    }

    /**
     * The first call loads the record and caches it serialized as a one-element array; later calls
     * deserialize element 0, so each call returns a fresh copy as it was first loaded. The key
     * parameter is checked on every call, even with the cache filled, and a missing key raises a
     * KDBizException.
     */
    private DynamicObject getOriginalDocLib() {
        String originalDocLibString = getPageCache().get(PAGE_CACHE_ORIGINAL_DOC_LIB);
        Long originalDocLibPk = (Long) this.getView().getFormShowParameter().getCustomParam(CUSTOM_KEY_ORIGINAL_DOC_LIB_PK);
        if (originalDocLibPk == null) {
            throw new KDBizException(ResManager.loadKDString("未指定原始库目录信息。", "DirFieldConfigFormPlugin_0",
                    "pmgt-pmdc-formplugin", new Object[0]));
        }
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("pmdc_originaldoclibdir");
        DynamicObject originalDocLibDir;
        if (StringUtils.isEmpty(originalDocLibString)) {
            originalDocLibDir = BusinessDataServiceHelper.loadSingle(originalDocLibPk, "pmdc_originaldoclibdir");
            getPageCache().put(PAGE_CACHE_ORIGINAL_DOC_LIB, DynamicObjectSerializeUtil.serialize(new Object[]{originalDocLibDir}, dt));
        } else {
            originalDocLibDir = (DynamicObject) DynamicObjectSerializeUtil.deserialize(originalDocLibString, dt)[0];
        }
        return originalDocLibDir;
    }

    /**
     * 监听字段按钮点击，弹出字段选择页面
     *
     * @param evt Click事件代理对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Each field key is also used as the picker's action id, which closedCallBack uses as the
        // name of the field to fill.
        switch (key) {
            case "billnofield":
            case "billnamefield":
            case "billstatusfield":
                showField(key);
                break;
            default:
        }
    }

    /**
     * Opens the field picker as a modal form, passing the directory key and the "field" form type.
     * The close callback carries the clicked field's key.
     */
    private void showField(String actionId) {
        Long originalDocLibPk = (Long) this.getView().getFormShowParameter().getCustomParam(CUSTOM_KEY_ORIGINAL_DOC_LIB_PK);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        Map<String, Object> customs = new HashMap<>(2);
        customs.put("sourceformiddataid", originalDocLibPk);
        customs.put("formtype", "field");
        showParameter.setCustomParams(customs);
        CloseCallBack fieldCloseCallBack = new CloseCallBack(this, actionId);
        showParameter.setCloseCallBack(fieldCloseCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * No action id is checked: any callback with data writes the map's "longnumber" value into the
     * model field named by the action id. The return data must be a Map, or the cast fails.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            Object number = ((Map) returnData).get("longnumber");
            getModel().setValue(actionId, number);
        }
    }

    /**
     * Plain holder for the confirmed settings, returned to the opener. All values are strings:
     * filterData is the serialized filter condition and the directory key is the string form of
     * its primary key.
     */
    static class DirFieldConfig {
        // 单据编号字段
        private String billNoField;
        // 单据名称字段
        private String billNameField;
        // 单据状态字段
        private String billStatusField;
        // 筛选条件信息
        private String filterData;
        // 对应原始库目录主键Id
        private String originalDocLibDirPk;

        /**
         * Stores the five values as given, without validation; empty fields simply come through as
         * they were read from the model.
         */
        public DirFieldConfig(String billNoField, String billNameField, String billStatusField, String filterData, String originalDocLibDirPk) {
            this.billNoField = billNoField;
            this.billNameField = billNameField;
            this.billStatusField = billStatusField;
            this.filterData = filterData;
            this.originalDocLibDirPk = originalDocLibDirPk;
        }

        public String getFilterData() {
            return filterData;
        }

        public void setFilterData(String filterData) {
            this.filterData = filterData;
        }

        public String getBillNoField() {
            return billNoField;
        }

        public void setBillNoField(String billNoField) {
            this.billNoField = billNoField;
        }

        public String getBillNameField() {
            return billNameField;
        }

        public void setBillNameField(String billNameField) {
            this.billNameField = billNameField;
        }

        public String getBillStatusField() {
            return billStatusField;
        }

        public void setBillStatusField(String billStatusField) {
            this.billStatusField = billStatusField;
        }

        public String getOriginalDocLibDirPk() {
            return originalDocLibDirPk;
        }

        public void setOriginalDocLibDirPk(String originalDocLibDirPk) {
            this.originalDocLibDirPk = originalDocLibDirPk;
        }
    }
}
