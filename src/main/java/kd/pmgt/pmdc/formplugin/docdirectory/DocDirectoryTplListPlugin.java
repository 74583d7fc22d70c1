/*
 * Runs a tree list of document directory templates: a left tree of project kinds the current org
 * may see narrows a right grid of templates, and toolbar operations add, edit, enable, disable,
 * delete, import and return template rows. The grid is swapped for a DocDirectoryTPLTreeEntryGrid
 * before binding, and setFilter writes the list filters into the page cache. Disable and delete on
 * non-leaf rows wait for confirmCallBack, which also opens the import list whose picks
 * closedCallBack copies under the current kind. Page-cache keys carry the tree-rebuild flag, the
 * search position and the selection snapshot that drives auto-selection.
 */
package kd.pmgt.pmdc.formplugin.docdirectory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmdc.business.directory.DocDirectoryTPLTreeEntryGrid;

/**
 * Apart from indexNo and the kind service, the plugin holds no instance state; everything that
 * must survive between requests is kept in the page cache under the key constants below.
 */
public class DocDirectoryTplListPlugin extends AbstractTreeListPlugin implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener, TreeNodeClickListener, CellClickListener, SearchEnterListener {

    /**
     * Key of the template grid; declared a custom control in initialize so that onGetControl can
     * hand out the subclass in its place.
     */
    public static final String KEY_TREEENTRYGRID = "outtreeentryentity";
    /**
     * Position of the grid inside the treeflex container; it stays 0 here, and newTreeEntryGrid
     * reads that slot while enableTreeEntryGridSplitPage overwrites it.
     */
    private int indexNo = 0;
    public static final String FORM_ID = "pmdc_docdirectorytpl";
    public static final String FIELD_LIBNO = "libno";
    /**
     * Field list for the query-style template loads; it includes parent, isleaf and enable so the
     * validation and cascade code can walk the hierarchy and check states without another load.
     */
    public static final String SELECTED_FIELDS = "id,number,name,isleaf,enable,parent,level";
    public static final String FIELD_ENABLE = "enable";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ISLEAF = "isleaf";

    /**
     * Supplies the project kinds visible to the current org and turns them into tree nodes; tree
     * rebuild and tree search both query through it.
     */
    private ProjectKindService projectKindService = new ProjectKindService();
    /**
     * 项目分类缓存索引Key
     */
    private static final String PROJECT_KIND_LIST_CACHE_KEY = "PROJECT_KIND_LIST_CACHE_KEY";
    /**
     * Holds the localized names of the authorized kinds as a JSON list; the tree rebuild writes it
     * and setFilter reads it to keep the grid to those kinds.
     */
    private static final String PROJECT_KIND_DATA_LIST_CACHE_KEY = "PROJECT_KIND_DATA_LIST_CACHE_KEY";

    /**
     * 标记是否需要重建树Key
     */
    private static final String NEED_TO_REBUILD_TREE = "NEED_TO_REBUILD_TREE";
    /**
     * Key of the left kind tree, used to click and focus nodes after a rebuild and after a search
     * hit.
     */
    private static final String TREE_VIEW = "treeview";
    /**
     * 引用
     */
    private static final String RETURN_DATA = "doreturndata";
    /**
     * 刷新
     */
    private static final String OPERATE_REFRESH = "refresh";

    /**
     * 新增
     */
    private static final String OPERATE_DONEW = "donew";


    /**
     * 启用
     */
    private static final String OPERATE_ENABLE = "doenable";

    /**
     * 禁用
     */
    private static final String OPERATE_DISABLE = "domydisable";

    /**
     * 删除
     */
    private static final String OPERATE_DELETE = "dodelete";

    /**
     * 引入模板
     */
    private static final String OPERATE_IMPORT = "doimport";

    /**
     * 确认框回调标记，删除
     */
    private static final String CALLBACKKEY_DELETE = "projectkind_delete";

    /**
     * 确认框回调标记，导入
     */
    private static final String CALLBACKKEY_IMPORT = "import";

    /**
     * 新增框回调标记，新增按钮
     */
    private static final String CALLBACKKEY_ADDNEW = "doclibtpl_addnew";

    /**
     * 编辑框回调标记，编号链接
     */
    private static final String CALLBACKKEY_EDIT = "doclibtpl_edit";

    /**
     * 确认框回调标记，禁用
     */
    private static final String CALLBACKKEY_DISABLE = "projectkind_disable";
    /**
     * Prefix of the per-grid key under which the last known selection is cached; getCacheKey
     * appends an underscore and the grid key.
     */
    private static final String selectrows = "selectrows_tplplugin";
    /**
     * Cache key of a JSON map from grid key to row indices that must stay selected;
     * getTreeFixedSeletedRowMap yields an empty map when the entry is absent.
     */
    private static final String fixedSeletedRowMapKey = "fixedseletedrowmap";

    /**
     * Remembers the last tree search text, so pressing Enter again with the same text steps to the
     * next match instead of querying again.
     */
    public static final String OLD_TREE_SEARCH_TEXT_KEY = "old_tree_search_text_key";
    /**
     * This key holds the search results (kind ids) as a JSON list.
     */
    private static final String SEARCH_RESULT_KEY = "search_result_key";
    /**
     * Zero-based index, stored as a string, of the next search match to focus; search wraps it to
     * 0 after the last match.
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";


    /**
     * Declares the grid as a custom control before the base initialization, which is what routes
     * lookups of that key through onGetControl below.
     */
    @Override
    public void initialize() {
        this.getView().addCustomControls(new String[]{KEY_TREEENTRYGRID});
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the base registrations, hooks Enter in the tree search box to search(); the null
        // check lets the plugin run on a layout without that box.
        super.registerListener(e);

        //获取树搜索控件
        Search search = this.getView().getControl("treesearchap");

        if (search != null) {
            //搜索框增加监听
            search.addEnterListener(this);
        }
    }

    /**
     * Each lookup of the grid key gets a fresh DocDirectoryTPLTreeEntryGrid wired with this
     * plugin's hyperlink and cell-click listeners, so link and cell clicks reach the handlers
     * here. Clearing the changed flag after wiring leaves the shared model marked unchanged after
     * the swap.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equalsIgnoreCase(KEY_TREEENTRYGRID, e.getKey())) {
            TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
            treeEntryGrid.addHyperClickListener(this);
            treeEntryGrid.addCellClickListener(this);
            e.setControl(treeEntryGrid);
            treeEntryGrid.getModel().setDataChanged(false);
        }
    }

    /**
     * Builds the replacement by copying child items, key, entry key, model and view from the
     * control now in the treeflex slot, so it shows the same columns over the same data rows.
     */
    private TreeEntryGrid newTreeEntryGrid() {
        DocDirectoryTPLTreeEntryGrid newTreeEntryGrid = new DocDirectoryTPLTreeEntryGrid();
        Container container = this.getView().getControl("treeflex");
        TreeEntryGrid oldTreeEntryGrid = (TreeEntryGrid) container.getItems().get(this.indexNo);
        newTreeEntryGrid.getItems().addAll(oldTreeEntryGrid.getItems());
        newTreeEntryGrid.setKey(oldTreeEntryGrid.getKey());
        newTreeEntryGrid.setEntryKey(oldTreeEntryGrid.getEntryKey());
        IDataModel model = oldTreeEntryGrid.getModel();
        model.setDataChanged(false);
        newTreeEntryGrid.setModel(model);
        newTreeEntryGrid.setView(oldTreeEntryGrid.getView());
        return newTreeEntryGrid;
    }


    /**
     * Only the libno column is handled; it opens the clicked template's bill modally, read-only
     * when this list was opened with a viewStatus parameter (as confirmCallBack does for the
     * import list) and editable otherwise. Closing the bill comes back through closedCallBack as
     * CALLBACKKEY_EDIT, which refreshes the grid.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        //获取链接行号
        int rowIndex = hyperLinkClickEvent.getRowIndex();

        if ("libno".equals(fieldName)) {
            BillShowParameter showParameter = new BillShowParameter();
            // The row index addresses the grid's current entry rows, so the row's pk value is the
            // template id passed to the bill.
            showParameter.setPkId(gridRows.get(rowIndex).getPkValue());
            showParameter.setFormId(FORM_ID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object viewStatus = formShowParameter.getCustomParam("viewStatus");
            if (viewStatus != null) {
                showParameter.setStatus(OperationStatus.VIEW);
            } else {
                showParameter.setStatus(OperationStatus.EDIT);
            }

            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_EDIT));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * The grid is swapped before the base binding so that data binds into the subclass control
     * rather than the stock one.
     */
    public void beforeBindData(EventObject e) {
        this.enableTreeEntryGridSplitPage();
        super.beforeBindData(e);
    }


    /**
     * Unlike onGetControl, this puts the replacement into the container itself, at slot indexNo,
     * and sets it not collapsed.
     */
    private void enableTreeEntryGridSplitPage() {
        Container container = this.getView().getControl("treeflex");
        TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
        container.getItems().set(this.indexNo, treeEntryGrid);
        treeEntryGrid.setCollapse(false);
    }


    /**
     * Translates the list's merged filters into serialized QFilters stored as pageId-0, pageId-1
     * and so on, with their count under pageId-filterCnt. A parent filter carries a tree kind id
     * and is rewritten into a kind filter on that kind's localized name with the same comparison.
     * Example: filters [parent = 42, enable = 1] plus cached kind names give entries -0 (kind =
     * name of 42), -1 (enable = 1), -2 (kind in names) and filterCnt 3.
     */
    public void setFilter(SetFilterEvent e) {
        IPageCache pageCache = this.getPageCache();
        String preCacheKey = this.getView().getPageId() + "-";
        // Only the old count is removed; entries from a longer earlier run stay in the cache but
        // lie beyond the new filterCnt.
        pageCache.remove(preCacheKey + "filterCnt");
        int index = 0;
        List<QFilter> mergeQFilters = e.getMergeQFilters();
        Iterator<QFilter> iterator = mergeQFilters.iterator();

        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            // Null filters are skipped without using an index, so the stored indices stay
            // contiguous from 0.
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();

            if ("parent".equalsIgnoreCase(property)) {
                //按项目分类名称转换原有条件
                DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(filter.getValue(), "bd_projectkind");

                QFilter kindQfilter = new QFilter("kind", filter.getCP(), projectKind.getLocaleString("name").getLocaleValue());

                pageCache.put(preCacheKey + index, kindQfilter.toSerializedString());
                ++index;
            } else {
                pageCache.put(preCacheKey + index, filter.toSerializedString());
                ++index;
            }
        }
        String projectKindDataCache = this.getPageCache().get(PROJECT_KIND_DATA_LIST_CACHE_KEY);

        // Stays null until a tree rebuild has run; after that the grid only shows templates whose
        // kind is one of the authorized kind names.
        if (projectKindDataCache != null) {
            List<String> projectKindNames = SerializationUtils.fromJsonStringToList(projectKindDataCache, String.class);
            QFilter projectKindFilter = new QFilter("kind", "in", projectKindNames);

            pageCache.put(preCacheKey + index, projectKindFilter.toSerializedString());
            ++index;
        }

        pageCache.put(preCacheKey + "filterCnt", String.valueOf(index));
        // The grid is refreshed before the base setFilter call, after all cache entries for this
        // pass have been written.
        this.getView().updateView(KEY_TREEENTRYGRID);

        super.setFilter(e);
    }


    /**
     * 新建数据时标记需要重建树
     *
     * @param e 事件参数
     */
    public void createNewData(BizDataEventArgs e) {
        //通知重建树
        this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
    }

    public String getRootNodeName() {
        // Localized caption of the tree root; rebuildProjectKindTreeRoot uses it as the root text.
        return ResManager.loadKDString("项目分类", "DocDirectoryTplListPlugin_38", "pmgt-pmdc-formplugin", new Object[0]);
    }

    /**
     * 重建树根节点
     */
    protected TreeNode rebuildProjectKindTreeRoot() {
        TreeNode root = new TreeNode();
        // The fixed id lets afterBindData click and focus the root by this same id right after
        // each rebuild.
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(getRootNodeName());
        return root;
    }

    /**
     * 重新构建树
     *
     * @param treeListView 树
     * @param root         树根节点
     * @param focusNodeId  聚焦的节点id
     */
    protected void rebuildProjectKindTree(ITreeListView treeListView, TreeNode root, String focusNodeId) {

        // No rebuild happens until the base tree model and its root exist; the rebuild flag then
        // stays set, so a later afterBindData tries again.
        if (this.getTreeListView() == null || this.getTreeListView().getTreeModel() == null || this.getTreeListView().getTreeModel().getRoot() == null) {
            return;
        }
        //同时完成了重建树这个动作，清除重建树标记
        this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.FALSE.toString());
        String projectKinds = this.getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY);
        // Old nodes are removed and the new root added first; the children are attached to that
        // root object afterwards.
        treeListView.getTreeView().deleteAllNodes();
        treeListView.getTreeView().addNode(root);

        List<TreeNode> childrenNodes;
        // With no cached node list, kinds are loaded fresh under the current org's authorization
        // and their names cached; otherwise the cached node JSON is reused and the name cache
        // keeps its earlier value.
        if (StringUtils.isBlank(projectKinds)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object currentNodeId = formShowParameter.getCustomParam("currentNodeId");

            List<QFilter> filterList = new ArrayList<>();

            if (currentNodeId != null) {
                // When this list was opened for import, confirmCallBack passed the kind being
                // imported into as currentNodeId, and it is left out of the tree so templates
                // cannot be picked from that kind.
                filterList.add(new QFilter("id", "!=", Long.parseLong((String) currentNodeId)));
            }

            DynamicObject[] authorizedProjectKindList = projectKindService.getAuthorizedProjectKindList(filterList, RequestContext.get().getOrgId());
            //缓存项目分类名称
            IPageCache pageCache = this.getPageCache();

            // Names rather than ids are cached because templates record their kind by name, which
            // is what setFilter and the import callback match on.
            List<String> projectKindNames = Arrays.stream(authorizedProjectKindList).map(o -> o.getLocaleString("name").getLocaleValue()).collect(Collectors.toList());

            pageCache.put(PROJECT_KIND_DATA_LIST_CACHE_KEY, SerializationUtils.toJsonString(projectKindNames));

            //添加子节点
            childrenNodes = projectKindService.getNodes(authorizedProjectKindList);

        } else {
            childrenNodes = SerializationUtils.fromJsonStringToList(this.getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY), TreeNode.class);
        }


        // An empty child list leaves the root without children instead of assigning an empty list.
        if (!childrenNodes.isEmpty()) {
            root.setChildren(childrenNodes);
        }

        root.setIsOpened(true);

        TreeView treeView = this.getControl(TREE_VIEW);
        // Simulates a click on the focus node and then focuses the matching node looked up under
        // the rebuilt root.
        treeView.treeNodeClick(null, focusNodeId);
        treeView.focusNode(root.getTreeNode(focusNodeId));

    }

    /**
     * After the base binding, rebuilds the kind tree when flagged, shows or hides the left kind
     * panel, puts the form in view status and snapshots each grid's current selection into the
     * page cache, which autoSelect later diffs against.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //判断是不是需要重建树
        boolean needToRebuildTree = Boolean.parseBoolean(this.getPageCache().get(NEED_TO_REBUILD_TREE));

        if (needToRebuildTree) {
            //重建树根节点
            TreeNode root = rebuildProjectKindTreeRoot();

            //重建树
            rebuildProjectKindTree(this.getTreeListView(), root, root.getId());
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object kindTree = formShowParameter.getCustomParam("kindTree");
        // A missing kindTree parameter means the panel is shown; only an explicit false hides it,
        // and any non-Boolean value would fail the cast.
        boolean hasKindTree = kindTree == null || (Boolean) kindTree;

        this.getView().setVisible(hasKindTree, new String[]{"flexpanelapleft"});
        // The list itself stays in view status; templates are edited in the modal bill opened from
        // the libno link or the new operation.
        this.getView().setStatus(OperationStatus.VIEW);
        String[] treeEntryKeyArray = getTreeEntryKeyArray();
        // Stores the baseline selection for autoSelect; without it the first click would be
        // compared against an empty set.
        for (String treekey : treeEntryKeyArray) {
            String cacheKey = getCacheKey(treekey);
            Set<Integer> selectRows = getSelectRows(treekey);
            this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        }

    }

    /**
     * Grids whose selection is tracked in the page cache; only the one template grid is listed
     * here.
     */
    public String[] getTreeEntryKeyArray() {
        return new String[]{KEY_TREEENTRYGRID};
    }

    /**
     * Example: the grid key outtreeentryentity gives selectrows_tplplugin_outtreeentryentity.
     */
    protected String getCacheKey(String treekey) {
        return selectrows + "_" + treekey;
    }

    /**
     * Returns a new mutable set of the grid's selected row indices, empty when nothing is
     * selected, so callers may add to and remove from it freely.
     */
    private Set<Integer> getSelectRows(String treeKey) {
        TreeEntryGrid treeEntryGrid = this.getControl(treeKey);

        Set<Integer> selectRows = new HashSet<>();
        int[] selectedRows = treeEntryGrid.getEntryState().getSelectedRows();

        if (selectedRows != null && selectedRows.length > 0) {
            selectRows.addAll(Arrays.stream(selectedRows).boxed().collect(Collectors.toSet()));
        }

        return selectRows;

    }


    /**
     * 获取所有id
     */
    private void addAllSons(Set<Object> ids, Set<Object> parentIds) {

        // Level by level: each call loads the templates whose parent is in parentIds, adds every
        // one to ids, and recurses with only the non-leaf ones as the next parents. Example:
        // parents {1} with children 2 (leaf) and 3 (non-leaf) add both ids, and the next call
        // queries parent in {3}.
        DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS,
                new QFilter[]{new QFilter("parent", "in", parentIds)});

        //非叶子节点放入新的集合，用于加载下一层孩子节点
        Set<Object> parentPkList = new HashSet<>();
        if (sons != null && sons.length > 0) {
            for (DynamicObject son : sons) {
                if (!son.getBoolean("isleaf")) {
                    parentPkList.add(son.getPkValue());
                }
                ids.add(son.getPkValue());
            }
            addAllSons(ids, parentPkList);
        }
    }


    /**
     * 删除叶子结点，找到父没有子的更新成叶子结点
     *
     * @param deleteIds 要删除所有id
     * @param parents   叶子父索引
     */
    private void deleteDirectoryTPL(Set<Object> deleteIds, DynamicObject[] parents) {
        // 封装最后需要删除的行，直接获取所有子id
        addAllSons(deleteIds, deleteIds);
        // 删除
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_ID), deleteIds.toArray(new Object[0]));
        //修改原父的isleaf
        LinkedList<DynamicObject> updateList = new LinkedList<>();
        // After the rows are deleted, each former parent that no longer has any child row is
        // flagged leaf again; parents that still have children are left unchanged, and only the
        // flagged ones are saved.
        ORM orm = ORM.create();
        QFilter qFilter;
        boolean isExist;
        for (DynamicObject parent : parents) {
            qFilter = new QFilter("parent", "=", parent.getPkValue());
            isExist = orm.exists(FORM_ID, new QFilter[]{qFilter});
            if (!isExist) {
                parent.set("isleaf", Boolean.TRUE);
                updateList.add(parent);
            }
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Outside the root, the current node id is a project kind id that the cases below parse
        // with Long.valueOf on its string form.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();

        boolean isRoot = this.getTreeModel().getRoot().getId().equals(currentNodeId);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        List<Object> pkList = new ArrayList<>();
        // A single -1 entry means no selection and is treated like null, which leaves pkList empty
        // for the checks below.
        if (selectRows != null && (selectRows.length != 1 || selectRows[0] != -1)) {
            for (int rowIndex : selectRows) {
                pkList.add(gridRows.get(rowIndex).get("id"));
            }
        }
        // Loaded once with SELECTED_FIELDS so that each case below can read enable, isleaf, number
        // and parent without another query.
        DynamicObject[] docDirectoryTPLs = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS
                , new QFilter[]{new QFilter("id", "in", pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        boolean showConfirm = false;
        Set<Object> deleteIds = new HashSet<>();
        List<DynamicObject> updateList = new ArrayList<>();
        // Import and new require a tree kind that has no child kinds; refresh flags a tree
        // rebuild; return data hands rows to the opener; enable acts at once; disable and delete
        // act at once on leaf-only selections and otherwise leave the work to confirmCallBack.
        switch (operateKey) {
            case OPERATE_IMPORT:
                // 引入模板
                // 只有明细节点才可以引入
                boolean hasChild = false;
                if (!isRoot) {
                    // The leaf test is an existence query for any bd_projectkind row that names
                    // the current kind as its parent.
                    QFilter filter = new QFilter(FIELD_PARENT, "=", Long.valueOf(currentNodeId.toString()));
                    ORM orm = ORM.create();
                    hasChild = orm.exists("bd_projectkind", new QFilter[]{filter});
                }
                if (!isRoot && !hasChild) {
                    // The operation is not cancelled on this path; the answer to the dialog,
                    // handled in confirmCallBack under CALLBACKKEY_IMPORT, decides whether the
                    // import list opens.
                    this.getView().showConfirm(ResManager.loadKDString("引入其他模板会覆盖现有目录，请确认是否继续？", "DocDirectoryTplListPlugin_23", "pmgt-pmdc-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKKEY_IMPORT, this));
                } else {
                    if (isRoot) {
                        this.getView().showTipNotification(ResManager.loadKDString("非明细节点不可引入其他模板，请选择明细节点。", "DocDirectoryTplListPlugin_21", "pmgt-pmdc-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "bd_projectkind");
                    // For a non-root kind that has children, the tip names the kind so the user
                    // sees which node was rejected.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：非明细节点不可引入其他模板，请选择明细节点。", "DocDirectoryTplListPlugin_22", "pmgt-pmdc-formplugin", new Object[0]), projectKind.getString("name")), 3000);
                    args.setCancel(true);
                    return;
                }
                break;
            case OPERATE_REFRESH:
                // 刷新
                // 标记树需要重建
                this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
                // Focus returns to the root, and the flag set just above makes afterBindData
                // rebuild the tree when the refreshed list binds.
                this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
                break;
            case OPERATE_DONEW:
                // 新增
                // 只有明细节点才可以新增
                boolean hasChildKind = false;
                if (!isRoot) {
                    QFilter filter = new QFilter(FIELD_PARENT, "=", Long.valueOf(currentNodeId.toString()));
                    ORM orm = ORM.create();
                    hasChildKind = orm.exists("bd_projectkind", new QFilter[]{filter});
                }
                if (!isRoot && !hasChildKind) {
                    // The new bill gets the kind's localized name as kind and, when exactly one
                    // row is selected and its template loaded, that template as parent, so the new
                    // directory is created beneath it.
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(FORM_ID);
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                    parameter.setStatus(OperationStatus.ADDNEW);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_ADDNEW));
                    Map<String, Object> paramMap = new HashMap<>();
                    DynamicObject projectKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "bd_projectkind");
                    paramMap.put("kind", projectKindDO.getLocaleString("name"));
                    // 添加父节点
                    if (selectRows != null && selectRows.length == 1 && docDirectoryTPLs.length > 0) {
                        paramMap.put(FIELD_PARENT, docDirectoryTPLs[0]);
                    }
                    parameter.setCustomParams(paramMap);
                    this.getView().showForm(parameter);
                } else {
                    if (isRoot) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选中项目分类明细节点。", "DocDirectoryTplListPlugin_37", "pmgt-pmdc-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "bd_projectkind");
                    this.getView().showTipNotification(ResManager.loadKDString("请选中项目分类明细节点。", "DocDirectoryTplListPlugin_37", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case RETURN_DATA:
                // 引用
                if (pkList.isEmpty()) {
                    // 请选中至少一行
                    this.getView().showMessage(ResManager.loadKDString("没有选中行。", "DocDirectoryTplListPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The cast requires this list to have been opened through a ListShowParameter, as
                // the import list in confirmCallBack is.
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                boolean multiSelect = listShowParameter.isMultiSelect();
                // Single-select callers get one grid row back under parent; multi-select callers
                // get every selected grid row under importDirectory, which closedCallBack reads on
                // the import path.
                if (!multiSelect && selectRows.length > 1) {
                    this.getView().showMessage(ResManager.loadKDString("只能选中1行。", "DocDirectoryTplListPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Map<String, Object> returnMap = new HashMap<>();
                boolean isFail = false;
                if (!multiSelect) {
                    int selectRow = selectRows[0];
                    // 模板数据
                    returnMap.put(FIELD_PARENT, gridRows.get(selectRow));
                } else {
                    DynamicObject[] importDirectory = new DynamicObject[selectRows.length];
                    int index = 0;
                    // Selected rows are first checked for repeated libno numbers among themselves:
                    // each repeat after the first adds a message line, and any repeat cancels the
                    // return. Example: numbers A, B, A give one line for A.
                    Set<String> importSet = new HashSet<>(importDirectory.length);
                    for (int selectIndex : selectRows) {
                        DynamicObject importCurr = gridRows.get(selectIndex);

                        importDirectory[index] = importCurr;
                        // libno holds a reference object, and its number is the value compared.
                        DynamicObject numberDO = (DynamicObject) importCurr.get(FIELD_LIBNO);
                        String number = (String) numberDO.get(FIELD_NUMBER);
                        if (importSet.contains(number)) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：存在引入编码重复，无法引入。", "DocDirectoryTplListPlugin_26", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", number));
                            isFail = true;
                        } else {
                            importSet.add(number);
                        }
                        index++;
                    }
                    if (isFail) {
                        String msg = ResManager.loadKDString("存在引入编码重复，无法引入。", "DocDirectoryTplListPlugin_27", "pmgt-pmdc-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        args.setCancel(true);
                        return;
                    }

                    // numberSet, when the opener passed one, lists numbers that already exist on
                    // its side; any selected number found there also blocks the return, with one
                    // line per clash.
                    Object numberSetObject = listShowParameter.getCustomParam("numberSet");
                    if (numberSetObject != null) {
                        JSONArray numberArray = (JSONArray) numberSetObject;
                        for (index = 0; index < numberArray.size(); index++) {
                            String numberString = (String) numberArray.get(index);
                            if (importSet.contains(numberString)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：编码已经存在，无法引入。", "DocDirectoryTplListPlugin_28", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", numberString));
                                isFail = true;
                            }

                        }
                    }

                    if (isFail) {
                        String msg = ResManager.loadKDString("编码已经存在，无法引入。", "DocDirectoryTplListPlugin_29", "pmgt-pmdc-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        args.setCancel(true);
                        return;
                    }

                    returnMap.put("importDirectory", importDirectory);
                }
                // The data goes back to the opener first, then this list closes itself.
                this.getView().returnDataToParent(returnMap);
                this.getView().invokeOperation("close");
                break;
            case OPERATE_ENABLE:
                // 启用
                // 判断父级是否启用，若未启用，则跳过且提示；否则修改启用状态为已启用
                // 数据校验
                if (pkList.isEmpty()) {
                    // 请选中至少一行
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryTplListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                String oneFailMessage = "";
                // Each template that is already enabled, or whose parent is disabled, counts as a
                // failure; all others are set to 1 and saved together.
                for (DynamicObject directoryTPL : docDirectoryTPLs) {
                    String isEnable = directoryTPL.getString(FIELD_ENABLE);
                    if ("1".equals(isEnable)) {
                        failMessage.append(String.format(ResManager.loadKDString("%s：数据已为可用状态。", "DocDirectoryTplListPlugin_32", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                        oneFailMessage = ResManager.loadKDString("数据已为可用状态。", "DocDirectoryTplListPlugin_33", "pmgt-pmdc-formplugin", new Object[0]);
                        failCount++;
                        continue;
                    }
                    // A top-level template has no parent and skips the parent check.
                    DynamicObject parent = directoryTPL.getDynamicObject(FIELD_PARENT);
                    if (parent != null) {
                        if ("0".equals(parent.getString(FIELD_ENABLE))) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：父节点未启用。", "DocDirectoryTplListPlugin_34", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                            oneFailMessage = ResManager.loadKDString("启用失败，父节点未启用。", "DocDirectoryTplListPlugin_44", "pmgt-pmdc-formplugin", new Object[0]);
                            failCount++;
                            continue;
                        }
                    }
                    directoryTPL.set(FIELD_ENABLE, "1");
                    updateList.add(directoryTPL);
                }
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                if (failCount > 0) {
                    // One selected row shows only the short message of its failure; several rows
                    // show totals, success being selected rows minus failures. Example: 3
                    // selected, 1 already enabled gives 3, 2, 1.
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(oneFailMessage);
                    } else {
                        String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功启用%2$s张，失败%3$s张。", "DocDirectoryTplListPlugin_8", "pmgt-pmdc-formplugin", new Object[0]), selectRows.length, selectRows.length - failCount, failCount);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    }

                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DocDirectoryTplListPlugin_9", "pmgt-pmdc-formplugin", new Object[0]));
                }
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            case OPERATE_DISABLE:
                // 禁用
                // 数据校验
                if (pkList.isEmpty()) {
                    // 请选中至少一行
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryTplListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                // 先判断是否有子项
                for (DynamicObject directoryTPL : docDirectoryTPLs) {
                    boolean isLeaf = directoryTPL.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                if (showConfirm) {
                    // 显示确认框
                    this.getView().showConfirm(ResManager.loadKDString("禁用提示", "DocDirectoryTplListPlugin_10", "pmgt-pmdc-formplugin", new Object[0]), ResManager.loadKDString("选中目录有下级目录，此次禁用将禁用其所有下级目录，是否继续？", "DocDirectoryTplListPlugin_11", "pmgt-pmdc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKKEY_DISABLE, this));
                } else {
                    // 批量禁用
                    for (DynamicObject directoryTPL : docDirectoryTPLs) {
                        String isEnable = directoryTPL.getString(FIELD_ENABLE);
                        // Already-disabled rows fail and are not saved again; the success count
                        // below is the size of the saved list. Example: 4 selected, 1 already
                        // disabled gives 4, 3, 1.
                        if ("0".equals(isEnable)) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：数据已为禁用状态。\r\n", "DocDirectoryTplListPlugin_12", "pmgt-pmdc-formplugin", new Object[0]), directoryTPL.getString(FIELD_NUMBER)));
                            failCount++;
                            continue;
                        }
                        // 修改启用状态为禁用
                        directoryTPL.set(FIELD_ENABLE, "0");
                        updateList.add(directoryTPL);
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                    if (failCount > 0) {
                        if (selectRows.length == 1) {
                            this.getView().showTipNotification(failMessage.toString());
                        } else {
                            String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryTplListPlugin_13", "pmgt-pmdc-formplugin", new Object[0]), selectRows.length, updateList.size(), failCount);
                            this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        }
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryTplListPlugin_14", "pmgt-pmdc-formplugin", new Object[0]));
                    }
                    this.getView().updateView(KEY_TREEENTRYGRID);
                }
                break;
            case OPERATE_DELETE:
                // 删除
                // 数据校验
                if (pkList.isEmpty()) {
                    // 请选中至少一行
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DocDirectoryTplListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                // 先判断是否有子项
                for (DynamicObject directoryTPL : docDirectoryTPLs) {
                    boolean isLeaf = directoryTPL.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                if (showConfirm) {
                    // 显示确认框
                    this.getView().showConfirm(ResManager.loadKDString("删除提示", "DocDirectoryTplListPlugin_15", "pmgt-pmdc-formplugin", new Object[0]), ResManager.loadKDString("选中模板目录有下级目录，此次删除将删除其所有下级目录，是否继续？", "DocDirectoryTplListPlugin_16", "pmgt-pmdc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                } else {
                    // 是叶子结点，批量删除
                    // 找到它的父的id
                    // 找到对应的parent
                    LinkedList<Object> parentIdList = new LinkedList<>();
                    for (DynamicObject directoryTPL : docDirectoryTPLs) {
                        // 1.获取启用状态
                        String isEnable = directoryTPL.getString(FIELD_ENABLE);
                        // 2.判断是否启用，禁用的不允许删除
                        if ("0".equals(isEnable)) {
                            failMessage.append(directoryTPL.getString(FIELD_NUMBER));
                            failMessage.append(ResManager.loadKDString("数据已禁用，不能删除。", "DocDirectoryTplListPlugin_17", "pmgt-pmdc-formplugin", new Object[0]));
                            failMessage.append("\r\n");
                            failCount++;
                        } else {
                            // 3.判断是否被引用
                            boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(FORM_ID, directoryTPL.getPkValue());
                            if (isRefrenced) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：数据已被其他单据引用", "DocDirectoryTplListPlugin_40", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                                failCount++;
                                continue;
                            }
                            deleteIds.add(directoryTPL.getPkValue());
                            DynamicObject parent = directoryTPL.getDynamicObject(FIELD_PARENT);
                            if (parent != null) {
                                parentIdList.add(parent.getPkValue());
                            }
                        }
                    }
                    QFilter qFilter = new QFilter("id", "in", parentIdList);
                    // Parents are loaded with SELECTED_FIELDS so deleteDirectoryTPL can set their
                    // isleaf and save them.
                    DynamicObject[] parents = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
                    // 删除最后一层
                    deleteDirectoryTPL(deleteIds, parents);
                    if (failCount > 0) {
                        if (selectRows.length == 1) {
                            this.getView().showTipNotification(failMessage.toString());
                        } else {
                            // Example: 3 rows selected and 1 of them referenced gives 3 in all, 2
                            // deleted and 1 failed.
                            String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryTplListPlugin_19", "pmgt-pmdc-formplugin", new Object[0]), deleteIds.size() + failCount, deleteIds.size(), failCount);
                            this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        }
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryTplListPlugin_20", "pmgt-pmdc-formplugin", new Object[0]));
                    }
                    this.getView().updateView(KEY_TREEENTRYGRID);
                }
                break;
            default:
                break;
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the forms this plugin opens: the import list under CALLBACKKEY_IMPORT, and the
        // template bill opened for new or for edit, which both only refresh the grid.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object currentNodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
        switch (actionId) {
            case CALLBACKKEY_IMPORT:
                Object returnMap = closedCallBackEvent.getReturnData();
                // No return data means the import list was closed without a choice, and nothing is
                // deleted or copied.
                if (returnMap != null) {
                    Map<String, Object> map = (HashMap<String, Object>) returnMap;
                    // importDirectory is only filled by a multi-select return, and confirmCallBack
                    // opens the import list as multi-select.
                    Object importDirectory = map.getOrDefault("importDirectory", null);
                    if (importDirectory != null) {
                        // 删除当前分类下的所有目录
                        DynamicObject projectKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "bd_projectkind");
                        QFilter kindQfilter = new QFilter("kind", "=", projectKindDO.getLocaleString("name").getLocaleValue());
                        DeleteServiceHelper.delete(FORM_ID, new QFilter[]{kindQfilter});
                        // 新增选中的
                        DynamicObject[] importDirectorys = (DynamicObject[]) importDirectory;
                        // Ids are deduplicated and the templates reloaded in full from the entity,
                        // so each copy gets every stored field rather than only the grid's
                        // columns.
                        Set<Long> ids = new HashSet<>(importDirectorys.length);
                        for (DynamicObject importDirectoryDo : importDirectorys) {
                            ids.add(Long.parseLong(importDirectoryDo.getPkValue().toString()));
                        }
                        DynamicObject[] toAddDirectorys = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(FORM_ID));
                        // 解决关联id的问题
                        Map<Long, Integer> parentMap = new HashMap<>(toAddDirectorys.length);
                        DynamicObject[] newDirectory = new DynamicObject[toAddDirectorys.length];
                        ORM orm = ORM.create();
                        // One new id per copy is allocated in a single call; each copy uses its id
                        // as both id and masterid.
                        long[] entryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType(FORM_ID), toAddDirectorys.length);
                        for (int index = 0; index < toAddDirectorys.length; index++) {
                            DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                            DynamicObjectUtils.copy(toAddDirectorys[index], newDirectoryDO);
                            long pkid = entryIds[index];
                            newDirectoryDO.set("id", pkid);
                            newDirectoryDO.set("masterid", pkid);
                            // Maps each source template id to its index in the array, so the
                            // second pass below can find the copy of a parent.
                            parentMap.put(Long.parseLong(toAddDirectorys[index].getPkValue().toString()), index);
                            // kind is set from the name property of the current kind, placing
                            // every copy under it.
                            newDirectoryDO.set("kind", projectKindDO.get("name"));
                            newDirectory[index] = newDirectoryDO;
                        }
                        // A second pass is needed because a child can come before its parent in
                        // the array. Every copy must exist before parents can be relinked.
                        // Example: A (id 10) and its child B (id 11, parent 10) get new ids 900
                        // and 901, and parentMap is {10→0, 11→1}. B's copy then points at
                        // newDirectory[0], which is id 900. A copy whose parent was not imported
                        // goes to the top.
                        for (int index = 0; index < toAddDirectorys.length; index++) {
                            Object parent = newDirectory[index].get("parent");
                            if (parent != null) {
                                Object parentID = ((DynamicObject) parent).getPkValue();
                                Integer parentIndex = parentMap.getOrDefault((Long) parentID, -1);
                                newDirectory[index].set("parent", parentIndex != -1 ? newDirectory[parentIndex] : null);
                            }
                        }
                        // All copies, parents and children alike, are saved in one call.
                        SaveServiceHelper.save(newDirectory);
                        // 刷新视图
                        this.getView().updateView(KEY_TREEENTRYGRID);
                    }
                }
                break;
            // Both bill callbacks only refresh the grid, then run on into default, which ends the
            // switch.
            case CALLBACKKEY_ADDNEW:
            case CALLBACKKEY_EDIT:
                this.getView().updateView(KEY_TREEENTRYGRID);
            default:
                break;
        }

    }

    private void addAllEnableSons(Set<DynamicObject> enableSonList, List<Object> parentIds) {
        // Level by level, loads the enabled children of parentIds, marks each disabled in memory,
        // adds it to the set and recurses with all of them as next parents; the caller does the
        // saving. Disabled children are not loaded, so nothing beneath them is visited. An empty
        // parent list ends the recursion without a query.
        if (parentIds.size() > 0) {
            QFilter qFilter = new QFilter("parent", "in", parentIds);
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] enableSons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
            //本层节点放入新的集合，用于加载下一层孩子节点
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (enableSons != null && enableSons.length > 0) {
                for (DynamicObject son : enableSons) {
                    son.set("enable", "0");
                    enableSonList.add(son);
                    parentPkList.add(son.getPkValue());
                }
            }
            addAllEnableSons(enableSonList, parentPkList);
        }
    }

    private void getAllLeafSons(Set<DynamicObject> leafSons, List<Object> parentIds) {
        // Collects leaf descendants of parentIds at any depth, whatever their enable state;
        // non-leaf descendants are walked through but not collected, and an empty list ends the
        // recursion.
        if (parentIds.size() > 0) {

            QFilter qFilter = new QFilter("parent", "in", parentIds);
            DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
            //非叶子节点放入新的集合，用于加载下一层孩子节点
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (sons != null && sons.length > 0) {
                for (DynamicObject son : sons) {
                    if (son.getBoolean(FIELD_ISLEAF)) {
                        leafSons.add(son);
                    } else {
                        parentPkList.add(son.getPkValue());
                    }
                }
            }
            getAllLeafSons(leafSons, parentPkList);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Re-reads the current grid selection, since the dialog event does not carry it, and then
        // finishes the operation the dialog belongs to: cascading disable, cascading delete or
        // opening the import list. Other callback ids or answers do nothing beyond the base call.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        ArrayList<Object> pkList = new ArrayList<>();
        if (selectRows != null && (selectRows.length != 1 || selectRows[0] != -1)) {
            for (int rowIndex : selectRows) {
                pkList.add(gridRows.get(rowIndex).get("id"));
            }
        }
        DynamicObject[] docDirectoryTPLs = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS
                , new QFilter[]{new QFilter("id", "in", pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        Set<DynamicObject> updateList = new HashSet<>();
        HashSet<Object> deleteIds = new HashSet<>();
        // Each selected enabled row is disabled, enabled descendants of the non-leaf ones are
        // added through addAllEnableSons, and everything goes out in one save; the success count
        // includes those descendants. Example: one non-leaf with 2 enabled children plus one
        // already-disabled row gives 4, 3, 1.
        if (CALLBACKKEY_DISABLE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //禁用状态回调
            ArrayList<Object> parentIds = new ArrayList<>();
            for (DynamicObject directoryTPL : docDirectoryTPLs) {
                String isEnable = directoryTPL.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)) {
                    failMessage.append(String.format(ResManager.loadKDString("%s：数据已为禁用状态。\r\n", "DocDirectoryTplListPlugin_12", "pmgt-pmdc-formplugin", new Object[0]), directoryTPL.getString(FIELD_NUMBER)));
                    failCount++;
                } else {
                    boolean isLeaf = directoryTPL.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        parentIds.add(directoryTPL.getPkValue());
                    }
                    // 修改启用状态为禁用，下级目录随后一并禁用
                    directoryTPL.set(FIELD_ENABLE, "0");
                    updateList.add(directoryTPL);
                }
            }
            addAllEnableSons(updateList, parentIds);
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(failMessage.toString());
                } else {
                    String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryTplListPlugin_13", "pmgt-pmdc-formplugin", new Object[0]), updateList.size() + failCount, updateList.size(), failCount);
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryTplListPlugin_14", "pmgt-pmdc-formplugin", new Object[0]));
            }
            this.getView().updateView(KEY_TREEENTRYGRID);
        } else {
            // For each enabled, unreferenced row: a non-leaf fails when a leaf below it is
            // referenced or a row in its subtree is disabled; otherwise the row is queued, and
            // deleteDirectoryTPL then widens deleteIds to every descendant before deleting.
            if (CALLBACKKEY_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 删除回调
                LinkedList<Object> parentIdList = new LinkedList<>();
                for (DynamicObject directoryTPL : docDirectoryTPLs) {
                    // 1.获取启用状态
                    String isEnable = directoryTPL.getString(FIELD_ENABLE);
                    // 2.判断是否启用，禁用的不允许删除
                    if ("0".equals(isEnable)) {
                        failMessage.append(directoryTPL.getString(FIELD_NUMBER));
                        failMessage.append(ResManager.loadKDString("数据已禁用，不能删除。", "DocDirectoryTplListPlugin_17", "pmgt-pmdc-formplugin", new Object[0]));
                        failMessage.append("\r\n");
                        failCount++;
                    } else {
                        // 3.判断是否被引用
                        boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(FORM_ID, directoryTPL.getPkValue());
                        if (isRefrenced) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：数据已被其他单据引用。", "DocDirectoryTplListPlugin_41", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                            failCount++;
                            continue;
                        }
                        boolean isLeaf = directoryTPL.getBoolean(FIELD_ISLEAF);
                        if (!isLeaf) {
                            HashSet<DynamicObject> leafSons = new HashSet<>();
                            ArrayList<Object> queryParentList = new ArrayList<>();
                            queryParentList.add(directoryTPL.getPkValue());
                            // leafSons ends up holding the leaves at any depth beneath this row.
                            getAllLeafSons(leafSons, queryParentList);
                            boolean isLeafRefrenced = false;
                            boolean isDisable = false;
                            // The loop stops at the first disabled or referenced leaf. A disabled
                            // leaf stops it with isLeafRefrenced still false, and the descendant scan
                            // below then reports it.
                            for (DynamicObject leaf : leafSons) {
                                isLeafRefrenced = BaseDataRefrenceHelper.isRefrenced(FORM_ID, leaf.getPkValue());
                                isDisable = "0".equals(leaf.get(FIELD_ENABLE));
                                if (isDisable || isLeafRefrenced) {
                                    break;
                                }
                            }
                            if (isLeafRefrenced) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：其下目录数据已被其他单据引用。", "DocDirectoryTplListPlugin_42", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                                failCount++;
                                continue;
                            }
                            // Second walk gathers every descendant, leaf or not, so their enable
                            // flags can be checked; the row itself is in the set but has already
                            // passed the enable check.
                            HashSet<Object> childrenIds = new HashSet<>();
                            childrenIds.add(directoryTPL.getPkValue());
                            addAllSons(childrenIds, childrenIds);
                            DynamicObject[] allChildren = BusinessDataServiceHelper.load(childrenIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(FORM_ID));
                            for (DynamicObject child : allChildren) {
                                isDisable = "0".equals(child.get(FIELD_ENABLE));
                                if (isDisable) {
                                    break;
                                }
                            }
                            if (isDisable) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：其下级目录已被禁用。", "DocDirectoryTplListPlugin_39", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directoryTPL.getString(FIELD_NUMBER)));
                                failCount++;
                                continue;
                            }
                        }

                        deleteIds.add(directoryTPL.getPkValue());
                        DynamicObject parent = directoryTPL.getDynamicObject(FIELD_PARENT);
                        if (parent != null) {
                            parentIdList.add(parent.getPkValue());
                        }
                    }
                }
                // Parents of the queued rows are loaded so that deleteDirectoryTPL can flag those
                // left without children as leaves.
                QFilter qFilter = new QFilter("id", "in", parentIdList);
                DynamicObject[] parents = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS, new QFilter[]{qFilter});
                // 删除选中目录及其所有下级目录
                deleteDirectoryTPL(deleteIds, parents);
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(failMessage.toString());
                    } else {
                        // The counts use deleteIds after deleteDirectoryTPL has added all
                        // descendant ids, so removed subdirectories count as successes. Example:
                        // one parent with 2 children deleted and one other row failing gives 4, 3,
                        // 1.
                        String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryTplListPlugin_19", "pmgt-pmdc-formplugin", new Object[0]), deleteIds.size() + failCount, deleteIds.size(), failCount);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    }

                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryTplListPlugin_20", "pmgt-pmdc-formplugin", new Object[0]));
                }
                this.getView().updateView(KEY_TREEENTRYGRID);
            } else {
                // Import confirmed: opens a multi-select list of enabled templates from other
                // kinds, with a close callback under the same id, so closedCallBack replaces this
                // kind's templates with copies of the picked rows.
                if (CALLBACKKEY_IMPORT.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 创建列表对象
                    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(FORM_ID, false, 3, true);
                    // 回调标识,作回调区分使用
                    Object currentNodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
                    CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
                    listShowParameter.setCloseCallBack(closeCallBack);
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", true));
                    DynamicObject projectKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()), "bd_projectkind");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("kind", "!=", projectKindDO.getLocaleString("name").getLocaleValue()));
                    // rebuildProjectKindTree and hyperLinkClick read these two parameters when the
                    // opened list runs this plugin: currentNodeId leaves this kind out of its
                    // tree, and viewStatus makes its libno links open read-only.
                    listShowParameter.setCustomParam("currentNodeId", currentNodeId);
                    listShowParameter.setMultiSelect(true);
                    listShowParameter.setCustomParam("viewStatus", OperationStatus.VIEW);
                    // 显示列表
                    getView().showForm(listShowParameter);
                }
            }
        }

    }

    /**
     * 单击
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        // In a single-select list a click narrows the selection to the clicked row whenever
        // something is selected. In the multi-select pmdc_docdirectoryf7 form the click also runs
        // auto-selection of related rows.
        String fieldKey = cellClickEvent.getFieldKey();
        String formId = this.getView().getFormShowParameter().getFormId();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        TreeEntryGrid grid = (TreeEntryGrid) cellClickEvent.getSource();
        int row = cellClickEvent.getRow();
        int[] selectRows = grid.getSelectRows();
        if (!isMultiSelect && selectRows != null && selectRows.length > 0) {
            grid.selectRows(new int[]{row}, row);
        }

        if (isMultiSelect && "pmdc_docdirectoryf7".equals(formId)) {
            if (!(cellClickEvent.getSource() instanceof TreeEntryGrid)) {
                return;
            }
            processAutoSelect(cellClickEvent, fieldKey);
        }


    }

    /**
     * When the includetreeclick field exists and is false, auto-selection is off. If the click
     * left nothing selected and fixed rows exist for this grid, those rows are selected again
     * first; autoSelect then compares the grid against the cached snapshot.
     */
    private synchronized void processAutoSelect(EventObject evt, String fieldKey) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) evt.getSource();
        //判断是不是需要自动选择勾选节点
        Control control = this.getControl("includetreeclick");
        if (control != null) {
            Boolean includetree = (Boolean) this.getModel().getValue("includetreeclick");
            if (!includetree) {
                return;
            }
        }

        String treekey = treeEntryGrid.getKey();
        String cacheKey = this.getCacheKey(treekey);
        Set<Integer> selectRows = this.getSelectRows(treekey);
        if (selectRows.size() == 0) {
            //清空操作
            //合并固定选中行
            Map<String, int[]> treeFixedSeletedRowMap = this.getTreeFixedSeletedRowMap();
            int[] fixedRows = treeFixedSeletedRowMap.get(treekey);
            //存在固定选中行
            if (fixedRows != null && fixedRows.length > 0) {
                Set<Integer> fixedSelectedRow = Arrays.stream(fixedRows).boxed().collect(Collectors.toSet());
                this.unSelectAll(treeEntryGrid, this.getCacheKey(treekey), selectRows, fixedSelectedRow);
            }
        }
        this.autoSelect(treekey, cacheKey);
    }

    /**
     * Returns a new empty map when nothing is cached; otherwise the cached JSON is parsed into
     * grid key and row index arrays.
     */
    public Map<String, int[]> getTreeFixedSeletedRowMap() {
        Map<String, int[]> map = new HashMap<>();
        String fixedSelectedRowMapCacheStr = this.getPageCache().get(fixedSeletedRowMapKey);
        if (fixedSelectedRowMapCacheStr != null) {
            map = JSON.parseObject(fixedSelectedRowMapCacheStr, new TypeReference<HashMap<String, int[]>>() {
            });
        }
        return map;
    }


    /**
     * The fixed rows are merged into the selection, the result is cached, and it is applied to the
     * grid. selectRowArray[0] requires a non-empty set, which holds because the caller only comes
     * here with at least one fixed row.
     */
    private void unSelectAll(TreeEntryGrid treeEntryGrid, String cacheKey, Set<Integer> selectRows, Set<Integer> fixedSelectedRow) {
        selectRows.addAll(fixedSelectedRow);
        this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        int[] selectRowArray = selectRows.stream().mapToInt(o -> o).toArray();
        //重新选中
        treeEntryGrid.selectRows(selectRowArray, selectRowArray[0]);
    }

    /**
     * Walks up through pid links among the grid rows, adding each ancestor's row index; it stops
     * at a pid of null or 0, or when the parent is not among the rows. Example: row 5 whose pid is
     * the id of row 2, whose pid is 0, gives {2}.
     */
    private Set<Integer> getParents(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows) {
        Long pid = (Long) curRow.get("pid");
        if (pid != null && !pid.equals(0L)) {
            Object[] rowparent = this.findRowEntity(entries, pid);
            if (rowparent == null) {
                return resultRows;
            }
            Integer prow = (Integer) rowparent[0];
            DynamicObject parent = (DynamicObject) rowparent[1];
            if (rowparent[1] != null) {
                resultRows.add(prow);
                return this.getParents(entries, parent, resultRows);
            } else {
                throw new KDBizException(ResManager.loadKDString("目录树异常", "DocDirectoryTplListPlugin_25", "pmgt-pmdc-formplugin", new Object[0]));
            }
        } else {
            return resultRows;
        }
    }

    /**
     * Compares the grid's selection with the cached snapshot to find the clicked row: more rows
     * than cached means a row was checked, otherwise one was unchecked. Checking adds all
     * ancestors and descendants; unchecking a non-fixed row removes it, its descendants and any
     * ancestors left with no selected child; unchecking a fixed row puts it back. The result is
     * applied to the grid and cached as the new snapshot.
     */
    private void autoSelect(String treekey, String cacheKey) {
        String selectRowsStr = this.getPageCache().get(cacheKey);
        Set<Integer> selectCache = new HashSet<>();
        if (selectRowsStr != null) {
            selectCache = JSON.parseObject(selectRowsStr, new TypeReference<HashSet<Integer>>() {
            });
        }
        // Two separate sets are read: selectRows is consumed by the comparison, while
        // newSelectRows becomes the result.
        Set<Integer> selectRows = this.getSelectRows(treekey);
        Set<Integer> newSelectRows = this.getSelectRows(treekey);
        int clickRow = -1;
        boolean isSelect = false;

        Optional<Integer> clickRowOption;
        // Example: cache {1, 2} and grid {1, 2, 4} find checked row 4; cache {1, 2, 4} and grid
        // {1, 4} find unchecked row 2. Only the first differing row found is handled.
        if (selectRows.size() > selectCache.size()) {
            isSelect = true;
            selectRows.removeAll(selectCache);
            clickRowOption = selectRows.stream().findFirst();
        } else {
            isSelect = false;
            selectCache.removeAll(selectRows);
            clickRowOption = selectCache.stream().findFirst();
        }

        // Equal sets leave no differing row, and nothing is changed or cached.
        if (clickRowOption.isPresent()) {
            clickRow = clickRowOption.get();
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(treekey, clickRow);
            DynamicObjectCollection entries = this.getModel().getEntryEntity(treekey);
            if (isSelect) {
                Set<Integer> parents = this.getParents(entries, rowEntity, new HashSet<>());
                Set<Integer> children = this.getChildren(entries, rowEntity, new HashSet<>());
                newSelectRows.addAll(parents);
                newSelectRows.addAll(children);
            } else if (!this.isFixedSelectRow(treekey, clickRow)) {
                this.removeNoChildrenParents(entries, rowEntity, clickRow, newSelectRows);
                Set<Integer> children = this.getChildren(entries, rowEntity, new HashSet<>());
                newSelectRows.removeAll(children);
            } else {
                newSelectRows.add(clickRow);
            }
            int[] newSelectRowArray = newSelectRows.stream().mapToInt(o -> o).toArray();
            TreeEntryGrid treeEntryGrid = this.getControl(treekey);
            treeEntryGrid.selectRows(newSelectRowArray, clickRow);
            this.getPageCache().put(cacheKey, JSON.toJSONString(newSelectRows));
        }
    }

    /**
     * Removes curRow from the selection, then looks at its parent: if another selected row still
     * has that parent, the walk stops; otherwise it repeats for the parent. Example: rows 1 and 2
     * under row 0; unchecking 2 while 1 is selected keeps 0, but with 1 unselected row 0 is
     * removed too. A parent not among the rows ends the walk at the null check.
     */
    private void removeNoChildrenParents(DynamicObjectCollection entries, DynamicObject rowEntity, int curRow, Set<Integer> selectRows) {
        if (rowEntity == null) {
            return;
        }
        Long pid = (Long) rowEntity.get("pid");
        selectRows.remove(curRow);
        if (pid != null && !pid.equals(0L)) {
            DynamicObject entity;
            Long entityPid;
            Long id;
            boolean hasChildren = false;
            int row = -1;
            DynamicObject noChildrenParent = null;
            for (int i = 0; i < entries.size(); ++i) {
                entity = entries.get(i);
                entityPid = (Long) entity.get("pid");
                id = (Long) entity.get("id");
                if (row == -1 && pid.equals(id)) {
                    noChildrenParent = entity;
                    row = i;
                }

                if (pid.equals(entityPid) && selectRows.contains(i)) {
                    hasChildren = true;
                }
            }

            if (hasChildren) {
                return;
            }
            this.removeNoChildrenParents(entries, noChildrenParent, row, selectRows);
        }

    }


    /**
     * True when the row appears in the fixed-row array cached for this grid key.
     */
    private boolean isFixedSelectRow(String treeKey, int row) {
        Map<String, int[]> treeFixedSeletedRowMap = this.getTreeFixedSeletedRowMap();
        int[] fixedRows = treeFixedSeletedRowMap.get(treeKey);
        if (fixedRows != null) {
            long count = Arrays.stream(fixedRows).filter((i) -> {
                return i == row;
            }).count();
            if (count > 0L) {
                return true;
            }
        }

        return false;
    }


    /**
     * Depth-first: adds every descendant's row index via pid, using findChildren at each level,
     * filling resultRows in place and returning it.
     */
    private Set<Integer> getChildren(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows) {
        if (curRow == null) {
            return resultRows;
        }
        Long id = (Long) curRow.get("id");
        List<Object[]> children = this.findChildren(entries, id);
        if (children != null && children.size() > 0) {
            for (Object[] child : children) {
                resultRows.add((Integer) child[0]);
                this.getChildren(entries, (DynamicObject) child[1], resultRows);
            }
        } else {
            return resultRows;
        }
        return resultRows;
    }

    /**
     * Scans every row for each call, so a full descendant walk costs one pass over the rows per
     * visited row.
     */
    private List<Object[]> findChildren(DynamicObjectCollection entries, Long id) {
        List<Object[]> rowObjects = new ArrayList<>();
        //按分录行顺序查找直接子节点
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
     * Returns {row index, row} for the first row with this id, or null when no row matches.
     */
    private Object[] findRowEntity(DynamicObjectCollection entries, Long id) {
        Object[] rowObject = null;
        for (int i = 0; i < entries.size(); i++) {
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

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Enter in the tree search box steps through matching project kinds. New text queries the
     * authorized kinds whose name contains it and caches their ids with position 0; the same text
     * again reuses the cached ids and stored position. The node at that position is focused, shown
     * and clicked, then the position moves on. Example: 3 matches give positions 0, 1, 2, then 0
     * again.
     */
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // Empty text is ignored and leaves the earlier search text, results and position
        // untouched.
        if (null == searchText || searchText.length() == 0) {
            return;
        }
        if ("treesearchap".equals(searchKey)) {
            String oldSearchText = pageCache.get(OLD_TREE_SEARCH_TEXT_KEY);
            String searchPos;
            if (oldSearchText != null && oldSearchText.equals(searchText)) {
                //同一搜索文本，继续定位下一个结果
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            } else {
                pageCache.put(OLD_TREE_SEARCH_TEXT_KEY, searchText);
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("name", "like", "%" + searchText + "%"));
                DynamicObject[] authorizedProjectKindList = projectKindService.getAuthorizedProjectKindList(filterList, RequestContext.get().getOrgId());
                pageCache.put(SEARCH_RESULT_KEY, SerializationUtils.toJsonString(Arrays.stream(authorizedProjectKindList).map(DataEntityBase::getPkValue).collect(Collectors.toList())));
                searchPos = "0";
                pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            }
            List<Long> searchResult = SerializationUtils.fromJsonStringToList(pageCache.get(SEARCH_RESULT_KEY), Long.class);
            // With no match a tip is shown; the text stays cached, so repeating it shows the tip
            // again without a new query.
            if (searchResult == null || searchResult.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "DocDirectoryTplListPlugin_43", "pmgt-pmdc-formplugin", new Object[0]));
                return;
            }
            if (Integer.parseInt(searchPos) < searchResult.size()) {
                Long node = searchResult.get(Integer.parseInt(searchPos));
                if (node != null) {
                    TreeView treeView = this.getView().getControl(TREE_VIEW);
                    // The node is built with only the kind id, which is all the focus, show and
                    // click calls below use.
                    TreeNode searchPosNode = new TreeNode("", node.toString(), "");
                    treeView.focusNode(searchPosNode);
                    treeView.showNode(searchPosNode.getId());
                    treeView.treeNodeClick("", searchPosNode.getId());
                }
            }
            //到达末尾后从头开始
            if (Integer.parseInt(searchPos) + 1 >= searchResult.size()) {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
            } else {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, Integer.parseInt(searchPos) + 1 + "");
            }
        }
    }
}
