package kd.pmgt.pmdc.formplugin.doclib;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.RandomHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;
import kd.pmgt.pmdc.business.doclib.DocItemService;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Doc item list with one tab per doc lib: the original doc lib and the custom doc libs the user
 * may see. The current tab's doc lib pk drives the tree, the filters, the buttons and the columns.
 * On the original tab items are listed by directory; on custom tabs they are listed through
 * collect records.
 */
public class DocLibListPlugin extends AbstractPmgtTreeListPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener {

    private static final String CURRENT_PAGE_TAB_ID = "currentpagetabid"; // the current tab's id, saved in the page cache
    private static final String PAGE_CACHE_ORIGINAL_DOC_LIB_PK = "originaldoclibpk"; // the original doc lib pk in page cache
    private static final String PAGE_CACHE_ORIGINAL_DOC_LIB = "originaldoclib"; // the original doc lib in page cache
    private static final String REDIS_CACHE_CURRENT_TAB_ID = "DocLibList:currentTabId"; // the current tab's id, saved in redis cache
    private static final String REDIS_CACHE_ORIGINAL_DOC_LIB_PK = "DocLibList:originaldoclibpk"; // the original doc lib pk in redis cache
    private static final String CONTROL_TAB_AP = "tabap";
    private static final String BTN_ADD = "tblnew";
    private static final String BTN_COLLECT = "tblcollect";
    private static final String BTN_COLLECTRECORD = "tblcollectrecord";
    private static final String BTN_CLEARCOLLECTRECORD = "tblclearcollectrecord";
    private static final String OPERATION_ADD = "add";
    private static final String OPERATION_DOWNLOAD = "download";
    private static final String OPERATION_COLLECT = "collect";
    private static final String OPERATION_COLLECTRECORD = "collectrecord";
    private static final String OPERATION_CLEARCOLLECTRECORD = "clearcollectrecord";
    private static final String OPERATION_DELETEDOCITEM = "deletedocitem";
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String ORIGINAL_DOC_LIB_NUMBER = "originaldoclib";
    private static final String PMDC_APP_ID = "3NPG91XG=/YI";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // register the tab selected event
        Tab tab = getControl(CONTROL_TAB_AP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Check the license of the pmdc app for doc items
        AppInfo info = AppMetadataCache.getAppInfo("pmdc");
        LicenseCheckResult lr = LicenseServiceHelper.checkByAppAndBizObj(info.getId(), "pmdc_docitem", UserServiceHelper.getCurrentUserId());
        // Without a pmdc_docitem license for the current user the form does not open. The license
        // result supplies the message and the form to show instead.
        if (!lr.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.getPageCache().put("noticeAddCtrlstrategy", "1");
        this.getPageCache().put("isSwitchedMultiOrg", "1");
        this.getView().setVisible(Boolean.FALSE, "iscontainnow", "iscontainlower");
    }

    /**
     * Initialize the filter container, set orgs for creator orgs filter
     *
     * @param args the event arguments containing the filter container
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // find the org filter in the filter container
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();
        CommonFilterColumn orgFilterColumn = null;
        FilterGridView filterGridView = (FilterGridView) filterControlList.stream().filter(control -> control instanceof FilterGridView).findFirst().orElse(null);
        if (filterGridView != null) {
            orgFilterColumn = filterGridView.getItems().stream().filter(item -> StringUtils.equals(((CommonFilterColumn) item).getFilterField().getSrcFieldKey(), "createorg")).map(item -> (CommonFilterColumn) item).collect(Collectors.toList()).stream().findFirst().orElse(null);
        }
        // Without a createorg column there is nothing to restrict.
        if (orgFilterColumn == null) {
            return;
        }
        // get the perm org list by perm item
        List<Long> orgList = getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac", false);
        QFilter qFilter = new QFilter("id", "in", orgList);
        List<ComboItem> orgComboItems = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
        orgFilterColumn.setComboItems(orgComboItems);
        orgFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
        // set the default org id to the page cache
        this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * Event fired before F7 selection in the filter container
     *
     * @param args the event arguments containing the F7 selection
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // only handle the F7 selection for the bos_org entity (creator org)
        if ("bos_org".equals(args.getRefEntityId())) {
            // reset the id filter to the perm org list
            QFilter idFilter = args.getQfilters().stream().filter(it -> it.getProperty().equals("id")).findFirst().orElse(null);
            if (idFilter != null) {
                args.getQfilters().remove(idFilter);
            }
            List<Long> orgList = getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac", false);
            QFilter qFilter = new QFilter("id", "in", orgList);
            args.getQfilters().add(qFilter);
        }
    }

    /**
     * Get all permission orgs by perm item, optionally from the page cache
     *
     * @param formId   the form id
     * @param permId   the permission id
     * @param useCache whether to read and store the result in the page cache
     * @return the list of perm org ids
     */
    private List<Long> getAllPermOrgByPermItemFromCache(String formId, String permId, boolean useCache) {
        List<Long> orgList;
        // Every call in this class passes false, so the page cache path is not used here. When it
        // is used, ids are cached as a comma list built from a set, so duplicates drop and order
        // is lost. An empty result reads back as a miss and is fetched again.
        if (useCache) {
            // cache key format: permorglist:formId:permId
            String cacheKey = "permorglist:" + formId + ":" + permId;
            String permOrgListString = this.getPageCache().get(cacheKey);
            if (StringUtils.isEmpty(permOrgListString)) {
                orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(UserServiceHelper.getCurrentUserId()), this.getView().getFormShowParameter().getAppId(), formId, permId);
                this.getPageCache().put(cacheKey, String.join(",", orgList.stream().map(String::valueOf).collect(Collectors.toSet())));
            } else {
                orgList = Arrays.stream(permOrgListString.split(",")).map(Long::parseLong).collect(Collectors.toList());
            }
        } else {
            orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(UserServiceHelper.getCurrentUserId()), this.getView().getFormShowParameter().getAppId(), formId, permId);
        }
        return orgList;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        // sort the tree node by number
        treeModel.getQueryParas().put("order", "number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // get the selected rows
        Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        switch (operateKey) {
            case OPERATION_ADD:
                // check if original doc lib apply directory exists
                QFilter numberFilter = new QFilter("number", "=", "pmdc_docapply");
                // New items go through the pmdc_docapply bill, so a directory numbered
                // pmdc_docapply must exist first.
                boolean exists = QueryServiceHelper.exists("pmdc_docdirectory", new QFilter[]{numberFilter});
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6cd5\u65b0\u589e\uff0c\u7531\u4e8e\u539f\u59cb\u5e93\u4e2d\u672a\u6dfb\u52a0\u9879\u76ee\u4e91\u4e0b\u7684\u8d44\u6599\u7533\u8bf7\u5355\u636e\uff0c\u8bf7\u5148\u5728\u57fa\u7840\u8bbe\u7f6e->\u539f\u59cb\u5e93\u76ee\u5f55\u8bbe\u7f6e\u4e2d\u6dfb\u52a0\u540e\u518d\u8bd5\u3002", "DocLibListPlugin_16", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // check if the current selected node is detail node
                String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
                // The root id is not numeric, so this check has to stay before the Long.parseLong
                // below, which would throw on it.
                if (ROOT_NODE_ID.equals(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u5b9a\u660e\u7ec6\u76ee\u5f55\u3002", "DocLibListPlugin_3", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                DynamicObject docDirectory = BusinessDataServiceHelper.loadSingle(Long.parseLong(currentNodeId), "pmdc_docdirectory");
                // Only leaf directories take new items.
                if (!docDirectory.getBoolean("isleaf")) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u5b9a\u660e\u7ec6\u76ee\u5f55\u3002", "DocLibListPlugin_3", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                break;
            case "refresh":
                // Clearing the flag makes beforeBindData compare the permitted doc lib set again
                // on this refresh.
                this.getPageCache().put("alreadyinittab", "false");
                // save the current tabId to redis cache
                Tab tab = this.getView().getControl(CONTROL_TAB_AP);
                String currentTab = tab.getCurrentTab();
                if (StringUtils.isNotBlank(currentTab)) {
                    currentTab = currentTab.split("#")[0];
                    this.putCurrentTabIdInCache(currentTab);
                }
                break;
            case OPERATION_COLLECT:
                showCollectBill(args.getListSelectedData());
                break;
            case OPERATION_COLLECTRECORD:
                // Exactly one row must be selected, because showCollectRecord reads only pkIds[0].
                if (pkIds.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u9009\uff0c\u8bf7\u9009\u4e2d\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u67e5\u8be2\u3002", "DocLibListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u672a\u9009\u62e9\u8d44\u6599\u6761\u76ee\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u3002", "DocLibListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case OPERATION_CLEARCOLLECTRECORD:
                // The same one-row rule applies to the clear operation, whose handler in
                // afterDoOperation also reads only the first key.
                if (pkIds.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u9009\uff0c\u8bf7\u9009\u4e2d\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u64cd\u4f5c\u3002", "DocLibListPlugin_6", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u672a\u9009\u62e9\u8d44\u6599\u6761\u76ee\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u3002", "DocLibListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case OPERATION_DELETEDOCITEM:
                // The original tab never deletes here and shows no message; its delete button is
                // hidden in afterBindData.
                boolean isOriginalTab = this.getCurrentTabId().equals(this.getOriginalDocLibPk());
                if (isOriginalTab) {
                    args.setCancel(true);
                    break;
                }
                if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u9644\u4ef6\u8bb0\u5f55\u3002", "DocLibListPlugin_7", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // show the confirm dialog, event setCallBackId
                String msg = ResManager.loadKDString("\u5220\u9664\u9009\u4e2d\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u5220\u9664\u8bb0\u5f55\u5417\uff1f", "DocLibListPlugin_10", "pmgt-pmdc-formplugin", new Object[0]);
                // The deletion itself runs in confirmCallBack, matched by the callback id
                // OPERATION_DELETEDOCITEM.
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPERATION_DELETEDOCITEM, this));
                break;
        }
    }

    /**
     * Put the current tab id into cache
     *
     * @param currentTab the current tab id
     */
    private void putCurrentTabIdInCache(String currentTab) {
        // The page cache keeps this page's tab, which the list data provider reads. A null id is
        // written to the page cache only.
        this.getPageCache().put(CURRENT_PAGE_TAB_ID, currentTab);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // if the current tabId is not null, save it to redis cache
        if (currentTab != null) {
            cache.put(REDIS_CACHE_CURRENT_TAB_ID, currentTab);
        }
    }

    /**
     * Hide the column that is not needed
     *
     * @param args the arguments of the event
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String currentTabId = this.getCurrentTabId();
        // fileno, relateobject columns are not shown on the original doc lib tab
        List<Object> excludeField = new ArrayList<>();
        excludeField.add("fileno");
        excludeField.add("relateobject");
        // if the current tabId is the original doc lib, hide the fileno and relateobject fields
        if (this.getOriginalDocLibPk().equals(currentTabId)) {
            args.getListColumns().removeIf(listColumn -> excludeField.contains(listColumn.getListFieldKey()));
        }
    }

    /**
     * Initialize the doc lib tab, build the tab page
     *
     * @param e the arguments of the event
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String alreadyInitTab = this.getPageCache().get("alreadyinittab");
        // Once the tabs are built the flag is "true" and binding skips this step. The "refresh"
        // operation sets the flag back to "false".
        if ("true".equals(alreadyInitTab)) {
            return;
        }
        // if the open by parameter is collect manage, don't build the tab
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        // When opened from pmdc_collectmanage, no doc lib tabs are built and the tab control keeps
        // its default visibility.
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {
            return;
        }
        // set the visibility of the tab control
        this.getView().setVisible(true, CONTROL_TAB_AP);
        // build the doc lib tab page
        buildDocLibTab();
    }

    /**
     * Build the doc lib tab page
     */
    private void buildDocLibTab() {
        List<DynamicObject> docLibNames = new ArrayList<>();
        // check if the user has the permission for the doc lib dir
        List<Long> orgsUserJoin = this.getAllPermOrgByPermItemFromCache("pmdc_originaldoclibdir", "47156aff000000ac", false);
        // if the user has permission to get the original doc lib, add it to the doc lib name list
        if (CollectionUtils.isNotEmpty(orgsUserJoin)) {
            DynamicObject originalDocLib = this.getOriginalDocLib();
            docLibNames.add(originalDocLib);
        }
        // get the custom doc lib name list
        DynamicObject[] docLibNameArray = getCustomDocLibName();
        Collections.addAll(docLibNames, docLibNameArray);
        // get the doc lib name pk set
        Set<String> docLibNameIds = docLibNames.stream().map(it -> it.getPkValue().toString()).collect(Collectors.toSet());
        // if the page cache holds the same doc lib name pk set, no need to build the tab page
        boolean needBuildTab = true;
        String hasPermDocLibNamePks = this.getPageCache().get("haspermdoclibnamepks");
        if (StringUtils.isNotEmpty(hasPermDocLibNamePks)) {
            // split the doc lib name pk string to an array
            String[] pageCacheDocLibNamePks = StringUtils.split(hasPermDocLibNamePks, ",");
            // check if the doc lib name pk set is equal to the page cache doc lib name pk set
            needBuildTab = !CollectionUtils.isEqualCollection(Arrays.stream(pageCacheDocLibNamePks).collect(Collectors.toSet()), docLibNameIds);
        }
        if (!needBuildTab) {
            this.getPageCache().put("alreadyinittab", "true");
            return;
        }
        // if the page cache contains the doc lib name pk set, but need to build the tab page, show the tip
        if (StringUtils.isNotEmpty(hasPermDocLibNamePks)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8d44\u6599\u5e93\u6709\u53d8\u52a8\uff0c\u8bf7\u9000\u51fa\u8d44\u6599\u5e93\u5217\u8868\u4ee5\u52a0\u8f7d\u6700\u65b0\u7684\u8d44\u6599\u5e93\u4fe1\u606f\u3002", "DocLibListPlugin_19", "pmgt-pmdc-formplugin", new Object[0]));
            return;
        }
        // build the tab page
        for (DynamicObject docLibName : docLibNames) {
            this.buildTabPage(docLibName);
        }
        // the first built doc lib is the current tab until a tab is selected
        if (!docLibNames.isEmpty() && StringUtils.isBlank(this.getPageCache().get(CURRENT_PAGE_TAB_ID))) {
            this.putCurrentTabIdInCache(docLibNames.get(0).getPkValue().toString());
        }
        // set the page cache to true to indicate that the tab page has been built
        this.getPageCache().put("haspermdoclibnamepks", String.join(",", docLibNameIds));
        this.getPageCache().put("alreadyinittab", "true");
    }

    /**
     * Get the list of custom doc lib names
     *
     * @return the list of custom doc lib names
     */
    @NotNull
    private DynamicObject[] getCustomDocLibName() {
        // get the list of orgs where the user has permission to access the doc lib
        List<Long> orgsUserJoin = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(UserServiceHelper.getCurrentUserId()), this.getView().getFormShowParameter().getAppId(), "pmdc_doclibname", "47150e89000000ac");
        // QFilter to get the doc libs authorized to those orgs
        QFilter orgFilter = new QFilter("authorizedorgentry.authorgid", "in", orgsUserJoin);
        // QFilter to get the doc libs authorized to the current user
        QFilter userFilter = new QFilter("authuserentry.authuserid", "in", RequestContext.get().getCurrUserId());
        QFilter useOrgFilter = new QFilter("useorg", "in", orgsUserJoin);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        // get the list of doc lib names
        DynamicObject[] docLibNameArray = BusinessDataServiceHelper.load("pmdc_doclibname", "id, number, name", new QFilter[]{orgFilter.or(userFilter).or(useOrgFilter), enableFilter});
        // sort the array of doc lib names by name
        Arrays.sort(docLibNameArray, (o1, o2) -> {
            Collator instance = Collator.getInstance();
            String source = o1.getLocaleString("name").getLocaleValue() != null ? o1.getLocaleString("name").getLocaleValue() : "";
            String target = o2.getLocaleString("name").getLocaleValue() != null ? o2.getLocaleString("name").getLocaleValue() : "";
            return instance.compare(source, target);
        });
        return docLibNameArray;
    }

    /**
     * Build the tab page
     *
     * @param docLibName the doc lib name
     */
    private void buildTabPage(DynamicObject docLibName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey(CONTROL_TAB_AP);
        formShowParameter.setFormId("pmdc_emptylist");
        formShowParameter.setCaption(docLibName.getLocaleString("name").getLocaleValue());
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("tabKey", docLibName.getString("number"));
        formShowParameter.setCustomParams(customParams);
        String docLibNameId = docLibName.getPkValue().toString();
        String randomSuffix = RandomHelper.random(16);
        // Tab page ids take the form "<doc lib pk>#<random suffix>". Every reader splits on "#"
        // and keeps the first part as the doc lib pk, so "1001#ab12" gives "1001". The suffix
        // gives each tab page its own id while the pk part stays recoverable.
        formShowParameter.setPageId(docLibNameId + "#" + randomSuffix);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Build the tree list filter
     *
     * @param e the event object
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        TreeNode root = this.getTreeModel().getRoot();
        String currentTabId = this.getCurrentTabId();
        // build q filter list
        QFilter billFilter = new QFilter("doclibname", "=", Long.parseLong(currentTabId));
        // get the current doc lib dir list
        DynamicObject[] billOriginalDocLibList = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id, number, parent, billtype", billFilter.toArray());
        // get the pk list of original doc libs
        List<String> pkList = Arrays.stream(billOriginalDocLibList).map(it -> it.getPkValue().toString()).collect(Collectors.toList());
        // remove the bill node from the root node
        removeBillNode(root, pkList);
        // add the form id on the node
        addFormIdOnNode(root, billOriginalDocLibList);
        this.getTreeModel().setRoot(root);

    }

    /**
     * Add the form id on the tree node
     *
     * @param node                     the tree node
     * @param billOriginalDocLibList   the array of original doc libs
     */
    private void addFormIdOnNode(TreeNode node, DynamicObject[] billOriginalDocLibList) {
        if (node == null) {
            return;
        }
        // The root carries no directory data and is only walked through.
        if (!ROOT_NODE_ID.equals(node.getId())) {
            // get the doc lib from the original doc lib list
            DynamicObject docLib = Arrays.stream(billOriginalDocLibList).filter(it -> it.getPkValue().toString().equals(node.getId())).findFirst().orElse(null);
            // A node not found among this doc lib's directories ends the walk there, so its
            // children get neither data nor a number.
            if (docLib == null) {
                return;
            }
            // The contains check stops "(number)" from being appended again each time the filter
            // is rebuilt. A node "Plans" with number "D01" becomes "Plans(D01)" only once.
            if (!node.getText().contains(String.format("(%s)", docLib.getString("number")))) {
                node.setText(node.getText() + String.format("(%s)", docLib.getString("number")));
            }
            node.setData(docLib);
        }
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                addFormIdOnNode(child, billOriginalDocLibList);
            }
        }
    }

    /**
     * Reset the filter
     *
     * @param e the event object
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // the group filter is used for the tree node, no need to use it in the filter
        qFilters.removeIf(it -> it.getProperty().equals("group"));
        // get current node id
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        // get all the directory nodes under the current node
        List<DynamicObject> needQueryOriginalDocLibDirList = getAllNodeDocDirectory(currentNodeId);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        // When opened from pmdc_collectmanage, any createorg filter the user set is dropped, so
        // the permitted orgs are used instead. List.remove(null) leaves the list unchanged when no
        // such filter is found.
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {
            QFilter orgFilter = qFilters.stream().filter(it -> "createorg.id".equals(it.getProperty())).findFirst().orElse(null);
            qFilters.remove(orgFilter);
        }
        List<Long> queryOrgList = new ArrayList<>();
        boolean hasOrgFilter = qFilters.stream().anyMatch(it -> "createorg.id".equals(it.getProperty()));
        if (!hasOrgFilter) {
            // no org filter set, use the orgs the user has permission for
            queryOrgList = getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac", false);
        } else {
            // if the orgFilter is set, get the orgs from the orgFilter
            QFilter orgFilter = qFilters.stream().filter(it -> "createorg.id".equals(it.getProperty())).findFirst().orElse(null);
            if (orgFilter != null) {
                // Only "=" and "in" are read. For any other operator the org filter is still
                // removed and queryOrgList stays empty.
                if (StringUtils.equalsIgnoreCase(orgFilter.getCP(), "=")) {
                    queryOrgList.add(Long.parseLong(orgFilter.getValue().toString()));
                }
                if (StringUtils.equalsIgnoreCase(orgFilter.getCP(), "in")) {
                    // The "in" value is taken to be a collection of Long ids.
                    queryOrgList.addAll((Collection<? extends Long>) orgFilter.getValue());
                }
                // remove the origin orgFilter, it is replaced by the createorg filter below
                qFilters.remove(orgFilter);
            }
        }
        // filter by the orgs
        e.getQFilters().add(new QFilter("createorg", "in", queryOrgList));
        // get all the doc lib dirs under the current node
        List<Long> originalDocLibPks = needQueryOriginalDocLibDirList.stream().map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toList());
        Set<Object> docItemPks = new HashSet<>();
        // With no directories under the node, docItemPks stays empty and the id filter below is
        // "in" an empty set.
        if (CollectionUtils.isNotEmpty(originalDocLibPks)) {
            QFilter docTypeFilter = new QFilter("doctype", "=", "2");
            boolean isOriginalTab = this.getCurrentTabId().equals(this.getOriginalDocLibPk());
            if (isOriginalTab) {
                // the current tab is the original tab, get the document library applications
                QFilter numberFilter = new QFilter("number", "=", "pmdc_docapply");
                DynamicObject docApplyOriginalDocLib = BusinessDataServiceHelper.loadSingle("pmdc_originaldoclibdir", new QFilter[]{numberFilter});
                QFilter docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                // If the doc apply directory lies under the current node, doc items of doctype 2
                // are included whatever their group.
                if (docApplyOriginalDocLib != null && originalDocLibPks.contains(Long.parseLong(docApplyOriginalDocLib.getPkValue().toString()))) {
                    // or() is called for its effect on docDirectoryFilter; its return value is not
                    // kept.
                    docDirectoryFilter.or(docTypeFilter);
                }
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id", new QFilter[]{docDirectoryFilter, statusFilter, enableFilter});
                docItemPks = Arrays.stream(docItems).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            } else {
                // the current tab is not the original tab, get the document library items from collect records
                QFilter docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                DynamicObject[] collectRecord = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, docitem", new QFilter[]{docDirectoryFilter, statusFilter, enableFilter});
                // On custom tabs the list holds the items collected into these directories, plus
                // doctype 2 items whose own group is one of them. Records without a doc item are
                // skipped.
                docItemPks.addAll(Arrays.stream(collectRecord).filter(it -> it.getDynamicObject("docitem") != null).map(it -> it.getDynamicObject("docitem")).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                // get the doc items with the doc type that is 2
                docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id", new QFilter[]{docDirectoryFilter.and(docTypeFilter), statusFilter, enableFilter});
                docItemPks.addAll(Arrays.stream(docItems).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
            }
        }
        // add the doc item pks to the filter
        QFilter pkFilter = new QFilter("id", "in", docItemPks);
        qFilters.add(0, pkFilter);
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
    }

    /**
     * Get all the node dir under the current node
     *
     * @param currentNodeId the id of the current node
     * @return all the node dir under the current node
     */
    @NotNull
    private List<DynamicObject> getAllNodeDocDirectory(String currentNodeId) {
        List<DynamicObject> docDirectories = new ArrayList<>();
        TreeNode root = this.getTreeListView().getTreeModel().getRoot();
        TreeNode targetNode = root.getTreeNode(currentNodeId);
        // get all the node dir under the current node
        getAllNodeId(targetNode, docDirectories);
        return docDirectories;
    }

    /**
     * Get all the node dir under the current node
     *
     * @param node   the current node
     * @param result the result list
     */
    private void getAllNodeId(TreeNode node, List<DynamicObject> result) {
        // The start node is added only when it is a leaf. Otherwise each child is added before the
        // walk goes into it, so a leaf child is added twice. A node A with leaf children B and C
        // gives [B, B, C, C]; a leaf A gives [A]. The list only feeds an "in" filter, where
        // repeats do not change the result.
        if (node == null) {
            return;
        }
        // if the node has no children, add the node data to the result list
        if (CollectionUtils.isEmpty(node.getChildren())) {
            // remove the root node, root node is not a document library
            if (!ROOT_NODE_ID.equals(node.getId())) {
                result.add(this.getNodeData(node.getId()));
            }
            return;
        }
        // if the node has children, add the children's data to the result list
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            result.add(this.getNodeData(child.getId()));
            getAllNodeId(child, result);
        }
    }

    /**
     * get Node data by node id
     *
     * @param nodeId node id
     * @return node data
     */
    private DynamicObject getNodeData(String nodeId) {
        TreeNode node = OrgTreeUtils.getNode(nodeId, this.getTreeModel());
        // if the node data is null, get the node data from the database
        if (node.getData() == null) {
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(node.getId()), "pmdc_originaldoclibdir");
            node.setData(originalDocLib);
        }
        // if the node data is a map, convert it to a DynamicObject
        if (node.getData() instanceof Map) {
            String id = ((Map<?, ?>) node.getData()).get("id").toString();
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "pmdc_originaldoclibdir");
            node.setData(originalDocLib);
        }
        return (DynamicObject) node.getData();
    }

    /**
     * create List data provider
     *
     * @param args the arguments of the event
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            /**
             * get the data
             *
             * @param start the start index
             * @param limit the limit
             * @return the data collection
             */
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                if (CollectionUtils.isNotEmpty(collection)) {
                    // the tab ids of this page
                    String currentTabId = DocLibListPlugin.this.getCurrentTabId();
                    String originalDocLibPk = DocLibListPlugin.this.getOriginalDocLibPk();
                    // if currentTabId is empty or originalDocLibPk is equal to currentTabId, do nothing
                    if (StringUtils.isEmpty(currentTabId) || originalDocLibPk.equals(currentTabId)) {
                        return collection;
                    }
                    // build filter params
                    QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                    QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                    QFilter docLibNameFilter = new QFilter("doclibname", "=", Long.parseLong(currentTabId));
                    for (DynamicObject docItem : collection) {
                        // these fields are filled from the latest collect record of the current doc lib
                        List<Object> excludeField = new ArrayList<>();
                        excludeField.add("fileno");
                        excludeField.add("relateobject");
                        boolean hasExcludeField = docItem.getDynamicObjectType().getProperties().stream().map(IMetadata::getName).anyMatch(excludeField::contains);
                        // if does not contain the fields, continue to next loop
                        if (!hasExcludeField) {
                            continue;
                        }
                        // build filter params
                        QFilter docItemFilter = new QFilter("docitem", "=", docItem.getPkValue());
                        // On custom tabs, each row that has these fields is overwritten from the
                        // newest active, checked collect record of that item in the current doc
                        // lib. This costs one query per row. Rows with no such record keep their
                        // own values.
                        DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, fileno, relateobject", new QFilter[]{docItemFilter, docLibNameFilter, statusFilter, enableFilter}, "createtime desc");
                        // if collectRecord is not empty, set the fileno and relateobject
                        if (collectRecords.length > 0) {
                            docItem.set("fileno", collectRecords[0].get("fileno"));
                            docItem.set("relateobject", collectRecords[0].get("relateobject"));
                        }
                    }
                }
                return collection;
            }
        });
    }

    /**
     * Switch the tool bars by the showtoolbar parameter and update the buttons for the current tab
     *
     * @param e the arguments of the event
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // if showtoolbar is false, hide the tool bar panels
        Object showToolBar = this.getView().getFormShowParameter().getCustomParam("showtoolbar");
        // Only the string "false" hides the tool bars; a missing parameter keeps them.
        if (showToolBar != null && "false".equals(showToolBar.toString())) {
            this.getView().setVisible(false, "flexpanelap3", "flexpanelap");
            this.getView().setVisible(true, "flexpanelap4");
        } else {
            this.getView().setVisible(false, "flexpanelap4");
        }
        // update the buttons' visible by the current tab
        Tab tab = this.getView().getControl(CONTROL_TAB_AP);
        if (tab == null) {
            return;
        }
        String currentTab = tab.getCurrentTab();
        if (StringUtils.isNotBlank(currentTab)) {
            currentTab = currentTab.split("#")[0];
            this.putCurrentTabIdInCache(currentTab);
        }
        this.getView().setVisible(StringUtils.equals(currentTab, this.getOriginalDocLibPk()), BTN_COLLECT, BTN_COLLECTRECORD, BTN_CLEARCOLLECTRECORD);
        // Collect buttons show only on the original tab, add and delete only on custom tabs, and
        // download on both.
        this.getView().setVisible(!StringUtils.equals(currentTab, this.getOriginalDocLibPk()), BTN_ADD, "tbldelete");
        this.getView().setVisible(true, "tbldownload");
        Tab tabAp = this.getControl(CONTROL_TAB_AP);
        String needActiveTab = this.getView().getPageCache().get("needActiveTab");
        tabAp.activeTab(needActiveTab);
    }

    /**
     * get the current tab id
     *
     * @return the current tab id
     */
    private String getCurrentTabId() {
        // Both branches end the same way. A blank cached id falls back to the original doc lib pk;
        // otherwise the part before "#" is returned, so "1001#ab12" gives "1001".
        String currentPageId = this.getPageCache().get(CURRENT_PAGE_TAB_ID);
        // if the current page is not the collect manager form, fall back to the original doc lib pk
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        if (openBy == null || !"pmdc_collectmanage".equals(openBy.toString())) {
            currentPageId = StringUtils.isNotBlank(currentPageId) ? currentPageId.split("#")[0] : this.getOriginalDocLibPk();
        }
        return StringUtils.isNotBlank(currentPageId) ? currentPageId.split("#")[0] : this.getOriginalDocLibPk();
    }

    /**
     * remove irrelevant nodes from the tree node and expand the remaining ones
     *
     * @param treeNode the tree node
     * @param pkList   the pk list of the nodes
     */
    private void removeBillNode(TreeNode treeNode, List<String> pkList) {
        // if the pkList is empty, set the node's children to null
        if (CollectionUtils.isEmpty(pkList)) {
            treeNode.setChildren(null);
        }
        List<TreeNode> children = treeNode.getChildren();
        treeNode.setExpend(true);
        treeNode.setIsOpened(true);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        List<TreeNode> keptChildren = children.stream().filter(it -> pkList.contains(it.getId())).collect(Collectors.toList());
        // if no children are kept, set the node's children to null
        if (keptChildren.isEmpty()) {
            treeNode.setChildren(null);
            return;
        }
        // otherwise set the node's children to the kept children
        treeNode.setChildren(keptChildren);
        // recursively remove the irrelevant nodes from the children
        for (TreeNode node : keptChildren) {
            removeBillNode(node, pkList);
        }
    }

    /**
     * Handle the result of the executed operation
     *
     * @param afterDoOperationEventArgs the arguments of the event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operation = afterDoOperationEventArgs.getOperateKey();
        switch (operation) {
            case OPERATION_DOWNLOAD:
                Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
                if (pkIds == null || pkIds.length == 0) {
                    return;
                }
                Map<String, Object> downLoadPerm = ProjectPermissionHelper.getPermObj("pmdc_docitem", "download");
                String permItemId = downLoadPerm.get("id").toString();
                StringBuilder sb = new StringBuilder();
                DynamicObject[] selectedDocItems = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("pmdc_docitem"));
                // Directories are loaded once per distinct group, not once per item.
                DynamicObject[] docDirectoryArray = BusinessDataServiceHelper.load(Arrays.stream(selectedDocItems).map(it->it.getDynamicObject("group")).map(DataEntityBase::getPkValue).distinct().toArray(), MetadataServiceHelper.getDataEntityType("pmdc_originaldoclibdir"));
                Map<String, DynamicObject> docItemMap = Arrays.stream(selectedDocItems).collect(Collectors.toMap(it -> it.getPkValue().toString(), it -> it));
                Map<String, DynamicObject> docDirectoryMap = Arrays.stream(docDirectoryArray).collect(Collectors.toMap(it -> it.getPkValue().toString(), it -> it));
                for (Object pkId : pkIds) {
                    DynamicObject docItem = docItemMap.get(pkId.toString());
                    // Each selected pk is looked up in the loaded maps, and the item and its group
                    // are expected to be present there.
                    DynamicObject docDirectory = docDirectoryMap.get(docItem.getDynamicObject("group").getPkValue().toString());
                    // Items whose source bill fails the check are gathered into one tip, one line
                    // each through "%n". The remaining items are still downloaded.
                    boolean exists = checkBillAvailable(docItem, docDirectory);
                    if (!exists) {
                        sb.append(String.format(ResManager.loadKDString("%s\u5df2\u7ecf\u4e0d\u5b58\u5728\u6216\u4e0d\u4e3a\u5ba1\u6838\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u4e0b\u8f7d\u3002%n", "DocLibListPlugin_17", "pmgt-pmdc-formplugin", new Object[0]), docItem.getString("number")));
                        continue;
                    }
                    doDownload(docItem, permItemId);
                }
                if (StringUtils.isNotEmpty(sb.toString())) {
                    this.getView().showTipNotification(sb.toString());
                }
                break;
            case OPERATION_COLLECTRECORD:
                showCollectRecord();
                break;
            case OPERATION_CLEARCOLLECTRECORD:
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_collectrecord", true, 3);
                Object[] selectedPkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
                // beforeDoOperation has already ensured that exactly one row is selected.
                DynamicObject docItem = BusinessDataServiceHelper.loadSingle(selectedPkIds[0], "pmdc_docitem");
                QFilter pkFilter = new QFilter("docitem", "=", docItem.getPkValue());
                QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                parameter.getListFilterParameter().getQFilters().add(pkFilter.and(enableFilter).and(statusFilter));
                parameter.setCaption(ResManager.loadKDString("\u6e05\u9664\u5f52\u6863\u5173\u7cfb", "DocLibListPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
                parameter.getListFilterParameter().setOrderBy("createtime desc");
                // The collect records chosen in this list come back to closedCallBack under
                // OPERATION_CLEARCOLLECTRECORD.
                CloseCallBack callBack = new CloseCallBack(this, OPERATION_CLEARCOLLECTRECORD);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            case OPERATION_ADD:
                showDocLibApply();
                break;
            case "confirm":
                BillList grid = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = grid.getSelectedRows();
                Map<Object, HashMap<Object, Object>> returnData = new HashMap<>();
                HashMap<Object, Object> itemMap = new HashMap<>();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id, group",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                // On the original tab, the directory and doc lib come from the item's own group.
                if (this.getCurrentTabId().equals(this.getOriginalDocLibPk())) {
                    for (DynamicObject item : docItems) {
                        Map<Object, Object> singleDocItemData = new HashMap<>();
                        singleDocItemData.put("id", item.getPkValue());
                        singleDocItemData.put("docdirectory", item.getDynamicObject("group").getPkValue());
                        singleDocItemData.put("doclibname", item.getDynamicObject("group").getDynamicObject("doclibname").getPkValue());
                        itemMap.put(item.getPkValue(), singleDocItemData);
                    }
                } else {
                    // On other tabs, they come from the first active, checked collect record whose
                    // directory belongs to the current doc lib. Items without such a record are
                    // left out of the returned map.
                    for (Object primaryKeyValue : primaryKeyValues) {
                        QFilter docItemFilter = new QFilter("docitem", "=", primaryKeyValue);
                        QFilter docLibNameFilter = new QFilter("group.doclibname", "=", Long.parseLong(this.getCurrentTabId()));
                        QFilter recordEnableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                        QFilter recordStatusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                        DynamicObject[] collectRecord = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, group", new QFilter[]{docItemFilter, docLibNameFilter, recordEnableFilter, recordStatusFilter});
                        if (collectRecord.length != 0) {
                            Map<Object, Object> singleDocItemData = new HashMap<>();
                            singleDocItemData.put("id", primaryKeyValue);
                            singleDocItemData.put("docdirectory", collectRecord[0].getDynamicObject("group").getPkValue());
                            singleDocItemData.put("doclibname", collectRecord[0].getDynamicObject("group").getDynamicObject("doclibname").getPkValue());
                            itemMap.put(primaryKeyValue, singleDocItemData);
                        }
                    }
                }
                // The parent gets a map under "returnData", keyed by doc item pk; each value holds
                // id, docdirectory and doclibname. The list then closes.
                returnData.put("returnData", itemMap);
                this.getView().returnDataToParent(returnData);
                this.getView().invokeOperation("close");
        }
    }

    /**
     * Download the file
     *
     * @param docItem the doc item object
     * @param permItemId  the perm item id
     */
    private void doDownload(DynamicObject docItem, String permItemId) {
        String attachmentDownloadUrl = UrlService.getAttachmentDownloadUrl(docItem.getString("resourcepath"));
        PermCheckParam permCheckParam = new PermCheckParam(attachmentDownloadUrl, this.getView().getEntityId(), this.getView().getFormShowParameter().getAppId(), permItemId);
        // The permission check parameter for the url is set before the download starts.
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
        this.getView().download(attachmentDownloadUrl);
    }

    protected void showDocLibApply() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmdc_docapply");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmdc_collectmanage");
        map.put("docdirectorypk", this.getTreeModel().getCurrentNodeId().toString());
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "pmdc_docapply"));
        this.getView().showForm(parameter);
    }

    protected void showCollectRecord() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_collectrecord", false, 3);
        Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        DynamicObject docItem = BusinessDataServiceHelper.loadSingle(pkIds[0], "pmdc_docitem");
        QFilter pkFilter = new QFilter("docitem", "=", docItem.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        parameter.getListFilterParameter().getQFilters().add(pkFilter.and(enableFilter).and(statusFilter));
        parameter.setCustomParam("showbottombtn", "false");
        this.getView().showForm(parameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String currentTabId = this.getCurrentTabId();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        // On the original tab, clicking a bill type directory other than the doc apply one updates
        // its doc items through DocItemService. The root is skipped because it has no directory
        // data.
        if (this.getOriginalDocLibPk().equals(currentTabId)) {
            if (ROOT_NODE_ID.equals(currentNodeId)) {
                return;
            }
            DynamicObject docDirectory = this.getNodeData(currentNodeId);
            boolean needLoadFromBizBill = EventBillTreeTypeEnum.BILL.getNumber().equals(docDirectory.getString("billtype")) && !"pmdc_docapply".equals(docDirectory.getString("number"));
            if (needLoadFromBizBill) {
                DocItemService docItemService = new DocItemService();
                docItemService.updateDocItem(Collections.singletonList(docDirectory));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Only a Yes result deletes; any other result leaves the data unchanged.
        if (callBackId.equals(OPERATION_DELETEDOCITEM) && MessageBoxResult.Yes.equals(result)) {
            List<DynamicObject> deleteDocItems = new ArrayList<>();
            List<DynamicObject> deleteRecordItems = new ArrayList<>();
            StringBuilder tips = new StringBuilder();
            Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
            QFilter pkFilter = new QFilter("id", "in", primaryKeyValues);
            DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id, name, doctype, enable", new QFilter[]{pkFilter});
            for (DynamicObject docItem : docItems) {
                boolean canDeleteDocItem = true;
                QFilter docItemFilter = new QFilter("docitem", "=", docItem.getPkValue());
                QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, docitem, doclibname, enable", new QFilter[]{docItemFilter, enableFilter, statusFilter});
                // On the original tab, an item with any active, checked collect record in any doc
                // lib is refused and named in the tip.
                if (this.getCurrentTabId().equals(this.getOriginalDocLibPk())) {
                    if (collectRecords != null && collectRecords.length > 0) {
                        tips.append(String.format(ResManager.loadKDString("%s\u8d44\u6599\u5df2\u5f52\u6863\uff0c\u65e0\u6cd5\u5220\u9664\uff0c\u8bf7\u5148\u6e05\u9664\u5f52\u6863\u5173\u7cfb\u540e\u518d\u8bd5\u3002%n", "DocLibListPlugin_9", "pmgt-pmdc-formplugin", new Object[0]), docItem.get("name")));
                        canDeleteDocItem = false;
                    }
                } else {
                    // On a custom tab, doctype 2 items are refused while collected anywhere;
                    // otherwise they are disabled as on the original tab.
                    if (docItem.getInt("doctype") == 2) {
                        if (collectRecords != null && collectRecords.length > 0) {
                            tips.append(String.format(ResManager.loadKDString("%s\u8d44\u6599\u5df2\u5f52\u6863\uff0c\u65e0\u6cd5\u5220\u9664\uff0c\u8bf7\u5230\u539f\u59cb\u5e93\u9879\u76ee\u4e91->\u8d44\u6599\u7ba1\u7406\u76ee\u5f55\u4e0b\uff0c\u627e\u5230\u5bf9\u5e94\u8d44\u6599\u8bb0\u5f55\uff0c\u6e05\u9664\u5f52\u6863\u5173\u7cfb\u540e\u518d\u8bd5\u3002%n", "DocLibListPlugin_11", "pmgt-pmdc-formplugin", new Object[0]), docItem.get("name")));
                            canDeleteDocItem = false;
                        }
                    } else {
                        // Other items are only unlinked from the current doc lib: the first
                        // matching collect record is disabled and the item itself stays enabled.
                        // If the item has no record in this doc lib, it is skipped and neither
                        // list changes.
                        DynamicObject collectRecord = Arrays.stream(collectRecords).filter(it -> it.getDynamicObject("doclibname").getPkValue().toString().equals(this.getCurrentTabId())).findFirst().orElse(null);
                        if (collectRecord == null) {
                            continue;
                        }
                        canDeleteDocItem = false;
                        collectRecord.set("enable", EnableEnum.DISABLE.getValue());
                        deleteRecordItems.add(collectRecord);
                    }
                }
                if (canDeleteDocItem) {
                    // Deletion is soft: enable is set to the disabled value and the row is
                    // updated, not removed.
                    docItem.set("enable", EnableEnum.DISABLE.getValue());
                    deleteDocItems.add(docItem);
                }
            }
            if (StringUtils.isNotEmpty(tips.toString())) {
                this.getView().showTipNotification(tips.toString());
            }
            if (CollectionUtils.isNotEmpty(deleteDocItems) || CollectionUtils.isNotEmpty(deleteRecordItems)) {
                // Both updates run even when one of the arrays is empty.
                SaveServiceHelper.update(deleteDocItems.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(deleteRecordItems.toArray(new DynamicObject[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "DocLibListPlugin_12", "pmgt-pmdc-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    protected void showCollectBill(ListSelectedRowCollection listSelectedData) {
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        StringBuilder sb = new StringBuilder();
        // The pks are passed as one comma string with a trailing comma, for example "1,2,".
        for (Object pk : primaryKeyValues) {
            sb.append(pk.toString()).append(",");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmdc_collectmanage");
        map.put("docitempks", sb.toString());
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(ResManager.loadKDString("\u5f52\u6863\u9875\u9762", "DocLibListPlugin_13", "pmgt-pmdc-formplugin", new Object[0]));
        parameter.setAppId(this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(parameter);
    }

    /**
     * close the call back
     *
     * @param event the event object
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (OPERATION_CLEARCOLLECTRECORD.equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            // A null return means the list closed without a choice, so nothing changes.
            if (returnData == null) {
                return;
            }
            Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, enable", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject collectRecord : collectRecords) {
                // Clearing is soft: the records are disabled, not deleted.
                collectRecord.set("enable", EnableEnum.DISABLE.getValue());
            }
            SaveServiceHelper.save(collectRecords);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5f52\u6863\u5173\u7cfb\u6e05\u9664\u6210\u529f\u3002", "DocLibListPlugin_15", "pmgt-pmdc-formplugin", new Object[0]));
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // if the list is shown in the collect manager form, no need to do anything, and return directly
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        // Cancel is set up front so the default link action never runs. Each field opens its own
        // target, and inside pmdc_collectmanage links do nothing.
        args.setCancel(true);
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {
            return;
        }
        String fieldName = args.getFieldName();
        BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = source.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        switch (fieldName) {
            case "name":
                Map<String, Object> downLoadPerm = ProjectPermissionHelper.getPermObj("pmdc_docitem", "download");
                String permItemId = downLoadPerm.get("id").toString();
                // Download needs at least one org that holds the download permission item.
                List<Long> hasPermOrgUnits = getAllPermOrgByPermItemFromCache("pmdc_docitem", permItemId, false);
                if (CollectionUtils.isEmpty(hasPermOrgUnits)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u8d44\u6599\u5e93\u5217\u8868\u201d\u7684\u201c\u4e0b\u8f7d\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "DocLibListPlugin_14", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                DynamicObject docItem = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_docitem");
                DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(docItem.getDynamicObject("group").getPkValue(), "pmdc_originaldoclibdir");
                boolean exists = checkBillAvailable(docItem, originalDocLib);
                if (!exists) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u5df2\u7ecf\u4e0d\u5b58\u5728\u6216\u4e0d\u4e3a\u5ba1\u6838\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u4e0b\u8f7d\u3002", "DocLibListPlugin_18", "pmgt-pmdc-formplugin", new Object[0]), docItem.getString("number")));
                    args.setCancel(true);
                    break;
                }
                doDownload(docItem, permItemId);
                break;
            case "sourcebillno":
                DynamicObject linkedDocItem = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_docitem");
                // The sourcebill pk is used as the form id to open, and billdataid as the bill's
                // pk.
                String formId = linkedDocItem.getDynamicObject("sourcebill").getPkValue().toString();
                Object billDataId = linkedDocItem.get("billdataid");
                BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billDataId, formId);
                this.getView().showForm(showParam);
                break;
        }
    }

    /**
     * check if the bill is available
     *
     * @param docItem the doc item object
     * @param originalDocLib the original doc lib object
     * @return true if the bill is available, false otherwise
     */
    private boolean checkBillAvailable(DynamicObject docItem, DynamicObject originalDocLib) {
        // A source bill counts as available when a row with billdataid exists in the source form
        // and passes the directory's saved filter. Without a saved filter, or when the saved
        // filter yields none, the bill must have the checked status in its status field.
        String formId = docItem.getDynamicObject("sourcebill").getPkValue().toString();
        Object billDataId = docItem.get("billdataid");
        String filterData = originalDocLib.getString("filterdata");
        MainEntityType dt = EntityMetadataCache.getDataEntityType(docItem.getDynamicObject("sourcebill").getString("number"));
        QFilter billEffectiveFilter;
        // get filter data
        if (StringUtils.isNotEmpty(filterData)) {
            // filterdata holds a JSON FilterCondition, built here against the source bill's entity
            // type.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);
            filterBuilder.buildFilter();
            billEffectiveFilter = filterBuilder.getQFilter();
        } else {
            // if filter data is empty, use default filter
            String billStatusField = getBillStatusField(dt, originalDocLib);
            billEffectiveFilter = new QFilter(billStatusField, "=", StatusEnum.CHECKED.getValue());
        }
        // if the built filter is null, use default filter
        if (billEffectiveFilter == null) {
            String billStatusField = getBillStatusField(dt, originalDocLib);
            billEffectiveFilter = new QFilter(billStatusField, "=", StatusEnum.CHECKED.getValue());
        }
        QFilter idFilter = new QFilter("id", "=", billDataId);
        return QueryServiceHelper.exists(formId, new QFilter[]{idFilter, billEffectiveFilter});
    }

    private String getBillStatusField(MainEntityType dt, DynamicObject originalDocDir) {
        // The status field is chosen in this order: the directory's billstatusfield, then the bill
        // entity's own status field, then the first of "status" and "billstatus" that the entity
        // has. The result is null if none of these exists.
        String billStatusField = originalDocDir.getString("billstatusfield");
        if (StringUtils.isEmpty(billStatusField) && dt instanceof BillEntityType) {
            billStatusField = ((BillEntityType) dt).getBillStatus();
        }
        if (StringUtils.isEmpty(billStatusField)) {
            List<String> statusFields = new ArrayList<>();
            statusFields.add("status");
            statusFields.add("billstatus");
            billStatusField = statusFields.stream().filter(it -> dt.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()).contains(it)).findFirst().orElse(null);
        }
        return billStatusField;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // skip until the tab pages have been built
        String alreadyInitTab = this.getPageCache().get("alreadyinittab");
        // Tab switches that arrive before the tabs are built are ignored.
        if (!"true".equals(alreadyInitTab)) {
            return;
        }
        Tab tab = this.getView().getControl(CONTROL_TAB_AP);
        String currentTab = tab.getCurrentTab();
        // The full page id, suffix included, is kept for activeTab in afterBindData. Only the pk
        // part is cached as the current tab.
        this.getView().getPageCache().put("needActiveTab", currentTab);
        currentTab = currentTab.split("#")[0];
        this.putCurrentTabIdInCache(currentTab);
        // The same button split as in afterBindData: collect buttons on the original tab, add and
        // delete on custom tabs.
        this.getView().setVisible(StringUtils.equals(currentTab, this.getOriginalDocLibPk()), BTN_COLLECT, BTN_COLLECTRECORD, BTN_CLEARCOLLECTRECORD);
        this.getView().setVisible(!StringUtils.equals(currentTab, this.getOriginalDocLibPk()), BTN_ADD, "tbldelete");
        // Focus returns to the root, then the tree and the list are reloaded for the newly chosen
        // tab.
        this.getTreeListView().focusRootNode();
        this.getTreeListView().refresh();
        BillList billListAp = this.getControl("billlistap");
        billListAp.refresh();
    }

    private String getOriginalDocLibPk() {
        // The pk is also written to the distributed cache. Once it is in the page cache, this page
        // does not write the distributed entry again.
        String originalDocLibPk = this.getPageCache().get(PAGE_CACHE_ORIGINAL_DOC_LIB_PK);
        if (StringUtils.isEmpty(originalDocLibPk)) {
            DynamicObject originalDocLib = this.getOriginalDocLib();
            originalDocLibPk = originalDocLib.getPkValue().toString();
            this.getPageCache().put(PAGE_CACHE_ORIGINAL_DOC_LIB_PK, originalDocLibPk);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            cache.put(REDIS_CACHE_ORIGINAL_DOC_LIB_PK, originalDocLibPk);
        }
        return originalDocLibPk;
    }
    private DynamicObject getOriginalDocLib() {
        // The doc lib numbered "originaldoclib" is loaded once per page and kept serialized in the
        // page cache. Later calls deserialize that copy.
        String originalDocLibString = this.getPageCache().get(PAGE_CACHE_ORIGINAL_DOC_LIB);
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("pmdc_doclibname");
        DynamicObject originalDocLib;
        if (StringUtils.isEmpty(originalDocLibString)) {
            originalDocLib = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{new QFilter("number", "=", ORIGINAL_DOC_LIB_NUMBER)});
            this.getPageCache().put(PAGE_CACHE_ORIGINAL_DOC_LIB, DynamicObjectSerializeUtil.serialize(new DynamicObject[]{originalDocLib}, dt));
        } else {
            originalDocLib = (DynamicObject) DynamicObjectSerializeUtil.deserialize(originalDocLibString, dt)[0];
        }
        return originalDocLib;
    }

}
