/*
 * Drives the tree-plus-list page for original document library directories, where stored
 * pmdc_originaldoclibdir rows form a three-level tree of cloud, application and bill nodes, and
 * bill rows appear only in the list. Building the tree strips bill nodes and tags each remaining
 * node with its number segment, while setFilter swaps the parent filter for the ids of all bill
 * leaves under the focused node. Adding bills goes through a modal form picker. Its close callback
 * reuses or creates the cloud and application ancestors, links parents by id, derives long numbers
 * and saves everything in one batch. Deleting checks for attached document items before the
 * operation and prunes application and cloud nodes left childless after it. Field configuration
 * opens a dialog for exactly one selected row and writes the returned settings back.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.tree.DynamicInfoCollection;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 原始库目录设置
 */
public class OriginalDocLibListPlugin extends AbstractPmgtTreeListPlugin {
    /**
     * Codes stored in the billtype column. The shown code gives cloud rows level 1, application
     * rows level 2 and bill rows level 3, and marks only bill rows as leaves.
     */
    private String BILL_TYPE_CLOUD = EventBillTreeTypeEnum.CLOUD.getNumber();
    private String BILL_TYPE_APPLICATION = EventBillTreeTypeEnum.APPLICATION.getNumber();
    private String BILL_TYPE_BILL = EventBillTreeTypeEnum.BILL.getNumber();
    /**
     * Operation keys of the add and field configuration buttons; the switch statements below test
     * the same keys as string literals.
     */
    private static final String BTN_ADD = "add";
    private static final String BTN_FIELD_CONFIG = "fieldconfig";

    @Override
    public void initialize() {
        super.initialize();
        // The iscontainnow control is hidden here and again after data binding, after the add
        // operation and after the add-bill dialog closes, so it stays hidden across those steps.
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("原始库目录设置", "OriginalDocLibListPlugin_0", "pmgt-pmdc-formplugin", new Object[0])));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
    }

    /**
     * Hides bill nodes from the tree so they are reached only through the list. The ids of all
     * checked, enabled bill-type directories are collected and removed from the loaded tree, which
     * is then set back as the root.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        TreeNode root = this.getTreeModel().getRoot();
        List<QFilter> qFilters = this.getCommonQFilters();
        QFilter billFilter = new QFilter("billtype", "=", BILL_TYPE_BILL);
        qFilters.add(billFilter);
        DynamicObject[] billOriginalDocLibList = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id", qFilters.toArray(new QFilter[0]));
        List<String> pkList = Arrays.stream(billOriginalDocLibList).map(it -> it.getPkValue().toString()).collect(Collectors.toList());
        this.removeBillNode(root, pkList);
        this.getTreeModel().setRoot(root);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel treeModel = (TreeListModel)this.getTreeModel();
        // Asks for the nodes loaded for the refreshed branch to be ordered by their number field.
        treeModel.getQueryParas().put("order", "number");
    }

    /**
     * Builds a new mutable list holding the checked-status and enabled filters on each call, so
     * callers can append their own conditions without affecting one another.
     */
    private List<QFilter> getCommonQFilters() {
        List<QFilter> qFilter = new ArrayList<>();
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        qFilter.add(statusFilter);
        qFilter.add(enableFilter);
        return qFilter;
    }

    /**
     * Walks the tree depth first from the given node. It drops children whose id is in pkList,
     * expands and opens every visited node, and appends each kept non-root node's own number
     * segment to its text.
     */
    private void removeBillNode(TreeNode treeNode, List<String> pkList) {
        // With no bill ids to drop, the children of this node are cleared before they are read
        // below.
        if (CollectionUtils.isEmpty(pkList)) {
            treeNode.setChildren(null);
        }

        List<TreeNode> children = treeNode.getChildren();
        treeNode.setExpend(true);
        treeNode.setIsOpened(true);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        // Tree node ids are compared as strings, which matches pkList being built from
        // getPkValue().toString().
        List<TreeNode> keptChildren = children.stream().filter(it -> !pkList.contains(it.getId())).collect(Collectors.toList());
        // A node whose children were all bills gets null children rather than an empty list.
        if (keptChildren.isEmpty()) {
            treeNode.setChildren(null);
            return;
        }

        treeNode.setChildren(keptChildren);
        for (TreeNode node : keptChildren) {
            // Append the node's own number segment to its text, unless it is already shown
            if (!node.getId().equals(this.getTreeModel().getRoot().getId())
                    && !node.getText().contains(node.getLongNumber().replace(treeNode.getLongNumber() + ".", "("))) {
                // Example: parent long number c1.a1 and child long number c1.a1.x give the check
                // string (x. When the text App lacks it, (c1.a1.x) is formatted, the c1.a1. prefix
                // is removed and the text becomes App(x), so repeated tree builds do not append it
                // twice.
                node.setText(node.getText() + String.format("(%s)", node.getLongNumber()).replace(treeNode.getLongNumber() + ".", ""));
            }

            // Recursion continues into kept children only; removed bill nodes are not visited.
            this.removeBillNode(node, pkList);
        }
    }

    /**
     * Handles operation keys before they run. The customdelete and fieldconfig keys may be
     * cancelled here, and afterDoOperation handles the same two keys.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        switch (operateKey) {
            // The add operation only opens the bill picker; new rows are created later in
            // closedCallBack under the addbill action.
            case "add":
                this.showBillForm();
                this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
                break;
            case "customdelete":
                StringBuilder tips = new StringBuilder();
                // The selected primary keys are directory ids, and document items linked to them
                // through group block deletion.
                Object[] originalDocLibDirIdArray = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                QFilter docDirectoryPkFilter = new QFilter("group", "in", originalDocLibDirIdArray);
                QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                DynamicObject[] docItemArray = BusinessDataServiceHelper.load("pmdc_docitem", "id, group, doctype", new QFilter[]{docDirectoryPkFilter, statusFilter, enableFilter});
                // Items with doctype 2 are loaded regardless of group. Their groups also join the
                // blocking set, and they can block the document-apply directory below.
                DynamicObject[] docItemFromDocApplyArray = BusinessDataServiceHelper.load("pmdc_docitem", "id, group, doctype", new QFilter[]{new QFilter("doctype", "=", "2"), statusFilter, enableFilter});
                List<DynamicObject> docItemList = Stream.concat(Arrays.stream(docItemArray), Arrays.stream(docItemFromDocApplyArray)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(docItemList)) {
                    // The selected ids are loaded with the pmdc_docdirectory entity type so their
                    // number and name can be read for matching and messages.
                    DynamicObject[] docDirectoryArray = BusinessDataServiceHelper.load(originalDocLibDirIdArray, MetadataServiceHelper.getDataEntityType("pmdc_docdirectory"));
                    Set<String> canNotDeletePks = docItemList.stream().map((it) -> {
                        return it.getDynamicObject("group").getPkValue().toString();
                    }).collect(Collectors.toSet());
                    // The selected directory numbered pmdc_docapply, if any, is blocked whenever
                    // any doctype 2 item exists, even when no item's group points at it.
                    DynamicObject docApplyDocDirectory = Arrays.stream(docDirectoryArray).filter((it) -> {
                        return it.getString("number").equals("pmdc_docapply");
                    }).findFirst().orElse(null);
                    List<DynamicObject> docItemFromDocApply = docItemList.stream().filter((it) -> {
                        return it.getString("doctype").equals("2");
                    }).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(docItemFromDocApply) && docApplyDocDirectory != null) {
                        canNotDeletePks.add(docApplyDocDirectory.getPkValue().toString());
                    }

                    // Only blocked ids that belong to the current selection produce a message.
                    // Blocked groups outside the selection are skipped because the lookup finds no
                    // matching directory.
                    for (String canNotDeletePk : canNotDeletePks) {
                        DynamicObject docDirectory = Arrays.stream(docDirectoryArray).filter((it) -> {
                            return it.getPkValue().toString().equals(canNotDeletePk);
                        }).findFirst().orElse(null);
                        if (docDirectory != null) {
                            tips.append(String.format(ResManager.loadKDString("%s目录下已有资料记录，无法删除，请先清除其下资料记录后再试。%n", "OriginalDocLibListPlugin_8", "pmgt-pmdc-formplugin", new Object[0]), docDirectory.get("name")));
                        }
                    }
                }

                // Any collected message cancels the whole delete, so one blocked directory keeps
                // every selected row.
                if (StringUtils.isNotEmpty(tips.toString())) {
                    this.getView().showErrorNotification(tips.toString());
                    args.setCancel(true);
                }
                break;
            case "refresh":
                // Reloads the tree starting from the root node.
                this.getTreeListView().refreshTreeNode(this.getTreeModel().getRoot().getId());
                break;
            case "fieldconfig":
                BillList billListAp = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                // Field configuration needs exactly one selected row. Zero or several rows cancel
                // the operation with a tip, which is why afterDoOperation can read pkIds[0].
                if (pkIds.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多选，请选中一条原始库目录进行配置。", "OriginalDocLibListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选择原始库目录，请选择一条。", "OriginalDocLibListPlugin_6", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
        }

    }

    /**
     * Follows up customdelete and fieldconfig using the list's current selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows;
        Object[] pkIds;
        switch (operateKey) {
            case "customdelete":
                selectedRows = billListAp.getSelectedRows();
                pkIds = selectedRows.getPrimaryKeyValues();
                // The selected rows are deleted here through DeleteServiceHelper, after
                // beforeDoOperation has checked them for document items.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("pmdc_docdirectory"), pkIds);
                // Applications are pruned before clouds, because removing childless applications
                // can leave a cloud without children, which the second pass then deletes. Example:
                // deleting the only bill under app A removes A, then A's cloud if A was its only
                // application.
                this.deleteParent(this.BILL_TYPE_APPLICATION);
                this.deleteParent(this.BILL_TYPE_CLOUD);
                // Refreshes the tree and returns focus to the root once the removed nodes are
                // gone.
                this.getView().invokeOperation("refresh");
                this.getTreeListView().focusRootNode();
                break;
            case "fieldconfig":
                selectedRows = billListAp.getSelectedRows();
                pkIds = selectedRows.getPrimaryKeyValues();
                // pkIds holds exactly one key here because beforeDoOperation cancels any other
                // count.
                this.showFieldConfig(pkIds[0]);
        }

    }

    /**
     * Opens the field configuration dialog modally for one directory and passes its key as the
     * originaldoclibpk custom parameter. The result comes back to closedCallBack under the
     * fieldconfig action.
     */
    private void showFieldConfig(Object originalDocDirPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmdc_dirfieldconfig");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fieldconfig");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("originaldoclibpk", originalDocDirPk);
        this.getView().showForm(parameter);
    }

    /**
     * Keeps the tree focus in step with the list. With no selected rows the root is focused;
     * otherwise the clicked row's parent is looked up and focused.
     */
    public void listRowClick(ListRowClickEvent evt) {
        if (CollectionUtils.isEmpty(evt.getListSelectedRowCollection())) {
            this.getTreeListView().focusRootNode();
        } else if (evt.getCurrentListSelectedRow() != null) {
            Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
            DynamicObject originalDocLibDir = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_originaldoclibdir");
            // The parent id, as a string, is the key looked for among tree node ids.
            String parent = originalDocLibDir.getDynamicObject("parent").getPkValue().toString();
            List<TreeNode> treeNodeChildren = this.getTreeModel().getRoot().getChildren();
            TreeNode treeNode = null;

            // Only the second tree level, the children of the root's children, is searched, which
            // is where application nodes sit as parents of bill rows. A parent found at no such
            // position leaves the focus unchanged.
            for (TreeNode treeNodeChild : treeNodeChildren) {
                for (TreeNode child : treeNodeChild.getChildren()) {
                    if (child != null && child.getId().equals(parent)) {
                        treeNode = child;
                        break;
                    }
                }

                if (treeNode != null) {
                    break;
                }
            }

            if (treeNode != null) {
                this.getTreeListView().getTreeView().focusNode(treeNode);
            }
        }

    }

    /**
     * Deletes every checked, enabled directory of the given type that no checked, enabled
     * directory names as its parent, that is, nodes of that type left without children.
     */
    private void deleteParent(String billType) {
        List<QFilter> commonQFilters = this.getCommonQFilters();
        DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "parent, billtype", commonQFilters.toArray(new QFilter[0]));
        Set<Long> parentIds = Arrays.stream(originalDocLibArray).filter((it) -> {
            return it.getDynamicObject("parent") != null;
        }).map((it) -> {
            return (Long)it.getDynamicObject("parent").getPkValue();
        }).collect(Collectors.toSet());
        Set<Long> nodePks = Arrays.stream(originalDocLibArray).filter((it) -> {
            return billType.equals(it.getString("billtype"));
        }).map((it) -> {
            return Long.parseLong(it.getPkValue().toString());
        }).collect(Collectors.toSet());
        // Example: apps 11 and 12, where only 12 appears as some row's parent, leave {11}, which
        // is deleted.
        nodePks.removeAll(parentIds);
        DeleteServiceHelper.delete("pmdc_originaldoclibdir", new QFilter[]{new QFilter("id", "in", nodePks)});
    }

    /**
     * Opens the picker that lists forms which can be added as bill directories. Forms already
     * registered as active bill directories are excluded, and the choice returns under the addbill
     * action.
     */
    private void showBillForm() {
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("pmbs_addinsidebill", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addbill");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("新增业务云目录", "OriginalDocLibListPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("showExt", "true");
        customParams.put("showFormBillByMenuOrder", "true");
        formShowParameter.setCustomParams(customParams);
        QFilter billFilter = new QFilter("billtype", "=", BILL_TYPE_BILL);
        List<QFilter> qFilters = this.getCommonQFilters();
        qFilters.add(billFilter);
        // Form metadata ids already used by active bill directories are gathered, and the matching
        // bos_formmeta ids become a not-in filter on the picker list.
        DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id,formmeta", qFilters.toArray(new QFilter[0]));
        Object[] formMetaIds = Arrays.stream(originalDocLibArray).filter((it) -> {
            return it.getDynamicObject("formmeta") != null;
        }).map((it) -> {
            return it.getDynamicObject("formmeta").getPkValue().toString();
        }).toArray();
        QFilter formMetaIdFilter = new QFilter("id", "in", formMetaIds);
        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id,number,name", new QFilter[]{formMetaIdFilter});
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", formMetas.stream().map((it) -> {
            return it.get("id");
        }).distinct().toArray()));
        // The picker is also limited to forms whose model type is BillFormModel, with
        // pmpt_reporttaskview admitted by number through the or condition.
        QFilter modelTypeFilter = new QFilter("modeltype", "in", "BillFormModel");
        List<String> specialBill = new ArrayList<>();
        specialBill.add("pmpt_reporttaskview");
        QFilter numberFilter = new QFilter("number", "in", specialBill);
        modelTypeFilter.or(numberFilter);
        formShowParameter.getListFilterParameter().getQFilters().add(modelTypeFilter);
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Handles the two dialogs this page opens, keyed by the action id given to each CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object backData = null;
        switch (actionId) {
            case "addbill":
                backData = closedCallBackEvent.getReturnData();
                // Return data must be exactly a ListSelectedRowCollection; a subclass, another
                // type or a dialog closed without data is ignored. The selected row numbers are
                // the form numbers passed to addBill.
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    List<String> billNum = ((ListSelectedRowCollection)backData).stream().map(ListSelectedRow::getNumber).collect(Collectors.toList());
                    this.addBill(billNum);
                    this.getTreeListView().focusRootNode();
                    this.getTreeListView().refreshTreeView();
                }

                // Runs whether or not bills were added, keeping the control hidden after the
                // picker closes.
                this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
                break;
            case "fieldconfig":
                backData = closedCallBackEvent.getReturnData();
                Object primaryKeyValue = null;
                if (backData != null) {
                    // The field configuration dialog returns its settings object as the first
                    // primary key of a selected-row collection, so the value is unwrapped and
                    // type-checked before use.
                    primaryKeyValue = ((ListSelectedRowCollection)backData).getPrimaryKeyValues()[0];
                }

                if (backData != null && primaryKeyValue instanceof DirFieldConfigFormPlugin.DirFieldConfig) {
                    DirFieldConfigFormPlugin.DirFieldConfig dirFieldConfig = (DirFieldConfigFormPlugin.DirFieldConfig)primaryKeyValue;
                    DynamicObject originalDocLibDir = BusinessDataServiceHelper.loadSingle(dirFieldConfig.getOriginalDocLibDirPk(), "pmdc_originaldoclibdir");
                    String billNoField = dirFieldConfig.getBillNoField();
                    originalDocLibDir.set("billnofield", billNoField);
                    String billNameField = dirFieldConfig.getBillNameField();
                    originalDocLibDir.set("billnamefield", billNameField);
                    String billStatusField = dirFieldConfig.getBillStatusField();
                    originalDocLibDir.set("billstatusfield", billStatusField);
                    String filterData = dirFieldConfig.getFilterData();
                    originalDocLibDir.set("filterdata", filterData);
                    // The stored filter JSON is rebuilt into a QFilter against the entity whose
                    // number equals the directory's number, which for bill directories is the form
                    // number set by addBill.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(originalDocLibDir.getString("number")), filterCondition);
                    filterBuilder.buildFilter();
                    QFilter qFilter = filterBuilder.getQFilter();
                    // isfieldconfig is true when any of the three field names is set or the filter
                    // yields a condition. For example, setting only a bill status field gives
                    // true, while three blank names and a filter that builds to null give false.
                    boolean isFieldConfig = StringUtils.isNotEmpty(billNoField) || StringUtils.isNotEmpty(billNameField) || StringUtils.isNotEmpty(billStatusField) || qFilter != null;
                    originalDocLibDir.set("isfieldconfig", isFieldConfig);
                    SaveServiceHelper.update(originalDocLibDir);
                    this.getView().showSuccessNotification(ResManager.loadKDString("字段配置成功。", "OriginalDocLibListPlugin_7", "pmgt-pmdc-formplugin", new Object[0]));
                    BillList billList = this.getControl("billlistap");
                    billList.refresh();
                }
        }

    }

    /**
     * When the list has filters, replaces the tree's parent condition with a list of leaf
     * directory ids, so a cloud or application node shows every bill below it, not only its direct
     * children.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // An empty filter list is left as it is.
        if (!qFilters.isEmpty()) {
            DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id,parent,isleaf", this.getCommonQFilters().toArray(new QFilter[0]));
            TreeNode root = this.getTreeModel().getRoot();
            String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
            List<Long> leafIds = new ArrayList<>();
            if (!root.getId().equals(currentNodeId)) {
                DynamicObject currentOriginalDocLib = Arrays.stream(originalDocLibArray).filter((it) -> {
                    return it.getPkValue().toString().equals(currentNodeId);
                }).findFirst().orElse(null);
                // A focused leaf keeps the default filtering untouched.
                if (currentOriginalDocLib != null && currentOriginalDocLib.getBoolean("isleaf")) {
                    return;
                }

                // If the focused id matches no active row, getLeafId receives null and leafIds
                // stays empty.
                this.getLeafId(Arrays.stream(originalDocLibArray).collect(Collectors.toList()), currentOriginalDocLib, leafIds);
            } else {
                // At the root, every active leaf directory is listed.
                leafIds = Arrays.stream(originalDocLibArray).filter((it) -> {
                    return it.getBoolean("isleaf");
                }).map((it) -> {
                    return Long.parseLong(it.getPkValue().toString());
                }).collect(Collectors.toList());
            }

            // Every condition on parent is removed, so only the id list restricts rows by position
            // in the tree.
            qFilters.removeIf((it) -> {
                return it.getProperty().equals("parent");
            });
            QFilter leafIdFilter = new QFilter("id", "in", leafIds);
            qFilters.add(leafIdFilter);
        }
    }

    /**
     * Collects into leafIds the ids of all leaf directories at or below currentLib. It scans
     * docLibs for rows whose parent is the current one and recurses, rescanning the whole list at
     * each level. Example: cloud 1 with apps 2 and 3, bill 4 under app 2 and bill 5 under app 3
     * yields [4, 5].
     */
    private void getLeafId(List<DynamicObject> docLibs, DynamicObject currentLib, List<Long> leafIds) {
        if (currentLib == null) {
            return;
        }

        Long currentLibPkValue = Long.parseLong(currentLib.getPkValue().toString());
        boolean isLeaf = currentLib.getBoolean("isleaf");
        if (isLeaf) {
            leafIds.add(Long.parseLong(currentLib.getPkValue().toString()));
        } else {
            for (DynamicObject docLib : docLibs) {
                DynamicObject parent = docLib.getDynamicObject("parent");
                // currentLibPkValue is a boxed Long, so == against the primitive long unboxes it
                // and compares values.
                if (parent != null && Long.parseLong(parent.getPkValue().toString()) == currentLibPkValue) {
                    this.getLeafId(docLibs, docLib, leafIds);
                }
            }
        }

    }

    /**
     * Registers the chosen forms as bill directories, creates any cloud and application ancestors
     * not yet stored, then links, numbers and saves them. In each pending entry of newEntityInfos,
     * parentNum first holds an app id, then a number-type key such as the app number plus "-" plus
     * the application code, and finally a directory id once batchCreateNode has created or found
     * the parent.
     */
    private void addBill(List<String> needUpdateBill) {
        QFilter qBillNumFilter = new QFilter("number", "in", needUpdateBill.toArray());
        DynamicObject[] formMetas = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,bizappid", new QFilter[]{qBillNumFilter});
        Set<String> appOrCloudInfos = new HashSet<>(16);
        DynamicInfoCollection newEntityInfos = new DynamicInfoCollection(ResManager.loadKDString("暂存要创建行的数据信息", "OriginalDocLibListPlugin_3", "pmgt-pmdc-formplugin", new Object[0]), new String[]{"name", "number", "parentNum", "billTreeNodeType", "billTreeNode", "formmeta"});
        Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();

        for (DynamicObject formMetaInfo : formMetas) {
            ILocaleString name = formMetaInfo.getLocaleString("name");
            String billNumber = formMetaInfo.getString("number");
            String bizAppId = null;

            // A form's application is the first one whose menus open a form with the same number.
            // When no menu matches, or the app is not among the business apps, the form's own
            // bizappid is used.
            for (Map.Entry<String, List<AppMenuInfo>> entry : allAppMenus.entrySet()) {
                List<AppMenuInfo> appMenuInfos = entry.getValue();
                boolean contain = appMenuInfos.stream().filter(it -> StringUtils.isNotEmpty(it.getFormId())).anyMatch(it -> it.getFormId().equals(billNumber));
                if (contain) {
                    DynamicObject app = apps.stream().filter(it -> {
                        return it.getString("number").equals(entry.getKey());
                    }).findFirst().orElse(null);
                    bizAppId = app != null ? app.getString("id") : null;
                    break;
                }
            }

            if (StringUtils.isEmpty(bizAppId)) {
                bizAppId = formMetaInfo.getString("bizappid");
            }

            // Bill entries start with the business app id as parentNum; the app loop below
            // rewrites it.
            newEntityInfos.addInfo(new Object[]{name, billNumber, bizAppId, BILL_TYPE_BILL, null, formMetaInfo});
            appOrCloudInfos.add(bizAppId);
        }

        // The set now holds app ids. It is cleared and reused below to remember cloud numbers
        // already queued.
        QFilter idFilter = new QFilter("id", "in", appOrCloudInfos.toArray());
        DynamicObject[] appInfos = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,bizcloud.number,bizcloud.name", new QFilter[]{idFilter});
        appOrCloudInfos.clear();

        for (DynamicObject app : appInfos) {
            String id = app.getString("id");
            ILocaleString name = app.getLocaleString("name");
            String appNumber = app.getString("number");
            String cloudNum = app.getString("bizcloud.number");
            ILocaleString cloudName = app.getLocaleString("bizcloud.name");
            // Set.add returns false for a repeated cloud number, so each cloud is queued once,
            // under the root id, even when several apps share it.
            if (appOrCloudInfos.add(cloudNum)) {
                String rootId = this.getTreeModel().getRoot().getId();
                newEntityInfos.addInfo(new Object[]{cloudName, cloudNum, rootId, BILL_TYPE_CLOUD, null, null});
            }

            // Bill entries pointing at this app's id are rekeyed to the app's number-type key,
            // which batchCreateNode later maps to a directory id.
            newEntityInfos.getAllInfoByOneProp("parentNum", id).forEach((info) -> {
                info.setValueByPropName("parentNum", appNumber + "-" + BILL_TYPE_APPLICATION);
            });
            newEntityInfos.addInfo(new Object[]{name, appNumber, cloudNum + "-" + BILL_TYPE_CLOUD, BILL_TYPE_APPLICATION, null, null});
        }

        // Holds the id, number and billtype of stored directories with matching numbers and types.
        // It gains rows as batchCreateNode creates cloud and application nodes.
        DynamicInfoCollection regedRowInfos = new DynamicInfoCollection(ResManager.loadKDString("已注册行的信息", "OriginalDocLibListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]), new String[]{"id", "number", "billtype"});
        QFilter qApp = new QFilter("billtype", "=", BILL_TYPE_APPLICATION);
        qApp.and("number", "in", newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_APPLICATION).toArray());
        QFilter qCloud = new QFilter("billtype", "=", BILL_TYPE_CLOUD);
        qCloud.and("number", "in", newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_CLOUD).toArray());
        // The three number-and-type conditions are joined with or into qApp, which alone is passed
        // to the query.
        qApp.or(qCloud);
        QFilter qBill = new QFilter("billtype", "=", BILL_TYPE_BILL);
        qBill.and("number", "in", newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_BILL).toArray());
        qApp.or(qBill);
        DataSet data = QueryServiceHelper.queryDataSet("OriginalDocLibList", "pmdc_originaldoclibdir", "id,number,billtype", new QFilter[]{qApp}, null);
        Throwable primaryException = null;

        try {
            while(data.hasNext()) {
                Row rowData = data.next();
                String billId = rowData.getString("id");
                String number = rowData.getString("number");
                String billType = rowData.getString("billtype");
                regedRowInfos.addInfo(new Object[]{billId, number, billType});
            }
        } catch (Throwable readException) {
            primaryException = readException;
            throw readException;
        } finally {
            // Closes the DataSet on every path. A close failure after a read failure is attached
            // as suppressed, so the read failure is the one thrown.
            if (data != null) {
                if (primaryException != null) {
                    try {
                        data.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    data.close();
                }
            }

        }

        // Queued entries whose number is already stored with the same type are dropped, so
        // existing directories are reused rather than duplicated.
        if (!regedRowInfos.isEmpty()) {
            List<Object> regAppNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_APPLICATION);
            List<Object> regCloudNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_CLOUD);
            List<Object> regBillNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_BILL);
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();
            DynamicInfoCollection.InfoObject infoObject = null;

            while(iterator.hasNext()) {
                infoObject = iterator.next();
                String type = (String)infoObject.getValueByPropName("billTreeNodeType");
                String num = (String)infoObject.getValueByPropName("number");
                if (type.equals(BILL_TYPE_APPLICATION)) {
                    if (regAppNums.contains(num)) {
                        iterator.remove();
                    }
                } else if (type.equals(BILL_TYPE_CLOUD)) {
                    if (regCloudNums.contains(num)) {
                        iterator.remove();
                    }
                } else if (type.equals(BILL_TYPE_BILL)) {
                    if (regBillNums.contains(num)) {
                        iterator.remove();
                    }
                }
            }
        }

        // A cloud entry is then kept only if a remaining application entry's parentNum equals the
        // cloud's number plus "-cloud".
        List<Object> neededCloud = newEntityInfos.getAllValOfOnePropByAnotherProp("parentNum", "billTreeNodeType", BILL_TYPE_APPLICATION);
        if (neededCloud != null) {
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();

            while(iterator.hasNext()) {
                DynamicInfoCollection.InfoObject infoObject = iterator.next();
                String type = (String)infoObject.getValueByPropName("billTreeNodeType");
                String num = infoObject.getValueByPropName("number") + "-cloud";
                if (type.equals(BILL_TYPE_CLOUD) && !neededCloud.contains(num)) {
                    iterator.remove();
                }
            }
        }

        // Order matters here. Creating clouds first records their ids, so application entries can
        // be rekeyed to cloud ids, and applications are created before bills for the same reason.
        // Bills get no registry, so their long number is left to buildLongNum.
        this.batchCreateNode(newEntityInfos, regedRowInfos, BILL_TYPE_CLOUD);
        this.batchCreateNode(newEntityInfos, regedRowInfos, BILL_TYPE_APPLICATION);
        this.batchCreateNode(newEntityInfos, null, BILL_TYPE_BILL);
        // Every new directory is tied to the document library numbered originaldoclib.
        DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{new QFilter("number", "=", "originaldoclib")});
        // Collects the created node of each remaining entry, covering clouds, applications and
        // bills.
        List<Object> billEntities = newEntityInfos.getAllValOfOneProp("billTreeNode");

        for (Object billEntity : billEntities) {
            DynamicObject entity = (DynamicObject)billEntity;
            // The parent is searched among nodes created in this call, then among stored ones.
            DynamicObject parentEntity = billEntities.stream().map((it) -> {
                return (DynamicObject)it;
            }).filter((it) -> {
                return it.getPkValue().toString().equals(entity.getString("parent"));
            }).findFirst().orElseGet(() -> BusinessDataServiceHelper.loadSingle("pmdc_originaldoclibdir", new QFilter[]{new QFilter("id", "=", entity.getString("parent"))}));
            // Application long numbers set by batchCreateNode are replaced here whenever a parent
            // is found.
            this.buildLongNum(entity, parentEntity, billEntities);
            entity.set("doclibname", originalDocLib);
        }

        // All new nodes are saved in one call.
        SaveServiceHelper.save(billEntities.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the child's long number to the parent's long number, a dot and the child's number. When
     * the parent's long number is blank, it is first filled in recursively from billEntities.
     * Example: cloud c1, application a1 and bill b1 give c1, c1.a1 and c1.a1.b1.
     */
    private void buildLongNum(DynamicObject child, DynamicObject parent, List<Object> billEntities) {
        if (child == null) {
            return;
        }

        // With no parent, an existing long number is kept and a blank one becomes the node's
        // number.
        if (parent == null) {
            if (StringUtils.isEmpty(child.getString("longnumber"))) {
                child.set("longnumber", child.getString("number"));
            }

        } else {
            String parentLongNumber = parent.getString("longnumber");
            // The grandparent is searched only among the new nodes. If none is found, the parent's
            // long number falls back to its own number.
            if (StringUtils.isEmpty(parentLongNumber)) {
                String parentOfParent = parent.getString("parent");
                DynamicObject parentOfParentObj = billEntities.stream().map((it) -> {
                    return (DynamicObject)it;
                }).filter((it) -> {
                    return it.getPkValue().toString().equals(parentOfParent);
                }).findFirst().orElse(null);
                this.buildLongNum(parent, parentOfParentObj, billEntities);
            }

            child.set("longnumber", String.format("%s.%s", parent.getString("longnumber"), child.getString("number")));
        }
    }

    /**
     * Turns queued entries of one type into new directory objects. It then maps every child entry
     * whose parentNum is the number-type key of a registered node of this type to that node's id.
     * It is called for cloud, application and then bill, so each level's ids exist before its
     * children are built.
     */
    private void batchCreateNode(DynamicInfoCollection newBillInfo, DynamicInfoCollection regedRowInfos, String billType) {
        List<DynamicInfoCollection.InfoObject> newNodes = newBillInfo.getAllInfoByOneProp("billTreeNodeType", billType);
        if (!newNodes.isEmpty()) {
            newNodes.forEach((newNode) -> {
                String num = (String)newNode.getValueByPropName("number");
                ILocaleString name = (ILocaleString)newNode.getValueByPropName("name");
                String parentId = (String)newNode.getValueByPropName("parentNum");
                String longNumber = null;
                // A long number is set only when the parent id is already a registered row.
                // Example: cloud row id 100 with number c1 and app number a1 give c1.a1. Clouds
                // get one only if the root id is among the registered rows.
                if (StringUtils.isNotEmpty(parentId) && regedRowInfos != null) {
                    DynamicInfoCollection.InfoObject parentInfoObject = regedRowInfos.getInfoByOneProp("id", parentId);
                    if (parentInfoObject != null) {
                        longNumber = String.format("%s.%s", parentInfoObject.getValueByPropName("number"), num);
                    }
                }

                DynamicObject formMeta = (DynamicObject)newNode.getValueByPropName("formmeta");
                DynamicObject node = this.createNode(name, num, parentId, longNumber, null, billType, formMeta);
                // New nodes are registered so the rekeying below, and later types, can find them
                // by id and number.
                if (regedRowInfos != null) {
                    regedRowInfos.addInfo(new Object[]{node.getString("id"), num, billType});
                }

                newNode.setValueByPropName("billTreeNode", node);
            });
        }

        // Example: registered application id 200 with number a1 rekeys to 200 every entry whose
        // parentNum is a1 plus "-" plus the application code.
        if (regedRowInfos != null) {
            List<DynamicInfoCollection.InfoObject> regNodeInfo = regedRowInfos.getAllInfoByOneProp("billtype", billType);
            regNodeInfo.forEach((node) -> {
                String aid = (String)node.getValueByPropIndex(0);
                String num = (String)node.getValueByPropIndex(1);
                List<DynamicInfoCollection.InfoObject> newBills = newBillInfo.getAllInfoByOneProp("parentNum", num + "-" + billType);
                newBills.forEach((bill) -> {
                    bill.setValueByPropName("parentNum", aid);
                });
            });
        }

    }

    /**
     * Builds, without saving, a checked and enabled directory row with a fresh global id, the
     * current user as creator and equal create and modify times. The level and leaf flag follow
     * billType.
     */
    private DynamicObject createNode(ILocaleString name, String number, String parentId, String longNumber, String longName, String billType, DynamicObject formMeta) {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject originalDocLib = BusinessDataServiceHelper.newDynamicObject("pmdc_originaldoclibdir");
        originalDocLib.set("id", DBServiceHelper.genGlobalLongId());
        originalDocLib.set("name", name);
        originalDocLib.set("number", number);
        originalDocLib.set("creator", userId);
        Date createTime = new Date();
        originalDocLib.set("createtime", createTime);
        originalDocLib.set("enable", EnableEnum.ENABLE.getValue());
        originalDocLib.set("status", StatusEnum.CHECKED.getValue());
        originalDocLib.set("modifytime", createTime);
        originalDocLib.set("isleaf", 0);
        originalDocLib.set("longnumber", longNumber);
        originalDocLib.set("billtype", billType);
        // A missing parent id is stored as 0.
        originalDocLib.set("parent", StringUtils.isEmpty(parentId) ? "0" : parentId);
        originalDocLib.set("fullname", longName);
        if (formMeta != null) {
            // The form metadata is reloaded by id, so the full bos_formmeta object is stored.
            formMeta = BusinessDataServiceHelper.loadSingle(formMeta.get("id"), "bos_formmeta");
            originalDocLib.set("formmeta", formMeta);
        }
        // Only bill rows are leaves; this overrides the isleaf value of 0 set above.
        if(billType != null && billType.equals(this.BILL_TYPE_BILL)){
            originalDocLib.set("isleaf",1);
        }

        // The level follows the type: cloud 1, application 2, bill 3. Any other type gets no level
        // here.
        if (this.BILL_TYPE_CLOUD.equals(billType)) {
            originalDocLib.set("level", 1);
        }

        if (this.BILL_TYPE_APPLICATION.equals(billType)) {
            originalDocLib.set("level", 2);
        }

        if (this.BILL_TYPE_BILL.equals(billType)) {
            originalDocLib.set("level", 3);
        }

        return originalDocLib;
    }
}
