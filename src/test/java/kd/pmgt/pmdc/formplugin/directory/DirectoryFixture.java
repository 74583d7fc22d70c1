package kd.pmgt.pmdc.formplugin.directory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records for the directory and template tests, and the grid actions they share.
 */
public final class DirectoryFixture {
    public static final long USER = 1001L;
    public static final long ORG = 2001L;
    public static final String GRID = "outtreeentryentity";

    private DirectoryFixture() {
    }

    public static void reset() {
        ORM.reset();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(ORG);
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** A library; authorized ones are granted to the current user. */
    public static DynamicObject lib(String name, boolean authorized) {
        DynamicObject lib = BusinessDataServiceHelper.newDynamicObject("pmdc_doclibname");
        lib.set("number", name);
        lib.set("name", name);
        if (authorized) {
            lib.getDynamicObjectCollection("authuserentry").addNew().set("authuserid", USER);
        }
        SaveServiceHelper.save(new DynamicObject[]{lib});
        return lib;
    }

    /** A directory (owner = library) or template (owner = kind name) under parent, which stops being a leaf. */
    public static DynamicObject node(String entity, Object owner, DynamicObject parent, String number) {
        if (parent != null) {
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
        return save(entity, "number", number, "name", number + "名", "parent", parent,
                entity.endsWith("tpl") ? "kind" : "doclibname", owner, "level", parent == null ? 1 : parent.getInt("level") + 1);
    }

    public static Launcher list(String formId, boolean multi) {
        return Launcher.show(ShowFormHelper.createShowListForm(formId, multi));
    }

    /** A list opened with one custom param. */
    public static Launcher list(String formId, boolean multi, String param, Object value) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, multi);
        parameter.setCustomParam(param, value);
        return Launcher.show(parameter);
    }

    /** Selects the rows of records and runs an operation. */
    public static void run(Launcher view, String operation, DynamicObject... records) {
        select(view, records);
        view.invokeOperation(operation);
    }

    /** The last confirm's message and detail. */
    public static String confirm(Launcher view) {
        Object[] confirm = view.getConfirms().get(view.getConfirms().size() - 1);
        return confirm[0] + "|" + confirm[1];
    }

    public static void click(Launcher view, Object nodeId) {
        view.getTreeView().treeNodeClick(null, String.valueOf(nodeId));
    }

    public static DynamicObjectCollection rows(Launcher view) {
        return view.getModel().getEntryEntity(GRID);
    }

    /** The grid rows' numbers, in order. */
    public static String numbers(Launcher view, String keyColumn) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows(view)) {
            text.append(row.getDynamicObject(keyColumn).getString("number")).append(' ');
        }
        return text.toString().trim();
    }

    public static TreeEntryGrid grid(Launcher view) {
        return view.getControl(GRID);
    }

    /** Selects the grid rows of records. */
    public static void select(Launcher view, DynamicObject... records) {
        int[] rows = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            rows[i] = indexOf(view, records[i]);
        }
        grid(view).selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }

    public static int indexOf(Launcher view, DynamicObject record) {
        DynamicObjectCollection rows = rows(view);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(record.getPkValue()))) {
                return i;
            }
        }
        throw new IllegalArgumentException("no row " + record.getPkValue());
    }

    public static DynamicObject reload(String entity, DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
    }

    public static String last(Launcher view) {
        return view.getNotifications().isEmpty() ? null : view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }
}
