/*
 * Exercises the directory-template list and its edit form through the launcher and the
 * DirectoryFixture helpers, covering the project-kind tree, the template grid and the new, return,
 * enable, disable, delete, import and search operations. setUp calls reset and builds a fixed
 * starting tree: kind K with child K1, then templates T1 with child T2, plus T3, all under kind
 * K1. Each test adds what it needs, runs operations on chosen rows, and compares notifications,
 * confirmation texts, grid numbers and reloaded records with the expected results.
 */
package kd.pmgt.pmdc.formplugin.docdirectory;

import static kd.pmgt.pmdc.formplugin.directory.DirectoryFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.mvc.Launcher;

/**
 * Jobs 51-53 and 79-92: the template list (DocDirectoryTplListPlugin, DocDirectoryTPLTreeEntryGrid) and edit form,
 * opened by the launcher.
 */
public class DocDirectoryTplListTest {
    static final String TPL = "pmdc_docdirectorytpl";
    private DynamicObject k;
    private DynamicObject k1;
    private DynamicObject t1;
    private DynamicObject t2;
    private DynamicObject t3;

    @Before
    public void setUp() {
        reset();
        k = kind("K类", null);
        k1 = kind("K1类", k);
        t1 = tpl(null, "T1");
        t2 = tpl(t1, "T2");
        t3 = tpl(null, "T3");
    }

    private static DynamicObject kind(String name, DynamicObject parent) {
        return save("bd_projectkind", "number", name, "name", name, "parent", parent, "useorg", ORG);
    }

    private static DynamicObject tpl(DynamicObject parent, String number) {
        // Every template made through tpl belongs to kind "K1类"; only the parent and number vary.
        return node(TPL, "K1类", parent, number);
    }

    @Test
    public void job79TreeOfProjectKinds() {
        kind("K2类", k);
        // A disabled kind and a kind of another use org (9L) must both stay out of the tree.
        save("bd_projectkind", "number", "停", "name", "停", "useorg", ORG, "enable", "0");
        save("bd_projectkind", "number", "外", "name", "外", "useorg", 9L);
        Launcher list = list(TPL, false);
        TreeNode root = list.getTreeView().getNodes().get(0);
        // Joins the root text, the texts of its children and the texts of its first child's
        // children: root, then K, then K1 and K2, with neither extra kind anywhere.
        assertEquals("项目分类K类K1类K2类", root.getText() + texts(root) + texts(root.getChildren().get(0)));
        assertEquals("T1 T2 T3", numbers(list, "libno"));
        assertEquals(OperationStatus.VIEW, list.getStatus());
        // With kindTree false the left panel holding the tree is hidden.
        Launcher picker = list(TPL, false, "kindTree", false);
        assertFalse(picker.isVisible("flexpanelapleft"));
        // A multi-select picker opened with currentNodeId k1 must not offer k1 itself in its tree.
        picker = list(TPL, true, "currentNodeId", id(k1));
        assertNull(picker.getTreeView().getNodes().get(0).getTreeNode(id(k1)));
    }

    @Test
    public void job80GridOfTheChosenKind() {
        DynamicObject k2 = kind("K2类", k);
        node(TPL, "K2类", null, "U1");
        node(TPL, "外类", null, "X1");
        Launcher list = listAt(TPL, k1);
        assertEquals("T1 T2 T3", numbers(list, "libno"));
        // Row 1 is T2, whose pid column holds its parent T1.
        assertEquals(t1.getPkValue(), rows(list).get(1).get("pid"));
        click(list, k2);
        assertEquals("U1", numbers(list, "libno"));
        // Clicking the root shows the templates of every kind in the tree, so X1 of the unlisted
        // kind stays out.
        click(list, list.getTreeModel().getRoot().getId());
        assertEquals("T1 T2 T3 U1", numbers(list, "libno"));
    }

    @Test
    public void job81LibnoLinkOpensTheTemplate() {
        Launcher list = listAt(TPL, k1);
        // Row 2 is T3. After the edit is saved and closed, the list row must show the new name
        // without a manual refresh.
        grid(list).hyperLinkClick("libno", 2);
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        edit.getModel().setValue("name", "改名");
        edit.invokeOperation("save");
        edit.close();
        assertEquals("改名", rows(list).get(2).getString("name"));
        // With viewStatus VIEW the template opened from the link is read-only.
        Launcher viewOnly = list(TPL, false, "viewStatus", OperationStatus.VIEW);
        grid(viewOnly).hyperLinkClick("libno", 0);
        assertEquals(OperationStatus.VIEW, viewOnly.getChildren().get(0).getStatus());
    }

    @Test
    public void job82RefreshGoesBackToTheRoot() {
        Launcher list = listAt(TPL, k);
        // Takes the root's child count before K9 is added, to compare after the refresh.
        int kinds = list.getTreeView().getNodes().get(0).getChildren().size();
        kind("K9", null);
        list.invokeOperation("refresh");
        assertEquals(list.getTreeModel().getRoot().getId(), list.getTreeModel().getCurrentNodeId());
        // the refresh binds the list again, which rebuilds the tree with the new kind
        assertEquals(kinds + 1, list.getTreeView().getNodes().get(0).getChildren().size());
        assertEquals("T1 T2 T3", numbers(list, "libno"));
    }

    @Test
    public void jobs83And51to53NewTemplate() {
        kind("K2类", k);
        node(TPL, "K2类", null, "U1");
        Launcher list = list(TPL, false);
        // Neither the first donew, with no kind node chosen, nor the second, on the non-detail
        // kind K, opens a form; each only adds a notification.
        list.invokeOperation("donew");
        click(list, k);
        list.invokeOperation("donew");
        assertEquals(2, list.getNotifications().size());
        assertEquals("请选中项目分类明细节点。", last(list));
        click(list, k1);
        // donew with T1 selected on detail kind K1 opens a new template under T1.
        run(list, "donew", t1);
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.ADDNEW, edit.getStatus());
        // 51: kind and parent cross the JSON round trip
        assertEquals("K1类", edit.getModel().getDataEntity().getString("kind"));
        assertEquals(t1.getPkValue(), edit.getModel().getDataEntity().get("parent_id"));
        // 52: the parent picker keeps to the kind and leaves the record out
        edit.getModel().setValue("number", "N");
        edit.invokeOperation("save");
        // The parent picker is opened after the save, so the new record N exists and must still be
        // left out of the choices.
        Launcher picker = edit.showF7("parent", 0, "showF7");
        assertEquals("上级资料目录模板选择", picker.getFormShowParameter().getCaption());
        assertFalse(picker.isVisible("flexpanelapleft"));
        // N is absent here although it is saved under K1, since the picker excludes the record
        // being edited.
        assertEquals("T1 T2 T3", numbers(picker, "libno"));
        run(picker, "doreturndata", t2);
        assertEquals(t2.getPkValue(), edit.getModel().getDataEntity().get("parent_id"));
        // 53: hidden-info edits are no unsaved change, others stay one
        edit.getModel().setValue("level", 3);
        edit.getModel().setValue("note", "n");
        edit.close();
        assertFalse(changed(edit, "level"));
        assertTrue(changed(edit, "note"));
        assertEquals("T1 N T2 T3", numbers(list, "libno"));
    }

    @Test
    public void job84ReturnsThePickedTemplates() {
        // Adds a second template numbered T3 under K1, so two rows share a number.
        node(TPL, "K1类", null, "T3");
        Launcher single = listAt(TPL, k1);
        run(single, "doreturndata");
        assertEquals("没有选中行。", last(single));
        runNone(single, "doreturndata");
        assertEquals(2, single.getNotifications().size());
        // In single-select the return needs exactly one selected row.
        run(single, "doreturndata", t1, t2);
        assertEquals("只能选中1行。", last(single));
        run(single, "doreturndata", t2);
        assertEquals(t2.getPkValue(), ((DynamicObject) returned(single, "parent")).getPkValue());

        // numberSet holds numbers that already exist where the data returns to, here T2.
        Launcher multi = list(TPL, true, "numberSet", new java.util.HashSet<>(Arrays.asList("T2")));
        // Rows 0, 2 and 3 include both T3 records, so the return is refused for the duplicate
        // code.
        grid(multi).selectRows(new int[]{0, 2, 3}, 0);
        multi.invokeOperation("doreturndata");
        assertEquals("存在引入编码重复，无法引入。|T3：存在引入编码重复，无法引入。\r\n", confirm(multi));
        run(multi, "doreturndata", t1, t2);
        assertEquals("编码已经存在，无法引入。|T2：编码已经存在，无法引入。\r\n", confirm(multi));
        // T1 and T3 are unique and not in numberSet, so both are returned under importDirectory.
        run(multi, "doreturndata", t1, t3);
        assertEquals(2, ((DynamicObject[]) returned(multi, "importDirectory")).length);
    }

    @Test
    public void job85EnableTemplates() {
        off(t1);
        off(t2);
        Launcher list = listAt(TPL, k1);
        run(list, "doenable");
        assertEquals(NO_ROWS, last(list));
        runNone(list, "doenable");
        assertEquals(NO_ROWS, last(list));
        run(list, "doenable", t2);
        // T2 alone fails while its parent T1 is still disabled.
        assertEquals("启用失败，父节点未启用。", last(list));
        run(list, "doenable", t1, t2, t3);
        // In one batch T1 succeeds, T2 still fails because its parent was off when checked, and T3
        // was never disabled: 1 of 3.
        assertEquals("共3张单据，成功启用1张，失败2张。|T2：父节点未启用。\r\nT3：数据已为可用状态。\r\n", confirm(list));
        run(list, "doenable", t2);
        assertEquals("启用成功。", last(list));
        // enable joins the flags of the given records, so "11" means T1 and T2 are both enabled
        // now.
        assertEquals("11", enable(t1, t2));
    }

    @Test
    public void job86DisableLeafTemplates() {
        Launcher list = listAt(TPL, k1);
        run(list, "domydisable");
        assertEquals(NO_ROWS, last(list));
        // T1 has child T2, so a confirmation prompt appears instead of a disable.
        run(list, "domydisable", t1);
        assertTrue(confirm(list).startsWith("禁用提示|选中目录有下级目录"));
        run(list, "domydisable", t3);
        assertEquals("禁用成功。", last(list));
        run(list, "domydisable", t3);
        assertEquals("T3：数据已为禁用状态。\r\n", last(list));
        // Only T3 is disabled: T1 and T2 stay "1", T3 is "0".
        assertEquals("110", enable(t1, t2, t3));
    }

    @Test
    public void job87DisableWithCascade() {
        DynamicObject t4 = tpl(t2, "T4");
        off(t3);
        Launcher list = listAt(TPL, k1);
        // runYes accepts the cascade prompt. T1 brings its descendants T2 and T4, so 4 bills count
        // (T1, T2, T4, T3) and only T3, already disabled, fails.
        runYes(list, "domydisable", t1, t3);
        assertEquals("共4张单据，成功禁用3张，失败1张。|T3：数据已为禁用状态。\r\n", confirm(list));
        assertEquals("000", enable(t1, t2, t4));
    }

    @Test
    public void job88DeleteLeafTemplates() {
        DynamicObject t4 = tpl(null, "T4");
        off(t3);
        // A test_tpluser record points at T4, so T4 counts as referenced by another bill.
        save("test_tpluser", "tpl", t4);
        Launcher list = listAt(TPL, k1);
        run(list, "dodelete");
        assertEquals(NO_ROWS, last(list));
        run(list, "dodelete", t1);
        assertTrue(confirm(list).startsWith("删除提示|选中模板目录有下级目录"));
        // T2 is a leaf and deletes; T3 is disabled and T4 is referenced, so both fail.
        run(list, "dodelete", t2, t3, t4);
        assertEquals("共3张单据，成功删除1张，失败2张。|T3数据已禁用，不能删除。\r\nT4：数据已被其他单据引用\r\n", confirm(list));
        // Deleting T1's only child makes T1 a leaf again.
        assertTrue(reload(t1).getBoolean("isleaf"));
        assertEquals("T1 T3 T4", numbers(list, "libno"));
    }

    @Test
    public void job89DeleteWithCascade() {
        // Each root fails for a different reason: Q has a disabled child, R has a referenced
        // child, S is referenced itself and T3 is disabled.
        DynamicObject q = tpl(null, "Q");
        off(tpl(q, "Q1"));
        DynamicObject r = tpl(null, "R");
        save("test_tpluser", "tpl", tpl(r, "R1"));
        DynamicObject s = tpl(null, "S");
        save("test_tpluser", "tpl", s);
        DynamicObject t4 = tpl(t2, "T4");
        off(t3);
        Launcher list = listAt(TPL, k1);
        runYes(list, "dodelete", q, r, s, t3);
        assertEquals("共4张单据，成功删除0张，失败4张。|T3数据已禁用，不能删除。\r\nQ：其下级目录已被禁用。\r\n"
                + "R：其下目录数据已被其他单据引用。\r\nS：数据已被其他单据引用。\r\n", confirm(list));
        // Cascade delete of T2 also removes its child T4, and T1 turns back into a leaf.
        runYes(list, "dodelete", t2);
        assertEquals("删除成功。", last(list));
        assertNull(reload(t4));
        assertTrue(reload(t1).getBoolean("isleaf"));
        assertEquals("Q Q1 R R1 S T1 T3", numbers(list, "libno"));
        tpl(t1, "T5");
        list = listAt(TPL, k1);
        // T1 now has child T5, so the batch counts T1, T5 and T3, and only T3 fails.
        runYes(list, "dodelete", t1, t3);
        assertEquals("共3张单据，成功删除2张，失败1张。|T3数据已禁用，不能删除。\r\n", confirm(list));
    }

    @Test
    public void job90ImportOtherKindsTemplates() {
        kind("K2类", k);
        // Builds two chains in kind K2: U1 with child U2, and V1 with child V2.
        node(TPL, "K2类", node(TPL, "K2类", null, "U1"), "U2");
        node(TPL, "K2类", node(TPL, "K2类", null, "V1"), "V2");
        Launcher list = list(TPL, false);
        list.invokeOperation("doimport");
        assertEquals("非明细节点不可引入其他模板，请选择明细节点。", last(list));
        click(list, k);
        list.invokeOperation("doimport");
        // On a named non-detail kind the message is prefixed with that kind's name.
        assertEquals("K类：非明细节点不可引入其他模板，请选择明细节点。", last(list));
        click(list, k1);
        runNone(list, "doimport");
        // The answer is set before confirm is read, so the Yes goes to the overwrite prompt raised
        // by doimport.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("引入其他模板会覆盖现有目录，请确认是否继续？|null", confirm(list));
        Launcher picker = list.getChildren().get(0);
        assertEquals("U1 U2 V1 V2", numbers(picker, "libno"));
        // The import picker leaves the importing kind K1 out of its tree.
        assertNull(picker.getTreeView().getNodes().get(0).getTreeNode(id(k1)));
        // Picks U1, U2 and V2 but not V1, so V2 arrives with no parent while U2 keeps U1 as
        // parent.
        grid(picker).selectRows(new int[]{0, 1, 3}, 0);
        picker.invokeOperation("doreturndata");
        assertEquals("U1 U2 V2", numbers(list, "libno"));
        assertNull(rows(list).get(2).getDynamicObject("libno").get("parent_id"));
        // The import replaces K1's existing templates, so T1 no longer exists.
        assertNull(reload(t1));
        // U2's pid must be the pk of the U1 row now in K1's list.
        assertEquals(rows(list).get(0).getPkValue(), rows(list).get(1).get("pid"));
    }

    @Test
    public void job91ClicksNarrowOnlyInSingleSelect() {
        Launcher single = listAt(TPL, k1);
        // In single-select, clicking a cell in row 1 narrows a two-row selection to that row
        // alone.
        select(single, t1, t3);
        grid(single).cellClick("libno", 1);
        assertArrayEquals(new int[]{1}, grid(single).getSelectRows());
        Launcher multi = list(TPL, true);
        // includetreeclick is set on the multi-select list before the selection and click.
        multi.getModel().setValue("includetreeclick", true);
        select(multi, t2);
        grid(multi).cellClick("libno", 1);
        assertArrayEquals(new int[]{1}, grid(multi).getSelectRows());
    }

    @Test
    public void job92SearchTheKindTree() {
        Launcher list = list(TPL, false);
        Search search = list.getControl("treesearchap");
        // The first match for "K" puts the focus on K1.
        search.enter("K");
        assertEquals(id(k1), list.getTreeView().getFocusNode().getId());
        // A search on a second list must not change the first list's grid.
        list(TPL, false).<Search>getControl("treesearchap").enter("K1");
        assertEquals("T1 T2 T3", numbers(list, "libno"));
        // Repeating the same text steps through the matches in turn, from K to K1.
        search.enter("K");
        assertEquals(id(k), list.getTreeModel().getCurrentNodeId());
        search.enter("K");
        assertEquals(id(k1), list.getTreeModel().getCurrentNodeId());
        search.enter("无");
        assertEquals("搜索已完成，未找到匹配项。", last(list));
    }
}
