/*
 * Drives a tree list of document directories: the left tree lists the document libraries the user
 * may see, and a replacement tree entry grid lists directory records that the plugin opens,
 * creates, enables, disables, deletes and imports from templates. State passes through the page
 * cache: a rebuild flag set by createNewData and refresh is consumed in afterBindData, and the
 * rebuild stores library ids that setFilter turns into a filter. Disabling or deleting directories
 * that have children waits for a confirmation dialog, which confirmCallBack handles. In a
 * multi-select picker, cell clicks compare the selection with a cached baseline to add or drop
 * related rows.
 */
package kd.pmgt.pmdc.formplugin.directory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.business.directory.DirectoryService;
import kd.pmgt.pmdc.business.directory.DocDirectoryTreeEntryGrid;

/**
 * Hyperlink and cell-click callbacks are attached to the replacement grid in onGetControl, and the
 * search-enter callback to the tree search box in registerListener. The instance fields hold no
 * selection state: selections, filters and search positions all live in the page cache.
 */
public class DocDirectoryListPlugin extends AbstractTreeListPlugin implements HyperLinkClickListener, SelectRowsEventListener,RowClickEventListener ,TreeNodeClickListener,CellClickListener,SearchEnterListener {

    /**
     * 树形分录标识
     */
    public static final String KEY_TREEENTRYGRID = "outtreeentryentity";
    /**
     * 树形分录在容器中的位置
     */
    private int indexNo = 0;
    /**
     * Serves both as the bill form opened for a single directory and as the entity name used to
     * load, delete, save and check references of directory records.
     */
    public static final String FORM_ID = "pmdc_docdirectory";

    /**
     * 字段
     */
    public static final String FIELD_LIBNO = "number";
    /**
     * Field list passed to every directory load in this plugin. The enable, disable and delete
     * checks read enable, isleaf, parent and number from the loaded objects, so a field dropped
     * from this list would be missing from them.
     */
    public static final String SELECTED_FIELDS = "id,number,name,isleaf,enable,parent,level";

    /**
     * The checks in this plugin store and compare enable as the strings "1" (enabled) and "0"
     * (disabled).
     */
    public static final String FIELD_ENABLE = "enable";

    public static final String FIELD_NUMBER = "number";

    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_ID = "id";
    /**
     * isleaf decides whether disable and delete need the cascade confirmation. It is kept current
     * here in two places: deleteDirectory sets it to true on a parent whose last child was
     * removed, and the import under a selected row sets it to false on that row.
     */
    public static final String FIELD_ISLEAF = "isleaf";

    /**
     * 目录服务
     */
    private DirectoryService directoryService = new DirectoryService();

    /**
     * 页面缓存标识
     */
    private static final String DOCLIBNAME_LIST_CACHE_KEY = "DOCLIBNAME_LIST_CACHE_KEY";
    /**
     * Holds a JSON list of authorized library ids. It is written only when rebuildDocLibNameTree
     * builds the child nodes from the directory service, and setFilter reads it to add a
     * doclibname "in" filter. When the tree cache key above already has a value, the nodes come
     * from that cache and this list is not refreshed.
     */
    private static final String DOCLIBNAME_LIST_DATA_CACHE_KEY = "DOCLIBNAME_LIST_DATA_CACHE_KEY";
    /**
     * Stored as the string "true" or "false". createNewData and the refresh operation set it to
     * true, afterBindData rebuilds the tree only when it parses as true, and rebuildDocLibNameTree
     * sets it back to false. A missing value parses as false.
     */
    private static final String NEED_TO_REBUILD_TREE = "NEED_TO_REBUILD_TREE";
    /**
     * 树视图的key值
     */
    private static final String TREE_VIEW = "treeview";

    /**
     * Used when this list is opened as a picker: the selected grid rows are returned to the parent
     * form and the list closes itself.
     */
    private static final String RETURN_DATA = "doreturndata";

    /**
     * Handled in beforeDoOperation by flagging a tree rebuild and moving the current node back to
     * the root.
     */
    private static final String OPERATE_REFRESH = "refresh";
    /**
     * 新增目录
     */
    private static final String OPERATE_DONEW = "donew";
    /**
     * 启用目录
     */
    private static final String OPERATE_ENABLE = "doenable";
    /**
     * 禁用目录
     */
    private static final String OPERATE_DISABLE = "domydisable";
    /**
     * 删除目录
     */
    private static final String OPERATE_DELETE = "dodelete";
    /**
     * 选择模板
     */
    private static final String OPERATE_IMPORT = "doimport";

    /**
     * 回调标识
     */
    private static final String CALLBACKKEY_DELETE = "projectkind_delete";
    /**
     * Close-callback ids for the forms this list opens. The add-new and edit callbacks only
     * refresh the grid; the import callback receives the chosen templates. The disable and delete
     * ids serve the confirmation dialogs and are handled in confirmCallBack.
     */
    private static final String CALLBACKKEY_IMPORT = "import";
    private static final String CALLBACKKEY_ADDNEW = "doclibtpl_addnew";
    private static final String CALLBACKKEY_EDIT = "doclibtpl_edit";
    private static final String CALLBACKKEY_DISABLE = "projectkind_disable";

    /**
     * Prefix of the page-cache key that stores a grid's last known selection; getCacheKey appends
     * the grid key, giving for example "selectrows_tplplugin_outtreeentryentity".
     */
    private static final String selectrows = "selectrows_tplplugin";
    /**
     * Page-cache key of a JSON map from grid key to row indices that must stay selected;
     * getTreeFixedSeletedRowMap parses it and returns an empty map when nothing is stored.
     */
    private static final String fixedSeletedRowMapKey = "fixedseletedrowmap";

    /**
     * 上次树搜索内容的缓存key
     */
    public static final String OLD_TREE_SEARCH_TEXT_KEY = "old_tree_search_text_key";
    /**
     * 搜索结果集的缓存key
     */
    private static final String SEARCH_RESULT_KEY = "search_result_key";
    /**
     * 搜索结果列表当前位置
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";

    /**
     * Registering the grid key as a custom control is what makes the platform ask onGetControl for
     * it, where the replacement grid is supplied. The registration is done before the base
     * initialization runs.
     */
    @Override
    public void initialize() {
        // 添加树形分录实体
        this.getView().addCustomControls(new String[]{KEY_TREEENTRYGRID});
        super.initialize();
    }

    /**
     * 树形分录标识集合
     *
     * @return <br>
     */
    public String[] getTreeEntryKeyArray() {
        // afterBindData loops over this array to cache each grid's selection; it holds the single
        // grid key used throughout the plugin.
        return new String[]{KEY_TREEENTRYGRID};
    }

    @Override
    public void registerListener(EventObject e) {
        // The search box is looked up by key and may be absent from the layout, so the enter
        // listener is added only when it exists; search handles only this box.
        super.registerListener(e);
        // 树形表搜索监听
        Search search = this.getView().getControl("treesearchap");
        if (search != null) {
            search.addEnterListener( this );
        }
    }

    /**
     * 替换树形分录控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only the tree entry grid key is replaced; for any other key the argument is left
        // untouched and the default control is used. The replacement gets this plugin as its
        // hyperlink and cell-click listener, which is how hyperLinkClick and cellClick receive
        // events.
        if (StringUtils.equalsIgnoreCase(KEY_TREEENTRYGRID, e.getKey())) {
            TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
            if (treeEntryGrid != null) {
                treeEntryGrid.addHyperClickListener(this);
                treeEntryGrid.addCellClickListener(this);
                e.setControl(treeEntryGrid);
            }
        }
    }

    /**
     * 创建树形分录
     *
     * @return
     */
    private TreeEntryGrid newTreeEntryGrid() {
        // Builds a DocDirectoryTreeEntryGrid that takes over the items, key, entry key, data model
        // and view of the grid currently found at indexNo in the "treeflex" container. When that
        // container is missing, the new grid is returned bare, with none of these values set. Both
        // onGetControl and enableTreeEntryGridSplitPage call this, so each call yields a fresh
        // instance.
        DocDirectoryTreeEntryGrid newTreeEntryGrid = new DocDirectoryTreeEntryGrid();
        Container container = this.getView().getControl("treeflex");
        if (container != null) {
            // Assumes the slot holds a TreeEntryGrid; another control type there would fail this
            // cast with a ClassCastException.
            TreeEntryGrid oldTreeEntryGrid = (TreeEntryGrid) container.getItems().get(indexNo);
            newTreeEntryGrid.getItems().addAll(oldTreeEntryGrid.getItems());
            newTreeEntryGrid.setKey(oldTreeEntryGrid.getKey());
            newTreeEntryGrid.setEntryKey(oldTreeEntryGrid.getEntryKey());
            // 沿用原分录的数据模型，并清除数据变更标记
            IDataModel model = oldTreeEntryGrid.getModel();
            model.setDataChanged(false);
            newTreeEntryGrid.setModel(model);
            newTreeEntryGrid.setView(oldTreeEntryGrid.getView());
        }
        return newTreeEntryGrid;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only a click on the number field opens anything. The record of the clicked row is shown
        // as a modal bill form, and closing it raises the edit callback, which refreshes the grid
        // in closedCallBack.
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection gridRows = getModel().getEntryEntity(KEY_TREEENTRYGRID);
        int rowIndex = hyperLinkClickEvent.getRowIndex();

        if (FIELD_LIBNO.equals(fieldName)) {
            // 打开当前行 单据信息
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(gridRows.get(rowIndex).getPkValue());
            showParameter.setFormId(FORM_ID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            //查看详情不可以修改信息
            Object viewStatus = formShowParameter.getCustomParam("viewStatus");
            // Any non-null viewStatus parameter, whatever its value, opens the record read-only;
            // without it the record opens editable.
            if(viewStatus != null){
                showParameter.setStatus(OperationStatus.VIEW);
            } else {
                showParameter.setStatus(OperationStatus.EDIT);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this,CALLBACKKEY_EDIT));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The replacement grid is put into the container before the base class binds data, so
        // binding runs against the replacement rather than the grid it replaced.
        this.enableTreeEntryGridSplitPage();
        super.beforeBindData(e);
    }

    /**
     * 启用分页
     */
    private void enableTreeEntryGridSplitPage() {
        Container container = this.getView().getControl("treeflex");
        TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
        if (container != null && treeEntryGrid != null) {
            // set overwrites the slot, so the container keeps one grid at indexNo instead of
            // gaining a second one; if the container is missing, nothing is replaced.
            container.getItems().set(indexNo, treeEntryGrid);
            treeEntryGrid.setCollapse(false);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Writes the merged filters into the page cache as serialized strings under "<pageId>-0",
        // "<pageId>-1" and so on, with their count under "<pageId>-filterCnt". Example: merged
        // filters [null, parent = 123, name like x] plus a cached library list give key 0 =
        // doclibname = 123, key 1 = name like x, key 2 = doclibname in the libraries, and
        // filterCnt = "3".
        IPageCache pageCache = getPageCache();
        String preCacheKey = this.getView().getPageId() + "-";
        // The old count is removed first, so during the rewrite no count is present, and keys
        // above the new count that remain from an earlier, longer list lie outside the count
        // written at the end.
        pageCache.remove(preCacheKey + "filterCnt");
        List<QFilter> mergeQFilters = e.getMergeQFilters();
        int index = 0;
        for (QFilter filter : mergeQFilters) {
            // Null filters are skipped without taking an index, so the stored keys stay contiguous
            // from 0 up to the count.
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            // A filter on parent is rewritten as a doclibname filter with the same operator and
            // value; the parent filter itself is not stored.
            if (FIELD_PARENT.equalsIgnoreCase(property)) {
                QFilter docDirectoryFilter = new QFilter("doclibname", filter.getCP(), filter.getValue());
                pageCache.put(preCacheKey + index, docDirectoryFilter.toSerializedString());
                index++;
                continue;
            }
            pageCache.put(preCacheKey + index, filter.toSerializedString());
            index++;
        }
        // 添加当前资料库权限过滤
        String docLibNameDataCache = this.getPageCache().get(DOCLIBNAME_LIST_DATA_CACHE_KEY);
        // The list exists only after a tree rebuild has loaded libraries from the service; before
        // that, no library restriction is added.
        if(docLibNameDataCache != null) {
            List<Long> docLibNames = SerializationUtils.fromJsonStringToList(docLibNameDataCache, Long.class);
            QFilter docLibNameFilter = new QFilter("doclibname", QCP.in, docLibNames);
            pageCache.put(preCacheKey + index, docLibNameFilter.toSerializedString());
            index++;
        }
        pageCache.put(preCacheKey + "filterCnt", String.valueOf(index));
        // 刷新树形分录
        this.getView().updateView(KEY_TREEENTRYGRID);
        // The cache entries and the grid refresh come before the base class applies the filter
        // event.
        super.setFilter(e);
    }


    /**
     * Only sets the rebuild flag; the tree itself is rebuilt later in afterBindData, which reads
     * the flag.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 设置树需要刷新的标识
        this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
    }

    /**
     * 构建目录树根节点
     */
    protected TreeNode rebuildDocLibNameTreeRoot() {
        // 初始化根节点
        TreeNode root = new TreeNode();
        // Fixed id of the synthetic root node. beforeDoOperation compares the current node id with
        // the root id to refuse new and import on the root, and rebuilds focus this id by default.
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        // Localized caption of the root node, standing for all libraries.
        root.setText(ResManager.loadKDString("全部","DocDirectoryListPlugin_35","pmgt-pmdc-formplugin"));
        return root;
    }

    /**
     * Returns early when the tree model or its root is missing. Otherwise it clears the rebuild
     * flag, empties the tree, adds the root, fills the root's children from the tree cache or from
     * the directory service, opens the root, then clicks and focuses focusNodeId. The click on the
     * focus node goes through the tree view, so the list takes that node as its current node.
     */
    protected void rebuildDocLibNameTree(ITreeListView treeListView, TreeNode root, String focusNodeId) {
        if(this.getTreeListView() == null || this.getTreeListView().getTreeModel() == null || this.getTreeListView().getTreeModel().getRoot() == null){
            return;
        }
        // 清除掉重构标识
        this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.FALSE.toString());
        // 读取资料库树缓存
        String docLibNameTreeCache = this.getPageCache().get(DOCLIBNAME_LIST_CACHE_KEY);
        // 先确保树视图下没有其他节点
        treeListView.getTreeView().deleteAllNodes();
        treeListView.getTreeView().addNode(root);

        List<TreeNode> childrenNodes;
        if (StringUtils.isBlank(docLibNameTreeCache)) {
            // The ids of the returned directories go to DOCLIBNAME_LIST_DATA_CACHE_KEY as a JSON
            // list, and the same array is turned into tree nodes, so the cached filter list and
            // the tree come from the same query.
            DynamicObject[] authorizedDirectoryList = directoryService.getAuthorizedDirectoryList(null);
            IPageCache pageCache = this.getPageCache();
            List<Long> directoryIdList = Arrays.stream(authorizedDirectoryList)
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            pageCache.put(DOCLIBNAME_LIST_DATA_CACHE_KEY, SerializationUtils.toJsonString(directoryIdList));
            // 根据有权限的资料库构建子节点
            childrenNodes = directoryService.getNodes(authorizedDirectoryList);
        } else {
            childrenNodes = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DOCLIBNAME_LIST_CACHE_KEY), TreeNode.class);
        }
        // With no children the root stays empty but is still added and opened.
        if(!childrenNodes.isEmpty()) {
            root.setChildren(childrenNodes);
        }
        root.setIsOpened(true);
        TreeView treeView = getControl(TREE_VIEW);
        // The click is sent for focusNodeId; afterBindData passes the root id, so after a rebuild
        // the list shows the root, that is all libraries.
        treeView.treeNodeClick(null, focusNodeId);
        treeView.focusNode(root.getTreeNode(focusNodeId));
    }

    @Override
    public void afterBindData(EventObject e) {
        // After the base binding: rebuild the tree if flagged, show or hide the left panel, force
        // view status, and record each grid's current selection as the baseline autoSelect
        // compares against.
        super.afterBindData(e);
        // 判断是否要刷新整棵树
        boolean needToRebuildTree = Boolean.parseBoolean(this.getPageCache().get(NEED_TO_REBUILD_TREE));
        if(needToRebuildTree){
            TreeNode root = this.rebuildDocLibNameTreeRoot();
            this.rebuildDocLibNameTree(this.getTreeListView(), root, root.getId());
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object kindTree = formShowParameter.getCustomParam("kindTree");
        // A missing kindTree parameter shows the left panel; a present one must be a Boolean, and
        // false hides "flexpanelapleft". A present value of another type fails the cast.
        boolean hasKindTree = (kindTree == null || (Boolean) kindTree);
        this.getView().setVisible(hasKindTree,"flexpanelapleft");

        // 列表保持查看状态
        this.getView().setStatus(OperationStatus.VIEW);
        String[] treeEntryKeyArray = getTreeEntryKeyArray();
        // Caching the selection after binding gives autoSelect a baseline for the first click;
        // without it the cache would be empty and every click would look like a new selection.
        for(String treekey : treeEntryKeyArray) {
            String cacheKey = getCacheKey(treekey);
            // 缓存当前选中行
            Set<Integer> selectRows = getSelectRows(treekey);
            this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        }

    }

    /**
     * 获取当前单据树形分录选择行缓存key
     * @param treekey
     * @return
     */
    protected String getCacheKey(String treekey) {
        // Builds the per-grid selection cache key from the prefix and the grid key.
        return selectrows + "_" + treekey;
    }

    // 获取树entity 选中的行数
    private Set<Integer> getSelectRows(String treeKey){
        // Returns a new mutable set of the grid's selected row indices, empty when the grid is
        // missing or nothing is selected. Callers add to and remove from the result, and each call
        // builds a separate set.
        TreeEntryGrid treeEntryGrid = this.getControl(treeKey);
        Set<Integer> selectRows = new HashSet<>();

        if (treeEntryGrid != null) {
            int[] selectedRows = treeEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                selectRows.addAll(Arrays.stream(selectedRows).boxed().collect(Collectors.toSet()));
            }
        }
        return selectRows;
    }

    /**
     * 获取所有子孙id
     *
     * @param ids
     * @param parentIds
     */
    private void addAllSons(Set<Object> ids, Set<Object> parentIds){
        // Loads the children of all parentIds in one query, adds every child's id to ids, and
        // recurses with only the children not flagged as leaves. Recursion ends when a query
        // returns no rows. A child wrongly flagged as a leaf is not queried further, so its own
        // children would not be collected. Example: parents {A}; A has children B (leaf) and C
        // (non-leaf) with child D → ids gains B, C, then D.
        DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID,SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_PARENT, QCP.in, parentIds)});
        Set<Object> parentPkList = new HashSet<>();
        if (sons != null && sons.length > 0) {
            for (DynamicObject son : sons) {
                if (!son.getBoolean(FIELD_ISLEAF)) {
                    parentPkList.add(son.getPkValue());
                }
                ids.add(son.getPkValue());
            }
            addAllSons(ids, parentPkList);
        }
    }

    /**
     * 删除目录
     * @param deleteIds 删除目录id
     * @param parents 需要更新为子节点目录
     */
    private void deleteDirectory(Set<Object> deleteIds, DynamicObject[] parents){
        // Expands deleteIds in place with every descendant found by addAllSons, so the caller's
        // set grows and its size counts descendants too. All ids are deleted in one call;
        // afterwards each given parent that no longer has any child is flagged as a leaf, and
        // those parents are saved together.
        addAllSons(deleteIds,deleteIds);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_ID), deleteIds.toArray(new Object[0]));
        LinkedList<DynamicObject> updateList = new LinkedList<>();
        // 没有下级的父节点改为叶子节点
        ORM orm = ORM.create();
        for (DynamicObject parent : parents) {
            QFilter qFilter = new QFilter(FIELD_PARENT, QCP.equals, parent.getPkValue());
            // The exists check runs after the delete, so it sees the remaining children; a parent
            // that still has other children keeps isleaf false. Example: A has only child B;
            // deleting B leaves no row with parent A, so A is saved as a leaf.
            boolean isExist = orm.exists(FORM_ID, new QFilter[]{qFilter});
            if(!isExist) {
                parent.set(FIELD_ISLEAF, true);
                updateList.add(parent);
            }
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    /**
     * 按钮事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Common setup for every operation: whether the current tree node is the root, the ids of
        // the selected grid rows, and a fresh load of those directories, which the enable, disable
        // and delete branches check against.
        super.beforeDoOperation(args);
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        boolean isRoot = this.getTreeModel().getRoot().getId().equals(currentNodeId);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection gridRows = getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        List<Object> pkList = new ArrayList<>();
        // The grid reports a single -1 when no row is selected; that and a null array both leave
        // pkList empty, which the branches below treat as "nothing selected". Example: [-1] →
        // empty list; [0, 3] → ids of rows 0 and 3.
        if (selectRows != null && !(selectRows.length == 1 && selectRows[0] == -1)){
            for (int rowIndex : selectRows) {
                pkList.add(gridRows.get(rowIndex).get("id"));
            }
        }
        DynamicObject[] docDirectories = BusinessDataServiceHelper.load(FORM_ID,SELECTED_FIELDS, new QFilter[]{new QFilter("id", QCP.in, pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        boolean showConfirm = false;
        Set<Object> deleteIds = new HashSet<>();
        List<DynamicObject> updateList = new ArrayList<>();

        switch (operateKey) {
            case RETURN_DATA:
                // Picker return: with nothing selected, a message is shown and the operation is
                // cancelled.
                if (pkList.isEmpty()){
                    this.getView().showMessage(ResManager.loadKDString("没有选中行。", "DocDirectoryListPlugin_1", "pmgt-pmdc-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 多选单选
                ListShowParameter listShowParameter = (ListShowParameter)(this.getView().getFormShowParameter());
                boolean multiSelect = listShowParameter.isMultiSelect();
                if (!multiSelect && selectRows.length > 1) {
                    this.getView().showMessage(ResManager.loadKDString("只能选中1行。", "DocDirectoryListPlugin_2", "pmgt-pmdc-formplugin"));
                    args.setCancel(true);
                    return;
                }

                Map<String, Object> returnMap = new HashMap<>();
                // Single-select returns the selected grid row under "parent"; multi-select returns
                // the rows as an array under "importDirectory", in the order the grid reports
                // them. "importDirectory" is the key closedCallBack reads when a picker returns
                // rows.
                if (!multiSelect) {
                    int selectRow = selectRows[0];
                    returnMap.put("parent",gridRows.get(selectRow));
                }else{
                    DynamicObject[] importDirectory = new DynamicObject[selectRows.length];
                    int index = 0;
                    for (int selectIndex : selectRows) {
                        DynamicObject importCurr = gridRows.get(selectIndex);
                        importDirectory[index] = importCurr;
                        index++;
                    }
                    returnMap.put("importDirectory", importDirectory);
                }
                this.getView().returnDataToParent(returnMap);
                // The list closes itself after handing its data to the parent form.
                this.getView().invokeOperation("close");
                break;
            case OPERATE_REFRESH:
                // Sets the rebuild flag and moves the current node to the root, so the next
                // afterBindData rebuilds the tree with the root focused.
                this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
                this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
                break;
            case OPERATE_DONEW:
                // A new directory must belong to a specific library, so the root node is refused
                // and the operation cancelled.
                if (isRoot) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中具体资料库。", "DocDirectoryListPlugin_20", "pmgt-pmdc-formplugin"));
                    args.setCancel(true);
                    return;
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(FORM_ID);
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this,CALLBACKKEY_ADDNEW));

                Map<String,Object> paramMap = new HashMap<>();

                // The current node id is parsed as a Long and loaded as a pmdc_doclibname record,
                // so non-root node ids must be numeric library ids; a non-numeric id throws
                // NumberFormatException.
                DynamicObject docLibNameDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()),"pmdc_doclibname");
                paramMap.put("docLibName",docLibNameDO);
                // The selected directory is pre-filled as the new directory's parent only when
                // exactly one real row is selected. With [-1] the id list is empty, no directories
                // load, and the check fails, so no parent is passed.
                if ( selectRows != null && selectRows.length == 1 && docDirectories.length > 0){
                    paramMap.put("parent",docDirectories[0]);
                }
                parameter.setCustomParams(paramMap);
                this.getView().showForm(parameter);
                break;
            case OPERATE_ENABLE:
                // Each selected directory is enabled unless it is already enabled or its direct
                // parent is disabled. Successful changes are saved in one batch even when others
                // fail. Example: 5 selected, 2 already enabled → 3 saved and the summary reads 5,
                // 3, 2.
                if (!pkList.isEmpty()){
                    String oneFailMessage = "";
                    for (DynamicObject directory : docDirectories) {
                        String isEnable = directory.getString(FIELD_ENABLE);
                        if ("1".equals(isEnable)){
                            failMessage.append(String.format(ResManager.loadKDString("%s：数据已为可用状态。","DocDirectoryListPlugin_26","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                            oneFailMessage = ResManager.loadKDString("数据已为可用状态。","DocDirectoryListPlugin_27","pmgt-pmdc-formplugin");
                            failCount++;
                        }else{
                            // Only the direct parent is checked; its enable value is read from the
                            // parent reference loaded with the directory.
                            DynamicObject parent = directory.getDynamicObject(FIELD_PARENT);
                            if(parent!=null && "0".equals(parent.getString(FIELD_ENABLE))){
                                failMessage.append(String.format(ResManager.loadKDString("%s：父节点未启用。","DocDirectoryListPlugin_6","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                                oneFailMessage = ResManager.loadKDString("启用失败，父节点未启用。","DocDirectoryListPlugin_36","pmgt-pmdc-formplugin");
                                failCount++;
                            }else {
                                directory.set(FIELD_ENABLE, "1");
                                updateList.add(directory);
                            }
                        }
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                    if (failCount > 0) {
                        // A single selection shows the text of its own failure; a multiple
                        // selection shows a summary whose detail lists one line per failed number.
                        if (selectRows.length == 1) {
                            this.getView().showTipNotification(oneFailMessage);
                        } else {
                            String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功启用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_7", "pmgt-pmdc-formplugin"), selectRows.length, selectRows.length - failCount, failCount);
                            this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        }
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DocDirectoryListPlugin_8", "pmgt-pmdc-formplugin"));
                    }
                    //刷新树形表字段
                    this.getView().updateView(KEY_TREEENTRYGRID);
                    return;
                }
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin"));
                    return;
                }
            case OPERATE_DISABLE:
                // If any selected directory has children, only the confirmation dialog is shown
                // here, and the break skips everything else; the disable itself, with its cascade,
                // runs in confirmCallBack after a Yes. Without children, each directory is
                // disabled here directly.
                if (!pkList.isEmpty()){
                    for (DynamicObject directory : docDirectories) {
                        boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                        if(!isLeaf){
                            showConfirm = true;
                            break;
                        }
                    }
                    if (showConfirm) {
                        this.getView().showConfirm(ResManager.loadKDString("禁用提示", "DocDirectoryListPlugin_9", "pmgt-pmdc-formplugin"),
                                ResManager.loadKDString("选中目录有下级目录，此次禁用将禁用其所有下级目录，是否继续？", "DocDirectoryListPlugin_10", "pmgt-pmdc-formplugin"),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKKEY_DISABLE, this));
                        break;
                    }
                    else {
                        String oneFailMessage = "";
                        for (DynamicObject directory : docDirectories) {
                            String isEnable = directory.getString(FIELD_ENABLE);
                            if ("0".equals(isEnable)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：数据已为禁用状态。","DocDirectoryListPlugin_11","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                                oneFailMessage = ResManager.loadKDString("数据已为禁用状态。","DocDirectoryListPlugin_28","pmgt-pmdc-formplugin");
                                failCount++;
                            }else{
                                boolean isRefrenced = false;
                                String formId = "";
                                // Only references from pmdc_docapply and pmdc_collectrecord block
                                // the disable. When both kinds reference a directory, the one
                                // found last in the list decides which message is shown.
                                List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, directory.getPkValue());
                                for(BaseDataRefenceKey baseDataRefenceKey : refList){
                                    String refFormId = baseDataRefenceKey.getRefEntityKey();
                                    if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                        isRefrenced = true;
                                        formId = refFormId;
                                    }
                                }
                                if(isRefrenced){
                                    if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                        failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_37","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                        oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_38","pmgt-pmdc-formplugin");
                                        failCount++;
                                        continue;
                                    } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                        failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_39","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                        oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_40","pmgt-pmdc-formplugin");
                                        failCount++;
                                        continue;
                                    }
                                }

                                directory.set(FIELD_ENABLE, "0");
                                updateList.add(directory);
                            }
                        }
                        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                        if (failCount > 0) {
                            if (selectRows.length == 1) {
                                this.getView().showTipNotification(oneFailMessage);
                            } else {
                                // The success count is the number of directories actually saved,
                                // and the total is the number of selected rows.
                                String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_12", "pmgt-pmdc-formplugin"), selectRows.length, updateList.size(), failCount);
                                this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                            }
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryListPlugin_13", "pmgt-pmdc-formplugin"));
                        }
                        //刷新树形表字段
                        this.getView().updateView(KEY_TREEENTRYGRID);
                        return;
                    }
                }
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin"));
                    return;
                }
            case OPERATE_DELETE:
                // As with disable, any selected directory with children routes the delete through
                // a confirmation dialog and confirmCallBack; otherwise the leaf directories are
                // checked and deleted here.
                if (!pkList.isEmpty()){
                    for (DynamicObject directory : docDirectories) {
                        boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                        if(!isLeaf){
                            showConfirm = true;
                            break;
                        }
                    }
                    if (showConfirm) {
                        this.getView().showConfirm(ResManager.loadKDString("删除提示", "DocDirectoryListPlugin_14", "pmgt-pmdc-formplugin"),
                                ResManager.loadKDString("选中目录有下级目录，此次删除将删除其所有下级目录，是否继续？", "DocDirectoryListPlugin_15", "pmgt-pmdc-formplugin"),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                        break;
                    }
                    else {
                        String oneFailMessage = "";
                        LinkedList<Object> parentIdList = new LinkedList<>();
                        for (DynamicObject directory : docDirectories) {
                            String isEnable = directory.getString(FIELD_ENABLE);
                            if ("0".equals(isEnable)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：数据已禁用，不能删除。","DocDirectoryListPlugin_41","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("数据已禁用，不能删除。","DocDirectoryListPlugin_16","pmgt-pmdc-formplugin");
                                failCount++;
                            }else{
                                boolean isRefrenced = false;
                                String formId = "";
                                List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, directory.getPkValue());
                                for(BaseDataRefenceKey baseDataRefenceKey : refList){
                                    String refFormId = baseDataRefenceKey.getRefEntityKey();
                                    if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                        isRefrenced = true;
                                        formId = refFormId;
                                    }
                                }
                                if(isRefrenced){
                                    if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                        failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_42","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                        oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_43","pmgt-pmdc-formplugin");
                                        failCount++;
                                        continue;
                                    } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                        failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_44","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                        oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_45","pmgt-pmdc-formplugin");
                                        failCount++;
                                        continue;
                                    }
                                }

                                boolean isDisable = "0".equals(directory.get(FIELD_ENABLE));
                                if (isDisable) {
                                    failMessage.append(String.format(ResManager.loadKDString("%s：其下级目录已被禁用。","DocDirectoryListPlugin_29","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                                    oneFailMessage = ResManager.loadKDString("其下级目录已被禁用。","DocDirectoryListPlugin_46","pmgt-pmdc-formplugin");
                                    failCount++;
                                }else {
                                    // Parent ids are collected so that deleteDirectory can flag a
                                    // parent as a leaf once its last child is gone.
                                    deleteIds.add(directory.getPkValue());
                                    DynamicObject parent = directory.getDynamicObject(FIELD_PARENT);
                                    if(parent != null) {
                                        parentIdList.add(parent.getPkValue());
                                    }
                                }
                            }
                        }

                        // The parents are loaded before deletion and passed in, so deleteDirectory
                        // can update and save those same objects.
                        QFilter qFilter = new QFilter(FIELD_ID, QCP.in, parentIdList);
                        DynamicObject[] parents = BusinessDataServiceHelper.load(FORM_ID,SELECTED_FIELDS,new QFilter[]{qFilter});
                        deleteDirectory(deleteIds,parents);

                        if (failCount > 0) {
                            if (selectRows.length == 1) {
                                this.getView().showTipNotification(oneFailMessage);
                            } else {
                                // Leaves normally have no descendants, so the expanded set usually
                                // equals the directories deleted. Example: 4 selected, 1
                                // referenced → the message reads 4, 3, 1.
                                String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryListPlugin_18", "pmgt-pmdc-formplugin"), deleteIds.size() + failCount, deleteIds.size(), failCount);
                                this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                            }
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryListPlugin_19", "pmgt-pmdc-formplugin"));
                        }
                        //刷新树形表字段
                        this.getView().updateView(KEY_TREEENTRYGRID);

                        return;
                    }
                }
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin"));
                    return;
                }
            case OPERATE_IMPORT:
                // Import needs a specific library node as its target, so the root is refused.
                if (isRoot) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中具体资料库。", "DocDirectoryListPlugin_20", "pmgt-pmdc-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 打开资料目录模板列表
                ListShowParameter tplListShowParameter = ShowFormHelper.createShowListForm("pmdc_docdirectorytpl", true, 3, true);
                CloseCallBack closeCallBack = new CloseCallBack(this,CALLBACKKEY_IMPORT);
                tplListShowParameter.setCloseCallBack(closeCallBack);
                tplListShowParameter.setCaption(ResManager.loadKDString("资料目录模板列表", "DocDirectoryListPlugin_21", "pmgt-pmdc-formplugin"));

                // Only enabled templates are offered.
                tplListShowParameter.getListFilterParameter().getQFilters().add(new QFilter(FIELD_ENABLE, QCP.equals, true));
                //已引入的模板不加载
                DynamicObject[] numbers = BusinessDataServiceHelper.load(FORM_ID, FIELD_LIBNO, new QFilter[]{new QFilter("doclibname", QCP.equals, Long.valueOf(currentNodeId.toString()))});
                Set<String> numberSet = new HashSet<>(numbers.length);
                for (DynamicObject o : numbers) {
                    numberSet.add((String) o.get(FIELD_LIBNO));
                }
                tplListShowParameter.setCustomParam("numberSet",numberSet);
                tplListShowParameter.getListFilterParameter().getQFilters().add(new QFilter(FIELD_LIBNO, QCP.not_in, numberSet));
                // The template list receives viewStatus, so a record opened from its number
                // hyperlink, if it is handled the way hyperLinkClick handles it here, opens
                // read-only.
                tplListShowParameter.setCustomParam("viewStatus", OperationStatus.VIEW);
                this.getView().showForm(tplListShowParameter);
                break;
            default:
        }
    }

    /**
     * 弹出窗口回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs after any form opened by this list closes; the current tree node is read once and
        // used by the import branch as the target library.
        String actionId = closedCallBackEvent.getActionId();
        Object currentNodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();

        
        switch (actionId) {
            case CALLBACKKEY_ADDNEW:
                // Add-new and edit only need the grid reloaded to show the saved record.
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            case CALLBACKKEY_EDIT:
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            case CALLBACKKEY_IMPORT:
                Object returnMap = closedCallBackEvent.getReturnData();
                if (returnMap!=null){
                    // The returned data is expected to be a HashMap; the cast fails for any other
                    // type.
                    Map<String, Object> map = (HashMap<String, Object>)returnMap;
                    //获得弹窗返回的多个目录模板表的数组
                    Object importDirectory = map.getOrDefault("importDirectory", null);
                    if (importDirectory != null) {
                        DynamicObject[] importDirectorys = (DynamicObject[]) importDirectory;
                        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYGRID);
                        int[] selectRows = grid.getSelectRows();
                        DynamicObjectCollection gridRows = getModel().getEntryEntity(KEY_TREEENTRYGRID);
                        //分录上级引入，将selectRows单个分录设置为父级
                        StringBuilder failMessage=new StringBuilder();
                        boolean isFail=false;
                        // Exactly one selected row means "import under this row". Any other
                        // selection, or a single -1 for none, takes the path below, which keeps
                        // the template's own hierarchy.
                        if(selectRows!=null && selectRows.length==1 && selectRows[0]!=-1) {
                            int index = selectRows[0];
                            // The grid row's number field holds a directory reference; its primary
                            // key loads the full directory that becomes the parent of the imported
                            // top-level copies.
                            DynamicObject upImportDO = BusinessDataServiceHelper.loadSingle(((DynamicObject) gridRows.get(index).get("number")).getPkValue(), FORM_ID);
                            Set<Long> ids = new HashSet<>(importDirectorys.length);
                            for (DynamicObject importDirectoryDo : importDirectorys) {
                                ids.add(Long.parseLong(importDirectoryDo.getPkValue().toString()));
                            }
                            DynamicObject docLibNameKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "pmdc_doclibname");
                            QFilter idsQfilter = new QFilter("id", "in", ids);
                            DynamicObject[] toAddDirectorys = BusinessDataServiceHelper.load("pmdc_docdirectorytpl", "createtime,creator,enable,id,isleaf,kind,level,longnumber,masterid,modifier,modifytime,name,note,number,parent,status", new QFilter[]{idsQfilter});
                            Map<Long, Integer> parentMap = new HashMap<>(toAddDirectorys.length);
                            // The array has one slot more than the templates; after the loops that
                            // slot receives the selected directory, so the copies and the parent's
                            // changed leaf flag are saved in one call. Example: 3 templates →
                            // array of 4, slot 3 holds the parent.
                            DynamicObject[] newDirectory = new DynamicObject[toAddDirectorys.length+1];
                            // 使用ORM批量生成ID
                            ORM orm = ORM.create();
                            // One id per template is generated in a batch, and each copy uses it
                            // as both id and masterid.
                            long[] entryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType(FORM_ID), toAddDirectorys.length);
                            for (index = 0; index < toAddDirectorys.length; index++) {
                                DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                                //赋值给新对象
                                DynamicObjectUtils.copy(toAddDirectorys[index], newDirectoryDO);
                                long pkid = entryIds[index];
                                newDirectoryDO.set("id", pkid);
                                newDirectoryDO.set("masterid", pkid);
                                newDirectoryDO.set("doclibname", docLibNameKindDO);
                                newDirectoryDO.set("remark", toAddDirectorys[index].get("note"));
                                // Maps each template id to the position of its copy, so parent
                                // links can be moved from templates to copies.
                                parentMap.put(Long.parseLong(toAddDirectorys[index].getPkValue().toString()), index);
                                newDirectory[index] = newDirectoryDO;
                            }

                            for (index = 0; index < toAddDirectorys.length; index++) {
                                Object parent = newDirectory[index].get("parent");
                                // A copy whose template parent is among the imported templates is
                                // linked to that parent's copy; any other copy is placed directly
                                // under the selected directory.
                                if (parent != null && ids.contains(((DynamicObject) parent).getPkValue())) {
                                    Object parentID = ((DynamicObject) parent).getPkValue();
                                    Integer parentIndex = parentMap.getOrDefault((Long) parentID, -1);
                                    if (parentIndex != -1) {
                                        newDirectory[index].set("parent", newDirectory[parentIndex]);
                                    }
                                } else {
                                    newDirectory[index].set("parent", upImportDO);
                                }
                            }
                            // Each copy's level is its parent's level plus one, counted up to the
                            // selected row.
                            for (int i = 0; i < toAddDirectorys.length; i++) {
                                // Example: the selected directory has level 2. A copy directly
                                // under it gets 3; a copy B under copy A walks once through A
                                // before reaching the selected directory and gets 4. The walk ends
                                // because every copy's parent is either another copy or the
                                // selected directory.
                                int level = (Integer) upImportDO.get("level") + 1;
                                for (DynamicObject p = newDirectory[i].getDynamicObject("parent"); p != upImportDO; p = p.getDynamicObject("parent")) {
                                    level++;
                                }
                                newDirectory[i].set("level", level);
                            }

                            // index equals the template count here, left over from the previous
                            // loop, so this fills the extra slot.
                            newDirectory[index] = upImportDO;
                            // The selected directory is marked non-leaf because it now has
                            // children.
                            upImportDO.set("isleaf", false);
                            SaveServiceHelper.save(newDirectory);
                            //刷新树形字段
                            this.getView().updateView(KEY_TREEENTRYGRID);
                            break;
                        }

                        // Without a single target row, the templates are copied into the current
                        // library with their own hierarchy. Unlike the path above, level keeps the
                        // value copied from the template.
                        Set<Long> ids = new HashSet<>(importDirectorys.length);
                        for (DynamicObject importDirectoryDo : importDirectorys) {
                            ids.add(Long.parseLong(importDirectoryDo.getPkValue().toString()));
                        }
                        DynamicObject docLibNameKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "pmdc_doclibname");
                        QFilter idsQfilter = new QFilter("id", "in", ids);
                        DynamicObject[] toAddDirectorys = BusinessDataServiceHelper.load("pmdc_docdirectorytpl", "createtime,creator,enable,id,isleaf,kind,level,longnumber,masterid,modifier,modifytime,name,note,number,parent,status", new QFilter[]{idsQfilter});
                        Map<Long, Integer> parentMap = new HashMap<>(toAddDirectorys.length);
                        DynamicObject[] newDirectory = new DynamicObject[toAddDirectorys.length];
                        // 使用ORM批量生成ID
                        ORM orm = ORM.create();
                        long[] entryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType(FORM_ID), toAddDirectorys.length);
                        for (int index = 0; index < toAddDirectorys.length; index++) {
                            DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                            //赋值给新对象
                            DynamicObjectUtils.copy(toAddDirectorys[index], newDirectoryDO);
                            long pkid = entryIds[index];
                            newDirectoryDO.set("id", pkid);
                            newDirectoryDO.set("masterid", pkid);
                            newDirectoryDO.set("doclibname", docLibNameKindDO);
                            newDirectoryDO.set("remark", toAddDirectorys[index].get("note"));
                            parentMap.put(Long.parseLong(toAddDirectorys[index].getPkValue().toString()), index);
                            newDirectory[index] = newDirectoryDO;
                        }

                        for (int index = 0; index < toAddDirectorys.length; index++) {
                            Object parent = newDirectory[index].get("parent");
                            // A copy whose template parent was not imported goes to the top, as do
                            // nodes without a parent.
                            if (parent != null) {
                                Object parentID = ((DynamicObject) parent).getPkValue();
                                Integer parentIndex = parentMap.getOrDefault((Long) parentID, -1);
                                // A parent id missing from the import set resolves to -1, and that
                                // copy's parent is cleared.
                                newDirectory[index].set("parent", parentIndex != -1 ? newDirectory[parentIndex] : null);
                            }
                        }
                        SaveServiceHelper.save(newDirectory);
                        //刷新树形表字段
                        this.getView().updateView(KEY_TREEENTRYGRID);
                    }
                }
                break;
        }
    }

    /**
     * 递归获取未被禁用的子孙目录，并将其置为禁用
     *
     * @param ids
     * @param parentIds
     */
    private void addAllEnableSons(Set<DynamicObject> ids, List<Object> parentIds){
        // Loads the enabled children of all parentIds in one query, marks them disabled in memory,
        // adds them to ids, and recurses with their ids. Children that are already disabled are
        // not followed, so their descendants are left unchanged. Nothing is saved here; the caller
        // saves the collected set. An empty parentIds list stops the recursion.
        if(parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, QCP.in, parentIds);
            qFilter.and(new QFilter(FIELD_ENABLE, QCP.equals, "1"));
            DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (sons != null && sons.length > 0) {
                for (DynamicObject son : sons) {
                    son.set(FIELD_ENABLE, "0");
                    ids.add(son);
                    parentPkList.add(son.getPkValue());
                }

                addAllEnableSons(ids, parentPkList);
            }
        }

    }

    /**
     * 递归获取所有下级中的叶子目录
     *
     * @param leafSons
     * @param parentIds
     */
    private void getAllLeafSons(Set<DynamicObject> leafSons, List<Object> parentIds){
        // Collects leaf descendants at any depth into leafSons; non-leaf children are used as the
        // parents of the next query. Reference and status checks in confirmCallBack run against
        // these leaves.
        if(parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, QCP.in, parentIds);
            DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (sons != null && sons.length > 0) {
                for (DynamicObject son : sons) {
                    if (son.getBoolean(FIELD_ISLEAF)) {
                        leafSons.add(son);
                    } else {
                        parentPkList.add(son.getPkValue());
                    }
                }
                getAllLeafSons(leafSons, parentPkList);
            }
        }
    }
    
    /**
     * 对话框回调事件
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Runs after a confirmation dialog closes. The selection is re-read from the grid at that
        // moment rather than taken from the operation that opened the dialog, and the directories
        // are reloaded, so the checks use current data.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObjectCollection gridRows = getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        ArrayList<Object> pkList = new ArrayList<>();

        for (int rowIndex : selectRows) {
            pkList.add((( DynamicObject) gridRows.get(rowIndex)).get("id"));
        }
        DynamicObject[] docDirectories = BusinessDataServiceHelper.load(FORM_ID,SELECTED_FIELDS,new QFilter[]{new QFilter(FIELD_ID, QCP.in, pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        Set<DynamicObject> updateList = new HashSet<>();
        HashSet<Object> deleteIds = new HashSet<>();

        // Disable after Yes: a directory that is already disabled fails. A directory with children
        // fails if any of its leaf descendants is referenced, the scan stopping at the first
        // referenced leaf; the directory's own references are not checked in that case. A leaf
        // fails on its own references.
        if (CALLBACKKEY_DISABLE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String oneFailMessage = "";
            ArrayList<Object> parentIds = new ArrayList<>();
            for (DynamicObject directory : docDirectories) {
                String isEnable = directory.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)){
                    failMessage.append(String.format(ResManager.loadKDString("%s：数据已为禁用状态。","DocDirectoryListPlugin_11","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                    oneFailMessage = ResManager.loadKDString("数据已为禁用状态。","DocDirectoryListPlugin_28","pmgt-pmdc-formplugin");
                    failCount++;
                }else {
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    if(!isLeaf){
                        HashSet<DynamicObject> leafSons = new HashSet<>();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(directory.getPkValue());
                        getAllLeafSons(leafSons,queryParentList);
                        boolean isRefrenced = false;
                        String formId = "";
                        for(DynamicObject leaf:leafSons){
                            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, leaf.getPkValue());
                            for(BaseDataRefenceKey baseDataRefenceKey : refList){
                                String refFormId = baseDataRefenceKey.getRefEntityKey();
                                if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                    isRefrenced = true;
                                    formId = refFormId;
                                }
                            }
                            if(isRefrenced){
                                break;
                            }
                        }
                        if(isRefrenced){
                            if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_37","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_47","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_39","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_40","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            }
                        }

                        // Only directories with children that pass the checks are collected, as
                        // the starting points of the cascade.
                        parentIds.add(directory.getPkValue());
                    }else{
                        boolean isRefrenced = false;
                        String formId = "";
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, directory.getPkValue());
                        for(BaseDataRefenceKey baseDataRefenceKey : refList){
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if(isRefrenced){
                            if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_37","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_47","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_39","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。","DocDirectoryListPlugin_40","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            }
                        }
                    }

                    // The directory is marked disabled in memory; it is saved together with the
                    // cascaded descendants below.
                    directory.set(FIELD_ENABLE, "0");
                    updateList.add(directory);
                }
            }

            // Adds every enabled descendant of the approved directories to the same set with
            // enable "0", so one save disables the selected directories and their whole enabled
            // subtrees.
            addAllEnableSons(updateList, parentIds);


            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(oneFailMessage);
                } else {
                    // updateList includes cascaded descendants, so the counts do too. Example: 2
                    // selected, 1 fails, the other has 3 enabled descendants → updateList holds 4
                    // and the message reads 5, 4, 1.
                    String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_12", "pmgt-pmdc-formplugin"), updateList.size()+failCount, updateList.size(), failCount);
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryListPlugin_13", "pmgt-pmdc-formplugin"));
            }
            //刷新树形字段
            this.getView().updateView(KEY_TREEENTRYGRID);
        }else if (CALLBACKKEY_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String oneFailMessage = "";
            LinkedList<Object> parentIdList = new LinkedList<>();
            for (DynamicObject directory : docDirectories) {
                String isEnable = directory.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)){
                    failMessage.append(String.format(ResManager.loadKDString("%s：数据已禁用，不能删除。","DocDirectoryListPlugin_41","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                    oneFailMessage = ResManager.loadKDString("数据已禁用，不能删除。","DocDirectoryListPlugin_16","pmgt-pmdc-formplugin");
                    failCount++;
                }else{
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    if(!isLeaf) {
                        HashSet<DynamicObject> leafSons = new HashSet<>();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(directory.getPkValue());
                        getAllLeafSons(leafSons,queryParentList);
                        boolean isRefrenced = false;
                        String formId = "";
                        boolean isDisable = false;
                        for(DynamicObject leaf:leafSons){
                            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, leaf.getPkValue());
                            for(BaseDataRefenceKey baseDataRefenceKey : refList){
                                String refFormId = baseDataRefenceKey.getRefEntityKey();
                                if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                    isRefrenced = true;
                                    formId = refFormId;
                                }
                            }
                            // The scan stops at the first disabled or referenced leaf. A disabled
                            // leaf that is not referenced is not reported here; the subtree scan
                            // below includes it and fails the directory with the
                            // disabled-subordinate message.
                            isDisable = "0".equals(leaf.get(FIELD_ENABLE));
                            if(isDisable || isRefrenced){
                                break;
                            }
                        }
                        if(isRefrenced){
                            if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_42","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_43","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_44","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_45","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            }
                        }
                        // The set starts with the directory itself, so the loaded subtree includes
                        // it; it is enabled at this point, so only a disabled descendant can stop
                        // the delete.
                        HashSet<Object> childrenIds = new HashSet<>();
                        childrenIds.add(directory.getPkValue());
                        addAllSons(childrenIds,childrenIds);
                        // The subtree is loaded by primary keys with the full entity type, so
                        // enable is read from current data.
                        DynamicObject[] allChildren = BusinessDataServiceHelper.load(childrenIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(FORM_ID));
                        for(DynamicObject child : allChildren){
                            isDisable = "0".equals(child.get(FIELD_ENABLE));
                            if(isDisable){
                                break;
                            }
                        }
                        if(isDisable){
                            failMessage.append(String.format(ResManager.loadKDString("%s：其下级目录已被禁用，不能删除。","DocDirectoryListPlugin_48","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                            oneFailMessage = ResManager.loadKDString("其下级目录已被禁用，不能删除。","DocDirectoryListPlugin_49","pmgt-pmdc-formplugin");
                            failCount++;
                            continue;
                        }
                    }else{
                        boolean isRefrenced = false;
                        String formId = "";
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(FORM_ID, directory.getPkValue());
                        for(BaseDataRefenceKey baseDataRefenceKey : refList){
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)){
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if(isRefrenced){
                            if("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_42","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。","DocDirectoryListPlugin_43","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            } else if ("pmdc_collectrecord".equalsIgnoreCase(formId)){
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_44","pmgt-pmdc-formplugin")+ "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。","DocDirectoryListPlugin_45","pmgt-pmdc-formplugin");
                                failCount++;
                                continue;
                            }
                        }
                        boolean isDisable = "0".equals(directory.get(FIELD_ENABLE));
                        if (isDisable) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：其下级目录已被禁用，不能删除。","DocDirectoryListPlugin_48","pmgt-pmdc-formplugin")+ "\r\n", directory.getString(FIELD_NUMBER)));
                            oneFailMessage = ResManager.loadKDString("其下级目录已被禁用，不能删除。","DocDirectoryListPlugin_49","pmgt-pmdc-formplugin");
                            failCount++;
                            continue;
                        }
                    }
                    // 删除
                    deleteIds.add(directory.getPkValue());
                    DynamicObject parent = directory.getDynamicObject(FIELD_PARENT);
                    if(parent != null) {
                        parentIdList.add(parent.getPkValue());
                    }
                }
            }

            QFilter qFilter = new QFilter(FIELD_ID, QCP.in, parentIdList);
            // Parents are loaded before deleteDirectory runs, which expands deleteIds with every
            // descendant and then flags parents left without children as leaves.
            DynamicObject[] parents = BusinessDataServiceHelper.load(FORM_ID,SELECTED_FIELDS,new QFilter[]{qFilter});
            deleteDirectory(deleteIds,parents);

            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(oneFailMessage);
                } else {
                    // deleteIds has been expanded with all descendants inside deleteDirectory, so
                    // the counts include them. Example: 3 selected, 1 fails, the other 2 have 4
                    // descendants in all; the message reads 7, 6, 1.
                    String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryListPlugin_18", "pmgt-pmdc-formplugin"), deleteIds.size() + failCount, deleteIds.size(), failCount);
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryListPlugin_19", "pmgt-pmdc-formplugin"));
            }
            // 刷新表单和树形表格数据
            this.getView().updateView(KEY_TREEENTRYGRID);

        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // In single-select mode the clicked row replaces the selection, and when the list was
        // opened with chooseSource "collect", a row that is not a leaf is rejected and the
        // selection cleared. In multi-select mode the auto-selection of related rows runs only
        // inside the pmdc_docdirectoryf7 form.
        String fieldKey = event.getFieldKey();
        //返回数据的处理
        String formId = this.getView().getFormShowParameter().getFormId();
        // Assumes a list show parameter; the cast fails if the form was opened another way.
        ListShowParameter listShowParameter = (ListShowParameter) (this.getView().getFormShowParameter());
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        TreeEntryGrid grid = (TreeEntryGrid) event.getSource();
        int row = event.getRow();
        int[] selectRows = grid.getSelectRows();
        // The single-select handling runs only when the grid already reports a selection array
        // with at least one entry.
        if (!isMultiSelect && selectRows != null && selectRows.length > 0){
            grid.selectRows(new int[]{row},row);
            // 单选
            Object chooseSource = listShowParameter.getCustomParam("chooseSource");
            if ("collect".equals(chooseSource)){
                DynamicObject rowEntity = getModel().getEntryEntity(KEY_TREEENTRYGRID).get(row);
                // The row's number field holds the directory reference, and its isleaf value is
                // compared as the string "false".
                DynamicObject docDirectory = (DynamicObject)rowEntity.get("number");
                if("false".equals(docDirectory.get("isleaf").toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择叶子节点。", "DocDirectoryListPlugin_33", "pmgt-pmdc-formplugin"));
                    // An empty array clears the selection, so a non-leaf row cannot stay chosen.
                    grid.selectRows(new int[]{},0);
                }else {
                    grid.selectRows(new int[]{row}, row);
                }
            }else {
                grid.selectRows(new int[]{row},row);
            }

        }
        if(isMultiSelect && "pmdc_docdirectoryf7".equals(formId)) {
            if (!(event.getSource() instanceof TreeEntryGrid)){
                return;
            }
            this.processAutoSelect(event,fieldKey);
        }

    }

    /**
     * Synchronized on the plugin instance. If the "includetreeclick" control exists and its value
     * is false, the grid selection is left as the user made it. When every row has been
     * deselected, the fixed rows for this grid are selected again and cached before autoSelect
     * compares selections.
     */
    private  synchronized void processAutoSelect(EventObject evt, String fieldKey) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) evt.getSource();
        Control control = this.getControl("includetreeclick");
        if (control != null){
            Boolean includetree = (Boolean) getModel().getValue("includetreeclick");
            if (!includetree) {
                // 不对树形分录的选择进行干预
                return;
            }
        }


        String treekey = treeEntryGrid.getKey();
        // 维护选择行
        String cacheKey = getCacheKey(treekey);
        // 当前选中行
        Set<Integer> selectRows = getSelectRows(treekey);
        // An empty selection together with configured fixed rows is the case that would otherwise
        // drop rows that must stay selected.
        if(selectRows.size() == 0) {
            // 已全部取消选择时保留固定选择行
            Map<String, int[]> treeFixedSeletedRowMap = getTreeFixedSeletedRowMap();
            int[] fixedRows = treeFixedSeletedRowMap.get(treekey);
            if (fixedRows != null && fixedRows.length > 0) {
                Set<Integer> fixedSelectedRow = Arrays.stream(fixedRows).boxed().collect(Collectors.toSet());
                unSelectAll(treeEntryGrid, getCacheKey(treekey), selectRows, fixedSelectedRow);

            }
        }

        // 维护智能选择
        this.autoSelect(treekey, cacheKey);
    }

    /**
     * Parses the fixed-row map from the page cache on every call; without a cached value it
     * returns a new empty map, so callers can look up keys without a null check.
     */
    public Map<String, int[]> getTreeFixedSeletedRowMap() {
        Map<String,int[]> map = new HashMap<>();
        String fixedSelectedRowMapCacheStr = getPageCache().get(fixedSeletedRowMapKey);
        if (fixedSelectedRowMapCacheStr != null) {
            //key为树形分录标识，value为固定选择行
            map = JSON.parseObject(fixedSelectedRowMapCacheStr,new TypeReference<HashMap<String,int[]>>(){});
        }
        return map;
    }

    /**
     * 选中固定选择行并更新缓存
     * @param treeEntryGrid
     * @param cacheKey
     * @param selectRows
     * @param fixedSelectedRow
     */
    private void unSelectAll(TreeEntryGrid treeEntryGrid, String cacheKey, Set<Integer> selectRows, Set<Integer> fixedSelectedRow) {

        // The fixed rows are added to the caller's set, which is also cached as the new baseline
        // before the grid selection is applied.
        selectRows.addAll(fixedSelectedRow);
        this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        int[] selectRowArray = selectRows.stream().mapToInt(o -> o).toArray();
        // selectRowArray is never empty here because the caller passes a non-empty set of fixed
        // rows.
        treeEntryGrid.selectRows(selectRowArray, selectRowArray[0]);
    }

    /**
     * 递归获取父节点
     * @param entries
     * @param curRow
     * @param resultRows
     * @return
     */
    private Set<Integer> getParents(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows){
        // Walks up through the grid rows' pid field, adding the row index of each ancestor found
        // in the grid. It stops at a pid of null or 0, or at a pid that matches no row. Example:
        // row 5 has pid 20, row 2 has id 20 and pid 10, row 0 has id 10 and pid 0 → {2, 0}.
        Long pid = (Long) curRow.get("pid");
        if(pid == null || pid.equals(0L)) {
            return resultRows;
        }
        Object[] rowparent = findRowEntity(entries, pid);
        if(rowparent == null){
            return resultRows;
        }
        Integer prow = (Integer) rowparent[0];
        DynamicObject parent = (DynamicObject) rowparent[1];

        if(parent != null){
            resultRows.add(prow);
            return getParents(entries,parent,resultRows);
        }

        throw new KDBizException(ResManager.loadKDString("目录树异常", "DocDirectoryListPlugin_24", "pmgt-pmdc-formplugin"));
    }

    /**
     * 根据选中行自动关联子父分录
     * @param treekey 树分录标识
     * @param cacheKey 缓存标识
     */
    private void autoSelect(String treekey, String cacheKey) {
        // Compares the current selection with the cached one to find the single row that was
        // clicked and whether it was selected or deselected. The current selection is fetched
        // twice because the first copy is reduced by removeAll during the comparison, while the
        // second becomes the new selection.
        String selectRowsStr = this.getPageCache().get(cacheKey);
        Set<Integer> selectCache = new HashSet<>();
        if (selectRowsStr != null) {
            selectCache = JSON.parseObject(selectRowsStr, new TypeReference<HashSet<Integer>>(){});

        }
        // 与上次缓存的选择行比较，判断本次是选择还是取消
        Set<Integer> selectRows = this.getSelectRows(treekey);
        Set<Integer> newSelectRows = getSelectRows(treekey);
        // 本次点击的行标
        int clickRow = -1;
        // true:选择，false:不选择（取消）
        boolean isSelect = false;
        // 自动关联上下级分录（选择：父+子，取消：子）
        Optional<Integer> clickRowOption;
        // Example: cache {1, 2}, current {1, 2, 4} → selection, clicked row 4. Cache {1, 2, 4},
        // current {1, 2} → deselection, clicked row 4. Equal sizes take the deselection branch.
        if (selectRows.size() > selectCache.size()) {
            // 选择了一个
            isSelect = true;
            selectRows.removeAll(selectCache);
            clickRowOption = selectRows.stream().findFirst();
        }else {
            // 取消了一个
            isSelect = false;
            selectCache.removeAll(selectRows);
            clickRowOption = selectCache.stream().findFirst();
        }
        // When both sets hold the same rows, no clicked row is found and the method returns
        // without touching the grid or the cache.
        if (!clickRowOption.isPresent()) {
            return;
        }

        // If several rows differ, the first one the hash set yields is treated as the clicked row.
        clickRow = clickRowOption.get();
        // 选择和取消
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(treekey, clickRow);
        DynamicObjectCollection entries = this.getModel().getEntryEntity(treekey);
        // Selecting a row also selects all of its ancestors and all of its descendants, so a
        // chosen directory is never shown without its path.
        if(isSelect) {
            // 选择:向上找父节点并加入,子节点全打上
            Set<Integer> parents = getParents(entries, rowEntity, new HashSet<>());
            Set<Integer> children = getChildren(entries, rowEntity, new HashSet<>());

            newSelectRows.addAll(parents);
            newSelectRows.addAll(children);
        }else {
            // 对固定行进行处理
            if (this.isFixedSelectRow(treekey, clickRow)) {
                // 点击的行是固定选择行，保持选中
                newSelectRows.add(clickRow);
            }else {
                // 取消:去除无子节点的父节点,去除所有子节点
                removeNoChildrenParents(entries, rowEntity, clickRow, newSelectRows);
                Set<Integer> children = getChildren(entries, rowEntity, new HashSet<>());
                newSelectRows.removeAll(children);
            }
        }

        // 设置选中行并更新缓存
        int[] newSelectRowArray = newSelectRows.stream().mapToInt(o -> o).toArray();
        TreeEntryGrid treeEntryGrid = this.getControl(treekey);
        // The clicked row is passed as the focus row, and the resulting selection is cached as the
        // baseline for the next click.
        treeEntryGrid.selectRows(newSelectRowArray, clickRow);
        this.getPageCache().put(cacheKey, JSON.toJSONString(newSelectRows));
    }

    /**
     * Removes curRow and, when no sibling with the same pid remains selected, recurses to the
     * parent row, so an ancestor loses its selection once its last selected child goes. Example:
     * parent row 0 with children rows 1 and 2, selection {0, 1, 2}: deselecting row 2 keeps row 0
     * because row 1 is still selected; deselecting row 1 afterwards removes row 0 too and
     * continues upward.
     */
    private void removeNoChildrenParents(DynamicObjectCollection entries, DynamicObject rowEntity, int curRow, Set<Integer> selectRows){
        if(rowEntity == null) {
            return;
        }
        Long pid = (Long) rowEntity.get("pid");
        selectRows.remove(curRow);
        if(pid == null || pid.equals(0L)){
            return;
        }
        boolean hasChildren = false;
        int row = -1;
        DynamicObject noChildrenParent = null;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entity = entries.get(i);
            Long entityPid = (Long) entity.get("pid");
            Long id = (Long) entity.get("id");

            // The first row whose id equals pid is taken as the parent; if none matches, the
            // recursion receives null and stops at once.
            if (row == -1 && pid.equals(id)) {
                noChildrenParent = entity;
                row = i;
            }

            if (pid.equals(entityPid) && selectRows.contains(i)) {
                hasChildren = true;
            }
        }

        if(hasChildren){
            return;
        }

        removeNoChildrenParents(entries,noChildrenParent,row,selectRows);
    }

    /**
     * 是不是固定的选择行
     * @param treeKey
     * @param row
     * @return
     */
    private boolean isFixedSelectRow(String treeKey,int row) {
        // True when row appears among the fixed rows cached for treeKey; a grid without fixed rows
        // never matches.
        Map<String, int[]> treeFixedSeletedRowMap = getTreeFixedSeletedRowMap();
        int[] fixedRows = treeFixedSeletedRowMap.get(treeKey);
        if (fixedRows != null) {
            long count = Arrays.stream(fixedRows).filter(i -> i == row).count();
            if(count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first collection of every descendant's row index into resultRows, which is also
     * returned. Each level scans all entries in findChildren, so the work grows with entry count
     * times descendant count.
     */
    private Set<Integer> getChildren(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows){
        if(curRow == null) {
            return resultRows;
        }
        Long id = (Long) curRow.get("id");
        List<Object[]> children = findChildren(entries, id);
        if(children == null || children.size() <= 0){
            return resultRows;
        }
        for (Object[] child : children) {
            resultRows.add((Integer) child[0]);
            getChildren(entries, (DynamicObject) child[1], resultRows);
        }
        return resultRows;
    }

    /**
     * Linear scan returning [row index, row entity] pairs for the rows whose pid equals id, in
     * grid order; the list is empty when there are none.
     */
    private List<Object[]> findChildren(DynamicObjectCollection entries,Long id) {
        List<Object[]> rowObjects = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject rowEntity = entries.get(i);
            if (id.equals(rowEntity.getLong("pid"))) {
                Object[] rowObject = new Object[2];
                rowObject[0] = i;
                rowObject[1] = rowEntity;
                rowObjects.add(rowObject);
            }
        }
        return rowObjects;
    }

    /**
     * Returns [row index, row entity] for the first row whose id equals id, or null when no row
     * matches, which getParents treats as the end of the walk.
     */
    private Object[] findRowEntity(DynamicObjectCollection entries,Long id){

        Object[] rowObject = null;
        for(int i=0; i<entries.size();i++) {
            DynamicObject rowEntity = entries.get(i);
            if (id.equals(rowEntity.getLong("id"))) {
                rowObject = new Object[2];
                rowObject[0] = i;
                rowObject[1] = rowEntity;
                break;
            }
        }
        return rowObject;
    }


    /**
     * Required by CellClickListener; double clicks do nothing on this list.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Only the tree search box is handled. A new search text queries the authorized directories
     * whose name contains the text, caches their ids and resets the position; repeating the same
     * text continues from the cached position. Each Enter focuses, reveals and clicks the node at
     * the current position, then advances the position.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // 获取点击的搜索框信息
        Search search = (Search) evt.getSource();
        // 获取搜索框的内容
        String searchText = evt.getText();
        // 获取缓存数据用于后续使用
        IPageCache pageCache = this.getPageCache();
        // 获取搜索框的key
        String searchKey = search.getKey();
        // Null or empty text returns before any cache entry changes, so the previous search and
        // position survive.
        if (null == searchText || searchText.length() == 0) {
            return;
        }
        String searchPos = "0";
        if ("treesearchap".equals(searchKey)) {
            String oldSearchText = pageCache.get(OLD_TREE_SEARCH_TEXT_KEY);
            // 搜索内容变化时重新查询，否则沿用上次的结果位置
            if (oldSearchText == null || !(oldSearchText.equals(searchText))) {
                pageCache.put(OLD_TREE_SEARCH_TEXT_KEY, searchText);
                List<QFilter> filterList = new ArrayList<>();
                // The text is wrapped in % on both sides, so the match can appear anywhere in the
                // name.
                filterList.add(new QFilter("name", QCP.like, "%" + searchText + "%"));
                DynamicObject[] authorizedDirectoryList = directoryService.getAuthorizedDirectoryList(filterList);
                pageCache.put(SEARCH_RESULT_KEY, SerializationUtils.toJsonString(Arrays.stream(authorizedDirectoryList).map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList())));
                // 第一次重新给位置下标
                searchPos = "0";
                pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            } else {
                // 第二次就直接拿上一次缓存的位置
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            }
            // The result list is read back from the cache on every call, including repeats of the
            // same text.
            List<Long> searchResult = SerializationUtils.fromJsonStringToList(pageCache.get(SEARCH_RESULT_KEY), Long.class);
            // 如果没有搜索结果则提示没有结果
            if (searchResult == null || searchResult.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "DocDirectoryListPlugin_34", "pmgt-pmdc-formplugin"));
                return;
            }

            // 定位到当前位置对应的树节点
            if  (Integer.parseInt(searchPos) < searchResult.size()){
                Long node = searchResult.get(Integer.parseInt(searchPos));
                if (node != null) {
                    TreeView treeView = getControl(TREE_VIEW);
                    // The temporary node carries only the id; it is built just to pass that id to
                    // the tree view calls that follow.
                    TreeNode searchPosNode = new TreeNode("", node.toString(), "");
                    treeView.focusNode(searchPosNode);
                    treeView.showNode(searchPosNode.getId());
                    treeView.treeNodeClick("", searchPosNode.getId());
                }
            }

            // The position wraps to 0 after the last result. Example with 3 results: successive
            // Enter presses focus results 0, 1, 2, then 0 again.
            if (Integer.parseInt(searchPos) + 1 >= searchResult.size()){
                //重新从第一条开始找
                pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
            } else {
                // 从上一次的位置开始找
                pageCache.put(SEARCH_RESULT_LIST_POSITION, (Integer.parseInt(searchPos) + 1) + "");
            }
        }
    }
}
