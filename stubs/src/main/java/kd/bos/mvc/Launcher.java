// Stand-in for the platform (kd.bos): the launcher, which plays the platform's part of opening a
// form, and the view of the open form. show() reads the form's metadata (metadata/<formId>.json,
// section "edit" or, for a ListShowParameter, "list"), passes the custom params through a JSON round
// trip, creates the model, the controls and each registered plug-in, and fires the events in the
// platform's order. The view records what it shows (notifications, confirms, child forms, downloads,
// visibility, title) and offers the host the user's actions (operations, F7 pickers, answers to
// confirms, tree and list clicks, closing).
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class Launcher implements IListView, ITreeListView {
    /** The id of a tree list's root node. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private final FormShowParameter parameter;
    private final Launcher parent;
    private final String pageId;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, int[]> gridSelections = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<Launcher> children = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visibility = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private JSONObject spec;
    private String entityId;
    private String formType;
    private Model model;
    private TreeListModel treeModel;
    private ListDataProvider listDataProvider = new ListDataProvider();
    private DynamicObjectCollection listRows;
    private List<IListColumn> listColumns;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;
    private boolean opened;
    private boolean closed;
    private Object returnData;
    private String title;
    private OperationStatus status;
    private String f7Field;
    private int f7Row;

    private Launcher(FormShowParameter parameter, Launcher parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString().replace("-", "");
        this.status = parameter.getStatus();
    }

    /** Opens a form as the platform does, and returns its view (opened, or refused in preOpenForm). */
    public static Launcher show(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static Launcher open(FormShowParameter parameter, Launcher parent) {
        String json = JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect);
        parameter.setCustomParams(new LinkedHashMap<>(JSON.parseObject(json)));
        Launcher view = new Launcher(parameter, parent);
        if (parent != null) {
            parent.children.add(view);
        }
        view.start();
        return view;
    }

    private void start() {
        boolean isList = parameter instanceof ListShowParameter;
        JSONObject meta = EntityMetadataCache.readMeta(parameter.getFormId());
        spec = meta.getJSONObject(isList ? "list" : "edit");
        if (spec == null) {
            throw new IllegalArgumentException("no " + (isList ? "list" : "edit") + " form " + parameter.getFormId());
        }
        entityId = spec.getString("entity") != null ? spec.getString("entity") : parameter.getFormId();
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("app"));
        }
        formType = spec.getString("type");
        // the form's own model, else a form without a table is its metadata's fields, else the entity
        boolean ownModel = spec.containsKey("fields") || spec.containsKey("entries");
        DynamicObjectType modelType = ownModel || meta.getString("table") == null
                ? EntityMetadataCache.buildType(new MainEntityType(parameter.getFormId(), null), ownModel ? spec : meta, null)
                : EntityMetadataCache.getDataEntityType(entityId);
        model = new Model(this, modelType);
        createControls(modelType);
        for (Object className : spec.getJSONArray("plugins") == null ? new JSONArray() : spec.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelMessage = preOpen.getCancelMessage();
            cancelFormShowParameter = preOpen.getCancelFormShowParameter();
            return;
        }
        opened = true;
        createDataAndBind();
    }

    private void createDataAndBind() {
        treeModel = "treelist".equals(formType) ? new TreeListModel() : null;
        createData();
        bind();
    }

    /**
     * Fires the events that follow preOpenForm (new data, binding, the tree and the list) on a view whose opening
     * preOpenForm refused. The document-library list's licence check (LicenseServiceHelper) always refuses: this is
     * how the platform's later events are tried behind that check. The host (a test) calls it explicitly on the
     * refused view; the check has run and refused, and the view stays not opened (isOpened() is false).
     */
    public Launcher fireEventsAfterPreOpenForm() {
        if (isActive()) {
            throw new IllegalStateException("only once, on a view refused in preOpenForm");
        }
        createDataAndBind();
        return this;
    }

    /** Whether the user's actions reach the plug-ins: not on a view refused in preOpenForm, until fireEventsAfterPreOpenForm. */
    public boolean isActive() {
        return opened || model.data != null;
    }

    private void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && status != OperationStatus.ADDNEW) {
            model.data = ORM.create().loadReference(entityId, pk);
            return;
        }
        model.data = new DynamicObject(model.type);
        plugins.forEach(p -> p.createNewData(new BizDataEventArgs(this)));
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
    }

    private void bind() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        if (treeModel != null) {
            buildTree();
        }
        if (formTypeIsList()) {
            List<IListColumn> columns = new ArrayList<>();
            for (DynamicProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
                columns.add(p::getName);
            }
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
            plugins.forEach(p -> p.beforeCreateListColumns(columnsArgs));
            listColumns = columns;
            BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
            plugins.forEach(p -> p.beforeCreateListDataProvider(providerArgs));
            if (providerArgs.getListDataProvider() != null) {
                listDataProvider = providerArgs.getListDataProvider();
            }
            plugins.forEach(p -> p.filterContainerInit(new FilterContainerInitArgs(this)));
            reloadList();
        }
        for (Control control : allControls()) {
            control.bindData();
        }
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    private boolean formTypeIsList() {
        return "list".equals(formType) || "treelist".equals(formType);
    }

    private List<Control> allControls() {
        List<Control> all = new ArrayList<>(controls.values());
        for (Control control : controls.values()) {
            if (control instanceof Container) {
                for (Control item : ((Container) control).getItems()) {
                    if (!all.contains(item)) {
                        all.add(item);
                    }
                }
            }
        }
        return all;
    }

    private void createControls(DynamicObjectType modelType) {
        for (DynamicProperty p : modelType.getProperties()) {
            String kind = p.getKind();
            addControl(p.getName(), "ref".equals(kind) || "mulref".equals(kind) ? new BasedataEdit()
                    : "entry".equals(kind) ? new EntryGrid() : new TextEdit());
            if ("entry".equals(kind)) {
                for (DynamicProperty column : p.getEntryType().getProperties()) {
                    String columnKind = column.getKind();
                    addControl(column.getName(), "ref".equals(columnKind) || "mulref".equals(columnKind) ? new BasedataEdit() : new TextEdit());
                }
            }
        }
        JSONObject declared = spec.getJSONObject("controls");
        for (String key : declared == null ? new ArrayList<String>() : declared.keySet()) {
            addControl(key, newControl(declared.getString(key)));
        }
        if ("treelist".equals(formType) && !controls.containsKey("treeview")) {
            addControl("treeview", new TreeView());
        }
        if (formTypeIsList() && !controls.containsKey("billlistap")) {
            addControl("billlistap", new BillList());
        }
        JSONObject filterFields = spec.getJSONObject("filterFields");
        for (String key : filterFields == null ? new ArrayList<String>() : filterFields.keySet()) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFilterField(new FilterField(filterFields.getString(key)));
            addControl(key, column);
        }
        JSONObject items = spec.getJSONObject("items");
        for (String key : items == null ? new ArrayList<String>() : items.keySet()) {
            for (Object item : items.getJSONArray(key)) {
                ((Container) controls.get(key)).getItems().add(controls.get((String) item));
            }
        }
        if (controls.get("outtreeentryentity") instanceof TreeEntryGrid) {
            ((TreeEntryGrid) controls.get("outtreeentryentity")).setEntryKey("outtreeentryentity");
        }
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Container":
                return new Container();
            case "Tab":
                return new Tab();
            case "EntryGrid":
                return new EntryGrid();
            case "TreeEntryGrid":
                return new TreeEntryGrid();
            case "TreeView":
                return new TreeView();
            case "Search":
                return new Search();
            case "FilterGrid":
                return new FilterGrid();
            case "FilterContainer":
                return new FilterContainer();
            case "FilterGridView":
                return new FilterGridView();
            case "CommonFilterColumn":
                return new CommonFilterColumn();
            case "BasedataEdit":
                return new BasedataEdit();
            case "TextEdit":
                return new TextEdit();
            case "BillList":
                return new BillList();
            default:
                return new Control();
        }
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        control.setModel(model);
        controls.put(key, control);
    }

    // ---------------------------------------------------------------- the tree of a tree list

    private void buildTree() {
        TreeNode root = new TreeNode("", ROOT_ID, "");
        root.setChildren(new ArrayList<>());
        String treeEntity = spec.getString("treeEntity") != null ? spec.getString("treeEntity") : entityId;
        Object order = treeModel.getQueryParas().get("order");
        // a tree of the list's own entity holds only the rows the list's fixed filters let through
        List<QFilter> treeFilters = treeEntity.equals(entityId) ? fixedFilters() : new ArrayList<>();
        DynamicObject[] records = ORM.create().load(treeEntity, treeFilters.toArray(new QFilter[0]), order == null ? "number" : order.toString());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            TreeNode node = new TreeNode("", String.valueOf(record.getPkValue()),
                    record.getDynamicObjectType().getProperty("name") == null ? "" : record.getString("name"));
            node.setData(record);
            if (record.getDynamicObjectType().getProperty("longnumber") != null) {
                node.setLongNumber(record.getString("longnumber"));
            }
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            DynamicObject record = (DynamicObject) node.getData();
            String parentId = record.getDynamicObjectType().getProperty("parent") == null ? null : record.getString("parent");
            TreeNode parentNode = parentId == null ? null : nodes.get(parentId);
            if (parentNode == null) {
                parentNode = root;
            }
            if (parentNode.getChildren() == null) {
                parentNode.setChildren(new ArrayList<>());
            }
            node.setParentid(parentNode.getId());
            parentNode.getChildren().add(node);
        }
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(ROOT_ID);
        plugins.forEach(p -> p.buildTreeListFilter(new BuildTreeListFilterEvent(this, ROOT_ID)));
        plugins.forEach(p -> p.refreshNode(new RefreshNodeEvent(getTreeView(), ROOT_ID)));
    }

    /** A click on a tree node: it becomes current, the plug-ins are told and the list is refiltered. */
    public void clickTreeNode(TreeView treeView, String parentId, String nodeId) {
        if (!isActive()) {
            return;
        }
        treeModel.setCurrentNodeId(nodeId);
        plugins.forEach(p -> p.treeNodeClick(new TreeNodeEvent(treeView, parentId, nodeId)));
        reloadList();
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return (TreeView) controls.get("treeview");
    }

    @Override
    public void focusRootNode() {
        treeModel.setCurrentNodeId(ROOT_ID);
        getTreeView().focusNode(treeModel.getRoot());
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        if (ROOT_ID.equals(nodeId)) {
            // the root's nodes are read again: the tree is rebuilt, the current node kept
            Object current = treeModel.getCurrentNodeId();
            refreshTreeView();
            treeModel.setCurrentNodeId(current);
            return;
        }
        plugins.forEach(p -> p.refreshNode(new RefreshNodeEvent(getTreeView(), nodeId)));
    }

    @Override
    public void refreshTreeView() {
        buildTree();
    }

    // ---------------------------------------------------------------- list data

    /** A tree list's refresh: the tree is rebuilt (buildTreeListFilter, refreshNode), then the list reloaded. */
    @Override
    public void refresh() {
        if (treeModel != null) {
            refreshTreeView();
        }
        reloadList();
    }

    /**
     * Sets the list's filters (its fixed filters, the focused tree node, the list parameter's filters), fires
     * setFilter and reloads.
     */
    public void reloadList() {
        if (!formTypeIsList()) {
            return;
        }
        List<QFilter> filters = fixedFilters();
        Object nodeId = treeModel == null ? null : treeModel.getCurrentNodeId();
        if (nodeId != null && !ROOT_ID.equals(nodeId.toString())) {
            filters.add(new QFilter(spec.getString("treeField"), "=", nodeId));
        }
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, filters, new ArrayList<>());
        plugins.forEach(p -> p.setFilter(event));
        String orderBy = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getListFilterParameter().getOrderBy() : null;
        DynamicObject[] found = ORM.create().load(entityId, event.getQFilters().toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        rows.addAll(Arrays.asList(found));
        listDataProvider.setRows(rows);
        listRows = listDataProvider.getData(0, Integer.MAX_VALUE);
    }

    /** The list's fixed filters, from its metadata ("filters": [[property, compare, value], ...]). */
    private List<QFilter> fixedFilters() {
        List<QFilter> filters = new ArrayList<>();
        JSONArray preFilters = spec.getJSONArray("filters");
        for (int i = 0; preFilters != null && i < preFilters.size(); i++) {
            JSONArray f = preFilters.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
        return filters;
    }

    /** The columns the list shows (after beforeCreateListColumns). */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Opens the picker of a common-filter column (a base-data field of the list's entity), as its F7 button does. */
    public Launcher showFilterF7(String columnKey) {
        if (!isActive()) {
            return null;
        }
        String field = ((CommonFilterColumn) controls.get(columnKey)).getFilterField().getSrcFieldKey();
        String refEntity = EntityMetadataCache.getDataEntityType(entityId).getProperty(field).getRefEntity();
        ListShowParameter picker = ShowFormHelper.createShowListForm(refEntity, true, 3, true);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(controls.get(columnKey), refEntity, picker.getListFilterParameter().getQFilters());
        plugins.forEach(p -> p.filterContainerBeforeF7Select(event));
        return open(picker, this);
    }

    /** The rows the list shows now. */
    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects list rows by pk, as a user ticks them. */
    public void selectListRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            int index = rowIndexOf(pk);
            DynamicObject row = index < 0 ? null : listRows.get(index);
            String number = row != null && row.getDynamicObjectType().getProperty("number") != null ? row.getString("number") : null;
            selectedRows.add(new ListSelectedRow(pk, number));
        }
    }

    /** The index of the list row with the pk, or -1. */
    private int rowIndexOf(Object pk) {
        for (int i = 0; listRows != null && i < listRows.size(); i++) {
            if (String.valueOf(listRows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /** A click on a list row: it is selected and the plug-ins are told (a null pk: a click that leaves no row selected). */
    public void clickListRow(Object pk) {
        if (!isActive()) {
            return;
        }
        selectListRows(pk == null ? new Object[0] : new Object[]{pk});
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows, selectedRows.isEmpty() ? null : selectedRows.get(0));
        plugins.forEach(p -> p.listRowClick(event));
    }

    /** A click on a hyperlink of a list row: the row is selected and the plug-ins are told; the launcher opens nothing. */
    public void clickListHyperLink(String fieldName, Object pk) {
        if (!isActive()) {
            return;
        }
        selectListRows(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new HyperLinkClickEvent(controls.get("billlistap"), fieldName, Math.max(0, rowIndexOf(pk))));
        plugins.forEach(p -> p.billListHyperLinkClick(args));
    }

    public int[] getGridSelection(String key) {
        return gridSelections.getOrDefault(key, new int[0]);
    }

    public void setGridSelection(String key, int[] rows) {
        gridSelections.put(key, rows);
    }

    // ---------------------------------------------------------------- operations

    @Override
    public void invokeOperation(String operateKey) {
        if (!isActive()) {
            return;
        }
        JSONObject operations = spec.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("no operation " + operateKey + " on " + parameter.getFormId());
        }
        FormOperate operate = new FormOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, formTypeIsList() ? selectedRows : new ListSelectedRowCollection());
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        doPlatformPart(type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
        plugins.forEach(p -> p.afterDoOperation(after));
    }

    private void doPlatformPart(String type) {
        String statusField = model.type instanceof BillEntityType ? ((BillEntityType) model.type).getBillStatus() : null;
        switch (type) {
            case "new":
                if (formTypeIsList()) {
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId(entityId);
                    bill.setStatus(OperationStatus.ADDNEW);
                    bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showForm(bill);
                } else {
                    status = OperationStatus.ADDNEW;
                    createData();
                    bind();
                }
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                if (statusField != null) {
                    model.data.set(statusField, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                }
                // fall through: each of them saves
            case "save":
                DynamicProperty parentField = model.type.getProperty("parent");
                if (parentField != null && entityId.equals(parentField.getRefEntity())) {
                    saveTreeRecord();
                } else {
                    ORM.create().save(model.data);
                }
                status = OperationStatus.EDIT;
                break;
            case "delete":
                if (formTypeIsList()) {
                    ORM.create().delete(entityId, selectedRows.getPrimaryKeyValues());
                    reloadList();
                } else {
                    ORM.create().delete(entityId, new Object[]{model.data.getPkValue()});
                }
                break;
            case "refresh":
                // a list's refresh binds it again: beforeBindData, the tree, the list, afterBindData
                if (formTypeIsList()) {
                    bind();
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    /** The save of a tree's record (its parent is of its own entity): its level, and whether its old and new parents are leaves. */
    private void saveTreeRecord() {
        ORM orm = ORM.create();
        DynamicObject stored = orm.loadReference(entityId, model.data.getPkValue());
        DynamicObject parent = orm.loadReference(entityId, model.data.get("parent_id"));
        model.data.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        orm.save(model.data);
        if (parent != null) {
            parent.set("isleaf", false);
            orm.save(parent);
        }
        DynamicObject oldParent = stored == null ? null : stored.getDynamicObject("parent");
        if (oldParent != null && !orm.exists(entityId, new QFilter[]{new QFilter("parent", "=", oldParent.getPkValue())})) {
            oldParent.set("isleaf", true);
            orm.save(oldParent);
        }
    }

    /** Closes the form: beforeClosed, then the opener's closedCallBack with what was returned. */
    public void close() {
        if (!isActive()) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel() || closed) {
            return;
        }
        closed = true;
        if (parent == null) {
            return;
        }
        if (parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            parent.plugins.forEach(p -> p.closedCallBack(closedEvent));
        } else if (f7Field != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.model.setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), f7Row);
        }
    }

    /** Picks rows in a list opened as a picker and returns them, as its OK button does. */
    public void pick(Object... pks) {
        if (!isActive()) {
            return;
        }
        selectListRows(pks);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedRows);
        returnDataToParent(picked);
        close();
    }

    /** Opens the picker of a base-data field (of the header, or of an entry row). */
    public Launcher showF7(String fieldKey, int row, String sourceMethod) {
        if (!isActive()) {
            return null;
        }
        DynamicProperty property = model.findProperty(fieldKey);
        BasedataEdit edit = (BasedataEdit) controls.get(fieldKey);
        ListShowParameter picker = ShowFormHelper.createShowListForm(property.getRefEntity(), false, 3, true);
        String entry = model.entryOf(fieldKey);
        model.currentRows.put(entry, row);
        if (entry != null && Arrays.stream(getGridSelection(entry)).noneMatch(selected -> selected == row)) {
            setGridSelection(entry, new int[]{row});
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, picker, sourceMethod);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        Launcher child = open(picker, this);
        child.f7Field = fieldKey;
        child.f7Row = row;
        return child;
    }

    /** Answers the last confirm shown. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.get(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[3];
        if (listener != null) {
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
            plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        plugins.forEach(p -> p.onGetControl(args));
        return (T) (args.getControl() != null ? args.getControl() : controls.get(key));
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[]{"tip", message});
    }

    /**
     * The duration is ignored in this stub: the tip is recorded like any other. The platform shows
     * the tip for that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[]{"success", message});
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[]{"error", message});
    }

    @Override
    public void showMessage(String message) {
        notifications.add(new String[]{"message", message});
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, detail, options, listener});
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control != null) {
            control.bindData();
        }
    }

    /**
     * The row is ignored in this stub: the whole control is bound again through updateView(key).
     * The platform refreshes only that row of the entry.
     */
    @Override
    public void updateView(String key, int row) {
        updateView(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Launcher child = open(parameter, this);
        Control target = parameter.getOpenStyle().getTargetKey() == null ? null : controls.get(parameter.getOpenStyle().getTargetKey());
        if (target instanceof Tab) {
            ((Tab) target).addPage(child.getPageId());
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    /**
     * This stub only records the address in getDownloads(). The platform has the client download
     * the file.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        this.title = title.getLocaleValue();
    }

    /**
     * The body is empty in this stub, so the keys are not registered. The platform registers them
     * as custom controls of the form.
     */
    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    // ---------------------------------------------------------------- what the view shows

    /** Whether the form opened; a form refused in preOpenForm keeps its message. */
    public boolean isOpened() {
        return opened;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    /** The notifications shown, in order: {kind (tip, success, error, message), text}. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    /** The confirms shown, in order: {message, detail, options, listener}. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    /** The forms opened from this one, in order. */
    public List<Launcher> getChildren() {
        return children;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** Whether a control is visible: true unless setVisible hid it. */
    public boolean isVisible(String key) {
        return visibility.getOrDefault(key, true);
    }

    public String getTitle() {
        return title;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---------------------------------------------------------------- the data model

    /** The data model: the form's record and its entries; setValue fires propertyChanged. */
    public static class Model implements IDataModel {
        private final Launcher view;
        private final DynamicObjectType type;
        private final Map<String, Integer> currentRows = new HashMap<>();
        private DynamicObject data;
        private boolean dataChanged;

        private Model(Launcher view, DynamicObjectType type) {
            this.view = view;
            this.type = type;
        }

        private String entryOf(String key) {
            if (type.getProperty(key) != null) {
                return null;
            }
            for (DynamicProperty entry : type.getEntryProperties()) {
                if (entry.getEntryType().getProperty(key) != null || entry.getEntryType().getProperty(key.replaceAll("(?i)_id$", "")) != null) {
                    return entry.getName();
                }
            }
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }

        private DynamicProperty findProperty(String key) {
            String entry = entryOf(key);
            return entry == null ? type.getProperty(key) : type.getProperty(entry).getEntryType().getProperty(key);
        }

        private DynamicObject target(String key, int row) {
            String entry = entryOf(key);
            return entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
        }

        @Override
        public Object getValue(String key) {
            String entry = entryOf(key);
            return target(key, entry == null ? 0 : getEntryCurrentRowIndex(entry)).get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            String entry = entryOf(key);
            setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
        }

        @Override
        public void setValue(String key, Object value, int row) {
            DynamicObject target = target(key, row);
            DynamicProperty property = findProperty(key);
            Object oldValue = target.get(key);
            Object oldRaw = raw(oldValue);
            target.set(key, value);
            Object newRaw = raw(target.get(key));
            target.getDataEntityState().setBizChanged(property.getOrdinal(), true);
            dataChanged = true;
            if (oldRaw == null ? newRaw != null : !oldRaw.equals(newRaw)) {
                ChangeData change = new ChangeData(row, changeValue(property, oldValue), changeValue(property, target.get(key)));
                PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
                view.plugins.forEach(p -> p.propertyChanged(args));
            }
        }

        /** A value as compared for a change: a record by its pk, a multilingual text by a copy of its map. */
        private static Object raw(Object value) {
            if (value instanceof DynamicObject) {
                return String.valueOf(((DynamicObject) value).getPkValue());
            }
            return value instanceof LocaleString ? new LinkedHashMap<>((LocaleString) value) : value;
        }

        /** A multilingual value changes as its per-locale rows. */
        @SuppressWarnings("unchecked")
        private static Object changeValue(DynamicProperty property, Object value) {
            return "locale".equals(property.getKind()) ? new LocaleDynamicObjectCollection(property.getName(), (Map<String, String>) value) : value;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }

        @Override
        public void updateEntryCache(DynamicObjectCollection rows) {
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        /**
         * The flag is ignored in this stub: the same record is returned whether or not entries are
         * asked for. In the platform, the flag decides whether entry rows are included.
         */
        @Override
        public DynamicObject getDataEntity(boolean includeEntries) {
            return data;
        }

        @Override
        public int getEntryCurrentRowIndex(String entryKey) {
            return currentRows.getOrDefault(entryKey, 0);
        }

        /** Focuses a row of an entry, as a click on it does. */
        public void setEntryCurrentRowIndex(String entryKey, int row) {
            currentRows.put(entryKey, row);
        }

        @Override
        public DynamicObject getEntryRowEntity(String entryKey, int row) {
            return data.getDynamicObjectCollection(entryKey).get(row);
        }

        @Override
        public void setDataChanged(boolean changed) {
            dataChanged = changed;
        }

        public boolean isDataChanged() {
            return dataChanged;
        }
    }
}
