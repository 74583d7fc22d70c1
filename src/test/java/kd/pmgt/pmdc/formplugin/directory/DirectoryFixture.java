/*
 * Static helpers for the directory and template tests. reset clears the store and sets a fixed
 * current user and org; the record helpers save at once through the platform save service. The
 * view helpers drive a list by clicking tree nodes, selecting rows of the outtreeentryentity tree
 * grid and running operations, then read back notifications, confirms and returned data. select
 * and numbers work on the grid rows, so they give results only after the grid has been bound.
 */
package kd.pmgt.pmdc.formplugin.directory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.formplugin.docapply.BillFixture;

/** Records and list actions for the directory and template tests. */
public final class DirectoryFixture {
    public static final long USER = 1001L;
    public static final long ORG = 2001L;
    /**
     * Key of the tree entry grid that rows, select, grid and numbers work on.
     */
    public static final String GRID = "outtreeentryentity";
    /**
     * The notice text the tests compare against when an operation runs with no row selected.
     */
    public static final String NO_ROWS = "请选择要执行的数据。";

    private DirectoryFixture() {
    }

    public static void reset() {
        ORM.reset();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(ORG);
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        return BillFixture.rec(entity, keyValues);
    }

    /** A library; an authorized one is granted to the current user. */
    public static DynamicObject lib(String name, boolean authorized) {
        DynamicObject lib = save("pmdc_doclibname", "number", name, "name", name);
        if (authorized) {
            // An authorized library gets an authuserentry row for USER, which DirectoryService's
            // user filter on authuserentry.authuserid matches, and it is saved again with that
            // row.
            lib.getDynamicObjectCollection("authuserentry").addNew().set("authuserid", USER);
            SaveServiceHelper.save(new DynamicObject[]{lib});
        }
        return lib;
    }

    /** A directory (owner: its library) or a template (owner: its kind's name) below parent, then no leaf. */
    public static DynamicObject node(String entity, Object owner, DynamicObject parent, String number) {
        // The parent is saved as a non-leaf before the child is saved.
        if (parent != null) {
            set(parent, "isleaf", false);
        }
        // Templates, whose entity name ends in tpl, keep the owner in kind and the others in
        // doclibname; level is 1 at the top and otherwise one more than the parent's, so a child
        // of a level-2 node gets level 3.
        return save(entity, "number", number, "name", number + "名", "parent", parent,
                entity.endsWith("tpl") ? "kind" : "doclibname", owner, "level", parent == null ? 1 : parent.getInt("level") + 1);
    }

    public static DynamicObject set(DynamicObject record, String field, Object value) {
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    public static DynamicObject off(DynamicObject record) {
        // Stores enable as the string 0.
        return set(record, "enable", "0");
    }

    public static String enable(DynamicObject... records) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject record : records) {
            // Each record is reloaded from the store and the values are joined with no separator,
            // so stored values 1, 0, 1 give 101.
            text.append(reload(record).getString("enable"));
        }
        return text.toString();
    }

    public static DynamicObject reload(DynamicObject record) {
        // The entity name comes from the record's own type, so any saved record can be reloaded by
        // its pk.
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDynamicObjectType().getName());
    }

    /** A list, with a custom param and its value if given. */
    public static Launcher list(String formId, boolean multi, Object... param) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, multi);
        // Only the first two values are used, as a key and its value; any further ones are
        // ignored.
        if (param.length > 0) {
            parameter.setCustomParam((String) param[0], param[1]);
        }
        return Launcher.show(parameter);
    }

    /** The texts of a tree node's children. */
    public static String texts(TreeNode node) {
        StringBuilder text = new StringBuilder();
        // The children's texts are joined with no separator.
        node.getChildren().forEach(n -> text.append(n.getText()));
        return text.toString();
    }

    public static Launcher listAt(String formId, DynamicObject node) {
        Launcher list = list(formId, false);
        click(list, node);
        return list;
    }

    public static String id(DynamicObject record) {
        return String.valueOf(record.getPkValue());
    }

    /** A click on the tree node of a record (or id). */
    public static void click(Launcher view, Object node) {
        // A record is clicked by its pk as a string; any other node must already be a String, or
        // the cast throws ClassCastException.
        view.getTreeView().treeNodeClick(null, node instanceof DynamicObject ? id((DynamicObject) node) : (String) node);
    }

    public static void run(Launcher view, String operation, DynamicObject... records) {
        select(view, records);
        view.invokeOperation(operation);
    }

    /** Runs an operation while the grid reports no selection as a single -1, as the code expects the platform may. */
    public static void runNone(Launcher view, String operation) {
        grid(view).selectRows(new int[]{-1}, -1);
        view.invokeOperation(operation);
    }

    public static void runYes(Launcher view, String operation, DynamicObject... records) {
        run(view, operation, records);
        // The operation runs first, and the confirm is then answered with Yes.
        view.answerConfirm(MessageBoxResult.Yes);
    }

    public static Object returned(Launcher view, String key) {
        // The cast assumes the return data is a Map.
        return ((java.util.Map<?, ?>) view.getReturnData()).get(key);
    }

    public static String confirm(Launcher view) {
        // Takes the latest confirm and joins its first two parts with a bar; an empty confirm list
        // makes get(-1) throw.
        Object[] confirm = view.getConfirms().get(view.getConfirms().size() - 1);
        return confirm[0] + "|" + confirm[1];
    }

    public static String last(Launcher view) {
        // Returns element 1, the text, of the latest notification.
        return view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }

    public static DynamicObjectCollection rows(Launcher view) {
        return view.getModel().getEntryEntity(GRID);
    }

    public static String numbers(Launcher view, String keyColumn) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows(view)) {
            // The key column holds a record, and its number is taken; the numbers are joined by
            // spaces and the trailing space is trimmed.
            text.append(row.getDynamicObject(keyColumn).getString("number")).append(' ');
        }
        return text.toString().trim();
    }

    public static TreeEntryGrid grid(Launcher view) {
        return view.getControl(GRID);
    }

    public static void select(Launcher view, DynamicObject... records) {
        int[] selected = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            // A record found in no row keeps index 0 and so selects the first row; if several rows
            // share its pk, the last one wins.
            for (int row = 0; row < rows(view).size(); row++) {
                if (rows(view).get(row).getPkValue().equals(records[i].getPkValue())) {
                    selected[i] = row;
                }
            }
        }
        // Row 0 is passed as focus whatever is selected.
        grid(view).selectRows(selected, 0);
    }

    public static boolean changed(Launcher edit, String field) {
        DynamicObject data = edit.getModel().getDataEntity();
        // Checks the business-changed flag of the field on the form's data entity, by the
        // property's ordinal.
        return data.getDataEntityState().isBizChanged(data.getDynamicObjectType().getProperty(field).getOrdinal());
    }
}
