/*
 * Fills a tree entry grid from the records of one entity each time it binds. bindData reads the
 * filters cached for the page, loads the matching records with the grid's extra columns, groups
 * them by parent and hands the groups to addRows, which writes them depth first. Subclasses pick
 * the entity and the key column through the protected constructor, and the no-argument one serves
 * directories keyed by number. Until the page cache holds a filter count the grid is left empty.
 */
package kd.pmgt.pmdc.business.directory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资料目录树形分录控件
 * <p>
 * 绑定数据时（表单绑定或 updateView）读取列表 setFilter 存入页面缓存的过滤条件（"&lt;pageId&gt;-0" …
 * "&lt;pageId&gt;-filterCnt"），加载符合条件的目录，按上级在前、下级在后填入树形分录：id = 目录 id，
 * pid = 上级目录 id（顶层为 0），关键列 = 目录本身，其余列取目录的同名字段。
 */
public class DocDirectoryTreeEntryGrid extends TreeEntryGrid {

    /**
     * 顶层记录的分组键
     */
    private static final String TOP = "";

    /**
     * 分录数据来源实体
     */
    private final String entityId;

    /**
     * 存放记录本身的分录列（超链接列）
     */
    private final String keyColumn;

    public DocDirectoryTreeEntryGrid() {
        this("pmdc_docdirectory", "number");
    }

    protected DocDirectoryTreeEntryGrid(String entityId, String keyColumn) {
        this.entityId = entityId;
        this.keyColumn = keyColumn;
    }

    @Override
    public void bindData() {
        // The rows are cleared first so that each bind rebuilds the grid instead of appending to
        // the previous load.
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        rows.clear();
        // 重新加载后原选中行已失效
        selectRows(new int[0], 0);
        List<QFilter> filters = getCachedFilters();
        // With no cached filter count the grid stays empty rather than loading every record.
        if (filters == null) {
            return;
        }
        // 分录中除 id、pid 和关键列外，取记录同名字段的列
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<String> columns = new ArrayList<>();
        StringBuilder fields = new StringBuilder("id,number,parent");
        for (DynamicProperty column : rows.getDynamicObjectType().getProperties()) {
            String name = column.getName();
            // For example, on the default grid with columns id, pid, number, name and memo, where
            // the entity has no memo field, only name is copied and the select list becomes
            // id,number,parent,name.
            if (!"id".equals(name) && !"pid".equals(name) && !keyColumn.equals(name) && entityType.getProperty(name) != null) {
                columns.add(name);
                fields.append(',').append(name);
            }
        }
        // Ordering by number sets the order of siblings, because the LinkedHashMap and the lists
        // built below keep insertion order.
        DynamicObject[] records = BusinessDataServiceHelper.load(entityId, fields.toString(), filters.toArray(new QFilter[0]), "number");
        Map<String, DynamicObject> recordMap = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            recordMap.put(String.valueOf(record.getPkValue()), record);
        }
        // 按上级分组（以 id 的字符串形式为键），上级不在结果中的记录作为顶层
        Map<String, List<DynamicObject>> childrenMap = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            // parent_id is turned into a string to match the keys of recordMap; a null parent
            // becomes the string null, which matches no loaded pk here, so that record goes under
            // TOP.
            String parentId = String.valueOf(record.get("parent_id"));
            String key = recordMap.containsKey(parentId) ? parentId : TOP;
            childrenMap.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
        }
        // The walk starts at TOP with pid 0L, so every top record is written with pid 0.
        addRows(rows, childrenMap, TOP, 0L, columns);
    }

    /**
     * 按树的先序把 parentId 的下级逐个加入分录：上级在前，下级紧随其后。
     */
    private void addRows(DynamicObjectCollection rows, Map<String, List<DynamicObject>> childrenMap, String key, Object parentId, List<String> columns) {
        List<DynamicObject> children = childrenMap.get(key);
        // A record with no group in childrenMap has no loaded children, and this ends the
        // recursion.
        if (children == null) {
            return;
        }
        for (DynamicObject record : children) {
            DynamicObject row = rows.addNew();
            row.set("id", record.getPkValue());
            row.set("pid", parentId);
            // The key column holds the record object itself, not one of its field values.
            row.set(keyColumn, record);
            for (String column : columns) {
                row.set(column, record.get(column));
            }
            // Recursing right after each row keeps a subtree directly under its parent; loaded A,
            // B and A1 (parent A) give rows A, A1, B.
            addRows(rows, childrenMap, String.valueOf(record.getPkValue()), record.getPkValue(), columns);
        }
    }

    /**
     * 读取 setFilter 缓存的过滤条件；尚未设置过滤条件时返回 null。
     */
    private List<QFilter> getCachedFilters() {
        IPageCache pageCache = getView().getPageCache();
        String preCacheKey = getView().getPageId() + "-";
        // For page P1 the count is read at P1-filterCnt and the filters at P1-0, P1-1 and so on.
        String filterCnt = pageCache.get(preCacheKey + "filterCnt");
        if (filterCnt == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        // Integer.parseInt throws NumberFormatException if the cached count is not a number.
        int count = Integer.parseInt(filterCnt);
        for (int index = 0; index < count; index++) {
            String filter = pageCache.get(preCacheKey + index);
            // An index with no cached value is skipped, so the list can be shorter than the count.
            if (filter != null) {
                filters.add(QFilter.fromSerializedString(filter));
            }
        }
        // A count of 0 returns an empty list, not null, so bindData goes on to load with an empty
        // filter array instead of stopping.
        return filters;
    }
}
