/*
 * Drives the document borrow bill form. When the borrower picker opens, it restricts the choices
 * with an organisation-range filter built for the current user. When a new bill opens, it builds
 * borrow entry rows from rows the opening page passed as custom parameters. It first loads the
 * referenced libraries, items and directories in one query per type, then fills each row from
 * in-memory maps. The borrower filter only applies because registerListener has attached this
 * plugin as the picker's listener.
 */
package kd.pmgt.pmdc.formplugin.docborrow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

public class DocBorrowEditPlugin extends AbstractPmdcBillPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent from the form layout, so the listener is only attached when
        // the lookup finds it; without this beforeF7Select never fires for the borrower field.
        BasedataEdit docBorrowUser = this.getControl("borrowuser");
        if (docBorrowUser != null) {
            docBorrowUser.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 弹出页面前，加载对应的页面数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        String key = args.getProperty().getName();
        // The cast assumes the borrower picker opens a list form; another show parameter type
        // would throw here.
        ListShowParameter param = (ListShowParameter) args.getFormShowParameter();
        // 下拉选择框过滤
        if ("borrowuser".equals(key)) {
            // Adds the org-range filter, built from the current user's id and 0L, to the list's
            // existing filters so it narrows the borrower choices.
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userOrgFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, 0L);
            qFilterList.add(userOrgFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Only brand-new bills are prefilled; opening an existing bill leaves its stored entries
        // untouched.
        if (OperationStatus.ADDNEW.equals(status)) {
            JSONArray paramsList = (JSONArray) parameter.getCustomParam("paramsList");
            JSONArray docLibPKBorrowSet = (JSONArray) parameter.getCustomParam("docLibPKBorrowSet");
            JSONArray docItemPKBorrowSet = (JSONArray) parameter.getCustomParam("docItemPKBorrowSet");
            JSONArray docDirectoryPKBorrowSet = (JSONArray) parameter.getCustomParam("docDirectoryPKBorrowSet");
            // Without paramsList nothing is built, and the three primary key sets are only used
            // inside this branch.
            if (paramsList != null) {
                DynamicObjectCollection borrowEntry = this.getModel().getEntryEntity("borrowlistentry");
                // 打包提高资料库查询效率
                QFilter docLibIdFilter = new QFilter("id", "in", docLibPKBorrowSet);
                DynamicObject[] docLibs = BusinessDataServiceHelper.load("pmdc_doclibname", "", new QFilter[]{docLibIdFilter});
                Map<Long, DynamicObject> docLibMap = new HashMap<>(docLibs.length);
                for (DynamicObject docLib : docLibs) {
                    docLibMap.put(docLib.getLong("id"), docLib);
                }
                QFilter docItemIdFilter = new QFilter("id", "in", docItemPKBorrowSet);
                // Document items are loaded with only the listed fields, which is enough to show
                // them as references on the entry.
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "sourcebill,sourcebillno,relateobject,uploadperson,uploaddate", new QFilter[]{docItemIdFilter});
                Map<Long, DynamicObject> docItemMap = new HashMap<>(docItems.length);
                for (DynamicObject docItem : docItems) {
                    docItemMap.put(docItem.getLong("id"), docItem);
                }
                QFilter docDirectoryIdFilter = new QFilter("id", "in", docDirectoryPKBorrowSet);
                DynamicObject[] directories = BusinessDataServiceHelper.load("pmdc_docdirectory", "", new QFilter[]{docDirectoryIdFilter});
                Map<Long, DynamicObject> docDirectoryMap = new HashMap<>(directories.length);
                for (DynamicObject directory : directories) {
                    docDirectoryMap.put(directory.getLong("id"), directory);
                }

                // New rows must be built from the entry's own type so they can be added to the
                // collection.
                DynamicObjectType dt = borrowEntry.getDynamicObjectType();
                for (int index = 0; index < paramsList.size(); index++) {
                    // Each row is expected to look like
                    // {"docitemid":1001,"doclib":{"id":5},"docdirectory":{"id":7},"fileno":"A-01"}.
                    // That example yields a row pointing at item 1001, library 5 and directory 7,
                    // with file number A-01.
                    JSONObject rowData = (JSONObject) paramsList.get(index);
                    Long docItemId = rowData.getLong("docitemid");
                    Long docLibId = ((JSONObject) rowData.get("doclib")).getLong("id");
                    Long docDirectoryId = ((JSONObject) rowData.get("docdirectory")).getLong("id");
                    Object fileNo = rowData.get("fileno");
                    DynamicObject item = new DynamicObject(dt);
                    // 使用缓存数据替代查询
                    DynamicObject docItemDO = docItemMap.get(docItemId);
                    DynamicObject docLibDO = docLibMap.get(docLibId);
                    DynamicObject docDirectoryDO = docDirectoryMap.get(docDirectoryId);
                    item.set("docitemid", docItemDO);
                    item.set("doclib", docLibDO);
                    item.set("docdirectory", docDirectoryDO);
                    item.set("docfileno", fileNo);
                    borrowEntry.add(item);
                }
                // Rows are appended after any existing entries. The model cache is refreshed
                // before the grid is redrawn so the view shows the new rows.
                this.getModel().updateEntryCache(borrowEntry);
                this.getView().updateView("borrowlistentry");
            }
        }
    }
}
