/*
 * Checks the document directory list and its edit form, each opened through the launcher, against
 * the records the directory fixture saves. Each test starts from library A with top-level
 * directories D1 and D3 and with D2 under D1, so D1 is the only directory that is not a leaf. The
 * tests drive list operations, grid clicks and tree searches, then read the tree, the grid rows,
 * the notifications, the confirm text and the stored records. The refer and referencedBelow
 * helpers add application and archive references, which stop a directory from being disabled or
 * deleted.
 */
package kd.pmgt.pmdc.formplugin.directory;

import static kd.pmgt.pmdc.formplugin.directory.DirectoryFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.mvc.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Jobs 48-50 and 64-78: the directory list (DocDirectoryListPlugin, DocDirectoryTreeEntryGrid) and edit form, opened by the launcher.
 */
public class DocDirectoryListTest {
    /**
     * Entity id of every directory built by dir and of every list these tests open.
     */
    private static final String DIR = "pmdc_docdirectory";
    private DynamicObject libA;
    private DynamicObject d1;
    private DynamicObject d2;
    private DynamicObject d3;

    @Before
    public void setUp() {
        // The fixture is reset before each build, so each test sees only its own records and the
        // grid order D1 D2 D3 that the assertions count on.
        reset();
        libA = lib("A库", true);
        d1 = dir(null, "D1");
        d2 = dir(d1, "D2");
        d3 = dir(null, "D3");
    }

    /**
     * Builds a directory in library A; a null parent makes a top-level directory.
     */
    private DynamicObject dir(DynamicObject parent, String number) {
        return node(DIR, libA, parent, number);
    }

    /** A document application row on one directory and an archive record on another. */
    private static void refer(DynamicObject applied, DynamicObject archived) {
        // The application bill gets one entry row that points at the applied directory; job71 to
        // job74 show that this reference blocks disable and delete with a message about
        // application documents.
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("pmdc_docapply");
        apply.getDynamicObjectCollection("entryentity").addNew().set("docdirectory", applied);
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // The archive record stores the directory in its group field, which gives the "已有归档资料"
        // refusals.
        save("pmdc_collectrecord", "group", archived);
    }

    /** R with a referenced grandchild among 100 leaves, S with a referenced leaf beside 100 disabled ones. */
    private DynamicObject[] referencedBelow() {
        // R holds R1, which holds the referenced R2; S holds S1, which is archive-referenced; the
        // two reference rows are written before the loop adds siblings.
        DynamicObject r = dir(null, "R");
        DynamicObject r1 = dir(r, "R1");
        DynamicObject s = dir(null, "S");
        refer(dir(r1, "R2"), dir(s, "S1"));
        // Adds 100 leaves G0 to G99 under R1 and 100 disabled leaves X0 to X99 under S, so each
        // reference sits among many other nodes; only the tops {R, S} are returned to the cascade
        // tests.
        for (int i = 0; i < 100; i++) {
            dir(r1, "G" + i);
            off(dir(s, "X" + i));
        }
        return new DynamicObject[]{r, s};
    }

    @Test
    public void job64TreeOfAuthorizedLibraries() {
        // B库 is reached through its authorized-org entry, C库 through its use org, D库 is disabled
        // and E库 is neither; the tree shows the 全部 root with A, B and C only.
        save("perm_grant", "user", USER, "org", ORG, "app", "pmdc", "entity", "pmdc_doclibname", "permitem", "47150e89000000ac");
        DynamicObject byOrg = lib("B库", false);
        byOrg.getDynamicObjectCollection("authorizedorgentry").addNew().set("authorgid", ORG);
        SaveServiceHelper.save(new DynamicObject[]{byOrg});
        save("pmdc_doclibname", "number", "C库", "name", "C库", "useorg", ORG);
        save("pmdc_doclibname", "number", "D库", "name", "D库", "useorg", ORG, "enable", "0");
        node(DIR, lib("E库", false), null, "E1");

        // In job67 a true second argument gives a list that returns an array, so false opens the
        // single-pick form.
        Launcher list = list(DIR, false);
        TreeNode root = list.getTreeView().getNodes().get(0);
        assertEquals("全部A库B库C库", root.getText() + texts(root));
        assertSame(root, list.getTreeView().getFocusNode());
        // With the root focused the grid lists A's directories; E1, which belongs to E库, is not
        // shown.
        assertEquals("D1 D2 D3", numbers(list, "number"));
        assertEquals(OperationStatus.VIEW, list.getStatus());
        assertTrue(list.isVisible("flexpanelapleft"));
        // The left panel is hidden when the custom param kindTree is false.
        assertFalse(list(DIR, false, "kindTree", false).isVisible("flexpanelapleft"));
    }

    @Test
    public void job65GridOfTheChosenLibrary() {
        Launcher list = list(DIR, false);
        click(list, lib("B库", true));
        assertTrue(rows(list).isEmpty());
        // Picking a library without directories leaves the grid empty and caches a filter count of
        // "2" under a key built from the page id.
        assertEquals("2", list.getPageCache().get(list.getPageId() + "-filterCnt"));
        click(list, libA);
        assertEquals("D1 D2 D3", numbers(list, "number"));
        DynamicObject row = rows(list).get(1);
        assertEquals(d2.getPkValue(), row.getPkValue());
        // Row 1 is D2, so its pid is D1's key; top-level rows carry 0L in pid, not null (next
        // assertion).
        assertEquals(d1.getPkValue(), row.get("pid"));
        assertEquals(0L, rows(list).get(0).get("pid"));
        assertEquals("D2名", row.getString("name"));
        // A library built with false gives no rows when clicked.
        click(list, lib("X库", false));
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void job66NumberLinkOpensTheDirectory() {
        Launcher list = listAt(DIR, libA);
        // Clicking the number link on row 1 (D2) opens its child edit form in EDIT status.
        grid(list).hyperLinkClick("number", 1);
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        edit.getModel().setValue("name", "改名");
        edit.invokeOperation("save");
        edit.close();
        // Saving and closing the edit form is enough for the list row to show the new name.
        assertEquals("改名", rows(list).get(1).getString("name"));
        // With the custom param viewStatus set to VIEW, the link opens the form read-only.
        Launcher viewOnly = list(DIR, false, "viewStatus", OperationStatus.VIEW);
        grid(viewOnly).hyperLinkClick("number", 0);
        assertEquals(OperationStatus.VIEW, viewOnly.getChildren().get(0).getStatus());
    }

    @Test
    public void job67ReturnsThePickedRows() {
        Launcher single = listAt(DIR, libA);
        // Runs with no selection are refused with "没有选中行。".
        run(single, "doreturndata");
        assertEquals("没有选中行。", last(single));
        runNone(single, "doreturndata");
        // runNone adds a second notification, so the count is 2.
        assertEquals(2, single.getNotifications().size());
        run(single, "doreturndata", d1, d2);
        // Two rows on the single-pick list are refused; one row closes the list and returns the
        // directory under the key "parent".
        assertEquals("只能选中1行。", last(single));
        run(single, "doreturndata", d2);
        assertTrue(single.isClosed());
        assertEquals(d2.getPkValue(), ((DynamicObject) returned(single, "parent")).getPkValue());
        Launcher multi = list(DIR, true);
        run(multi, "doreturndata", d1, d3);
        // The multi-pick list returns an array under "importDirectory" with D3 at index 1, after
        // D1.
        assertEquals(d3.getPkValue(), ((DynamicObject[]) returned(multi, "importDirectory"))[1].getPkValue());
    }

    @Test
    public void job68RefreshGoesBackToTheRoot() {
        node(DIR, lib("B库", true), null, "B1");
        Launcher list = listAt(DIR, libA);
        list.invokeOperation("refresh");
        // After refresh the current node is the tree root, whatever node listAt had focused.
        assertEquals(list.getTreeModel().getRoot().getId(), list.getTreeModel().getCurrentNodeId());
        // the refresh binds the list again, which rebuilds the tree with the new library
        assertEquals(2, list.getTreeView().getNodes().get(0).getChildren().size());
        // B1, which is in library B, is listed before A's directories once the root is current.
        assertEquals("B1 D1 D2 D3", numbers(list, "number"));
    }

    @Test
    public void jobs69And48to50NewDirectory() {
        node(DIR, lib("B库", true), null, "B1");
        Launcher list = list(DIR, false);
        list.invokeOperation("donew");
        // With the 全部 root focused, donew asks for a concrete library and opens no child form.
        assertEquals("请选中具体资料库。", last(list));
        assertTrue(list.getChildren().isEmpty());
        click(list, libA);
        // With D1 selected, the new record comes up in ADDNEW status with library A and parent D1
        // (job48 checks).
        run(list, "donew", d1);
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.ADDNEW, edit.getStatus());
        // 48: library and parent cross the JSON round trip
        assertEquals(libA.getPkValue(), edit.getModel().getDataEntity().get("doclibname_id"));
        assertEquals(d1.getPkValue(), edit.getModel().getDataEntity().get("parent_id"));
        // 49: the parent picker keeps to the library and leaves the record out
        edit.getModel().setValue("number", "N");
        // N is saved before the parent picker opens, so the picker can leave N itself out of D1 D2
        // D3.
        edit.invokeOperation("save");
        Launcher picker = edit.showF7("parent", 0, "showF7");
        assertEquals("上级资料目录选择", picker.getFormShowParameter().getCaption());
        assertFalse(picker.isVisible("flexpanelapleft"));
        assertEquals("D1 D2 D3", numbers(picker, "number"));
        run(picker, "doreturndata", d2);
        // Picking D2 in the picker writes D2 into the edit form's parent.
        assertEquals(d2.getPkValue(), edit.getModel().getDataEntity().get("parent_id"));
        edit.invokeOperation("save");
        // Once N is saved under D2, disabling D2 from the list asks for confirmation because D2
        // now has a child.
        run(list, "domydisable", d2);
        assertTrue(confirm(list).startsWith("禁用提示|选中目录有下级目录"));
        // 50: hidden-info edits are no unsaved change, others stay one
        edit.getModel().setValue("enable", "0");
        edit.getModel().setValue("remark", "r");
        edit.close();
        // enable counts as no unsaved change but remark does, even though both were set before
        // close.
        assertFalse(changed(edit, "enable"));
        assertTrue(changed(edit, "remark"));
        // N is listed directly after its parent D2.
        assertEquals("D1 D2 N D3", numbers(list, "number"));
        runNone(list, "donew");
        // runNone donew opens a second child with no parent.
        assertNull(list.getChildren().get(1).getModel().getDataEntity().get("parent_id"));
    }

    @Test
    public void job70EnableDirectories() {
        off(d1);
        off(d2);
        Launcher list = listAt(DIR, libA);
        run(list, "doenable");
        // NO_ROWS is the fixture's message; both an empty selection and runNone give it.
        assertEquals(NO_ROWS, last(list));
        runNone(list, "doenable");
        assertEquals(NO_ROWS, last(list));
        run(list, "doenable", d2);
        // D2 cannot be enabled alone while its parent D1 is disabled.
        assertEquals("启用失败，父节点未启用。", last(list));
        run(list, "doenable", d1, d2);
        // In a batch of D1 and D2 only D1 is enabled; D2 fails even though its parent is enabled
        // in the same run, and enable(d1, d2) gives "10".
        assertEquals("共2张单据，成功启用1张，失败1张。|D2：父节点未启用。\r\n", confirm(list));
        assertEquals("10", enable(d1, d2));
        run(list, "doenable", d1);
        // Enabling an enabled directory is refused with "数据已为可用状态。"; D2 then succeeds, now that D1
        // is enabled.
        assertEquals("数据已为可用状态。", last(list));
        run(list, "doenable", d2);
        assertEquals("启用成功。", last(list));
    }

    @Test
    public void job71DisableLeafDirectories() {
        DynamicObject d4 = dir(null, "D4");
        DynamicObject d5 = dir(null, "D5");
        off(d5);
        refer(d2, d4);
        Launcher list = listAt(DIR, libA);
        run(list, "domydisable");
        assertEquals(NO_ROWS, last(list));
        run(list, "domydisable", d1);
        assertTrue(confirm(list).startsWith("禁用提示|选中目录有下级目录"));
        // The confirm prompt for a parent directory leaves D1 and D2 enabled ("11") until it is
        // answered.
        assertEquals("11", enable(d1, d2));
        run(list, "domydisable", d2);
        assertTrue(last(list).contains("资料申请资料，无法禁用"));
        run(list, "domydisable", d3, d4, d5);
        // The batch disables D3 alone: D4 is archive-referenced and D5 is already disabled, and
        // each failure is listed on its own CRLF-ended line.
        assertTrue(confirm(list).matches("共3张单据，成功禁用1张，失败2张。\\|D4：当前目录下已有归档资料，无法禁用.*\r\nD5：数据已为禁用状态。\r\n"));
        assertEquals("01", enable(d3, d4));
    }

    @Test
    public void job72DisableWithCascade() {
        DynamicObject d4 = dir(d2, "D4");
        DynamicObject q = dir(null, "Q");
        refer(dir(q, "Q1"), d3);
        DynamicObject[] trees = referencedBelow();
        Launcher list = listAt(DIR, libA);
        // runYes answers the prompt, so the descendants of D1 are disabled with it; the total of 4
        // counts D1, D2, D4 and Q.
        runYes(list, "domydisable", d1, q);
        assertTrue(confirm(list).startsWith("共4张单据，成功禁用3张，失败1张。|Q：当前目录下已有资料申请资料，无法禁用"));
        // D1, D2 and D4 are disabled and Q stays enabled because Q1 is referenced.
        assertEquals("0001", enable(d1, d2, d4, q));
        runYes(list, "domydisable", q);
        // Disabling Q alone gives the whole refusal as a single notification instead of a batch
        // summary.
        assertEquals("当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。", last(list));
        runYes(list, "domydisable", trees);
        // Both references are found under the 100 siblings, so neither R nor S is disabled ("11").
        assertTrue(confirm(list).matches("共2张单据，成功禁用0张，失败2张。\\|R：.*资料申请资料.*\r\nS：.*归档资料.*\r\n"));
        assertEquals("11", enable(trees));
    }

    @Test
    public void job73DeleteLeafDirectories() {
        DynamicObject d4 = dir(null, "D4");
        DynamicObject d5 = dir(null, "D5");
        off(d4);
        refer(d3, d5);
        Launcher list = listAt(DIR, libA);
        run(list, "dodelete");
        assertEquals(NO_ROWS, last(list));
        run(list, "dodelete", d1);
        // Deleting D1, which has a child, asks for confirmation first.
        assertTrue(confirm(list).startsWith("删除提示|选中目录有下级目录"));
        run(list, "dodelete", d3);
        assertTrue(last(list).contains("资料申请资料，无法删除"));
        run(list, "dodelete", d2, d4, d5);
        // Of D2, D4 and D5 only D2 is deleted: D4 is disabled and D5 is archive-referenced.
        assertTrue(confirm(list).startsWith("共3张单据，成功删除1张，失败2张。|D4：数据已禁用，不能删除。\r\nD5：当前目录下已有归档资料，无法删除"));
        // Deleting D1's only child makes D1 a leaf again, and the grid drops D2.
        assertTrue(reload(d1).getBoolean("isleaf"));
        assertEquals("D1 D3 D4 D5", numbers(list, "number"));
    }

    @Test
    public void job74DeleteWithCascade() {
        DynamicObject top = dir(null, "T");
        DynamicObject mid = dir(top, "T1");
        DynamicObject q = dir(null, "Q");
        off(dir(q, "Q1"));
        dir(mid, "T2");
        Launcher list = listAt(DIR, libA);
        runYes(list, "dodelete", q);
        // Q cannot be deleted because its child Q1 is disabled.
        assertEquals("其下级目录已被禁用，不能删除。", last(list));
        runYes(list, "dodelete", mid);
        // Deleting T1 takes T2 with it, and T becomes a leaf.
        assertEquals("删除成功。", last(list));
        assertEquals("D1 D2 D3 Q Q1 T", numbers(list, "number"));
        assertTrue(reload(top).getBoolean("isleaf"));
        refer(d2, d3);
        runYes(list, "dodelete", d1);
        // Deleting D1 is refused because its child D2 is referenced, and D2 stays stored.
        assertTrue(last(list).contains("资料申请资料，无法删除"));
        assertNotNull(reload(d2));
        dir(top, "T3");
        DynamicObject[] trees = referencedBelow();
        // The list is reopened so the grid includes the directories built since the last open.
        list = listAt(DIR, libA);
        runYes(list, "dodelete", top, trees[0], trees[1]);
        // Two of the four counted directories are deleted, and R comes first in the failure list
        // because of its application reference.
        assertTrue(confirm(list).startsWith("共4张单据，成功删除2张，失败2张。|R：当前目录下已有资料申请资料，无法删除"));
    }

    @Test
    public void job75ImportTemplates() {
        String tpl = "pmdc_docdirectorytpl";
        save("bd_projectkind", "number", "K", "name", "K类", "useorg", ORG);
        // T2 sits under T1 in the K类 template tree; the D3 template has the same number as A's D3.
        DynamicObject t1 = node(tpl, "K类", null, "T1");
        DynamicObject t2 = node(tpl, "K类", t1, "T2");
        node(tpl, "K类", null, "D3");
        Launcher list = list(DIR, false);
        list.invokeOperation("doimport");
        // Import also needs a concrete library to be focused.
        assertEquals("请选中具体资料库。", last(list));
        click(list, libA);
        run(list, "doimport", d1);
        Launcher picker = list.getChildren().get(0);
        assertEquals("资料目录模板列表", picker.getFormShowParameter().getCaption());
        // The picker offers T1 and T2 but not the D3 template, whose number library A already
        // uses.
        assertEquals("T1 T2", numbers(picker, "libno"));
        run(picker, "doreturndata", t1, t2);
        // The copies go under the selected D1, and T2's copy is placed under T1's copy.
        assertEquals("D1 D2 T1 T2 D3", numbers(list, "number"));
        assertEquals(rows(list).get(2).getPkValue(), rows(list).get(3).get("pid"));
        DynamicObject copy = rows(list).get(3).getDynamicObject("number");
        // T2's copy is at level 3 (D1 is 1, T1 is 2) in library A, and D1 is still not a leaf.
        assertEquals(3, copy.getInt("level"));
        assertEquals(libA.getPkValue(), copy.get("doclibname_id"));
        assertFalse(reload(d1).getBoolean("isleaf"));

        DynamicObject t3 = node(tpl, "K类", null, "T3");
        DynamicObject t4 = node(tpl, "K类", t3, "T4");
        DynamicObject t5 = node(tpl, "K类", t1, "T5");
        run(list, "doimport");
        picker = list.getChildren().get(1);
        // T1 and T2, already imported, are no longer offered.
        assertEquals("T3 T4 T5", numbers(picker, "libno"));
        // Clearing the grid selection makes the next import go to the top level, so T3, T4 and T5
        // come last.
        grid(list).selectRows(new int[]{-1}, -1);
        run(picker, "doreturndata", t3, t4, t5);
        assertEquals("D1 D2 T1 T2 D3 T3 T4 T5", numbers(list, "number"));
        assertEquals(rows(list).get(5).getPkValue(), rows(list).get(6).get("pid"));
        // T5's template parent is T1, but its copy gets no parent.
        assertNull(rows(list).get(7).getDynamicObject("number").get("parent_id"));
    }

    @Test
    public void job76SingleSelectPicking() {
        Launcher picker = list(DIR, false, "chooseSource", "collect");
        select(picker, d1, d3);
        grid(picker).cellClick("number", 0);
        // In collect mode, clicking D1, a non-leaf row, is refused and clears the selection.
        assertEquals("请选择叶子节点。", last(picker));
        assertEquals(0, grid(picker).getSelectRows().length);
        select(picker, d1, d3);
        grid(picker).cellClick("number", 1);
        // Clicking the leaf on row 1 leaves that row as the only one selected.
        assertArrayEquals(new int[]{1}, grid(picker).getSelectRows());
    }

    @Test
    public void job77ParentAndChildAutoSelection() {
        dir(d2, "D4");
        Launcher f7 = list("pmdc_docdirectoryf7", true);
        f7.getModel().setValue("includetreeclick", true);
        select(f7, d2);
        grid(f7).cellClick("number", 1);
        // With includetreeclick on, choosing D2 also selects its parent D1 and its child D4.
        assertEquals("D1D2D4", selected(f7));
        select(f7, d1, d2);
        grid(f7).cellClick("number", 2);
        // With D1 and D2 selected, clicking row 2 leaves nothing selected.
        assertEquals("", selected(f7));

        // The page cache marks row 3 (D3) as fixed for the grid, so D3 stays selected after the
        // empty selection and the click below.
        f7.getPageCache().put("fixedseletedrowmap", "{\"" + GRID + "\":[3]}");
        select(f7, d3);
        grid(f7).cellClick("number", 3);
        select(f7);
        grid(f7).cellClick("number", 3);
        assertEquals("D3", selected(f7));
        f7.getModel().setValue("includetreeclick", false);
        select(f7, d3, d2);
        grid(f7).cellClick("number", 1);
        // With includetreeclick off, nothing beyond the chosen D2 and D3 is added.
        assertEquals("D2D3", selected(f7));
    }

    /**
     * Joins the directory numbers of the selected rows in ascending row order, for example
     * "D1D2D4"; an empty selection gives "".
     */
    private static String selected(Launcher view) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(grid(view).getSelectRows()).sorted()
                .forEach(i -> text.append(rows(view).get(i).getDynamicObject("number").getString("number")));
        return text.toString();
    }

    @Test
    public void job78SearchTheLibraryTree() {
        // AB库 is built with true and XA库 with false.
        String ab = id(lib("AB库", true));
        lib("XA库", false);
        Launcher list = list(DIR, false);
        Search search = list.getControl("treesearchap");
        search.enter("A");
        // The first search for "A" focuses AB库.
        assertEquals(ab, list.getTreeView().getFocusNode().getId());
        // A search in a second list does not move this list's match position.
        list(DIR, false).<Search>getControl("treesearchap").enter("AB");
        search.enter("A");
        // The next "A" search shows D1 D2 D3 in the grid, and the one after returns to AB库.
        assertEquals("D1 D2 D3", numbers(list, "number"));
        search.enter("A");
        assertEquals(ab, list.getTreeModel().getCurrentNodeId());
        search.enter("");
        // An empty search keeps the current node.
        assertEquals(ab, list.getTreeModel().getCurrentNodeId());
        search.enter("无");
        // A search with no match only posts the "not found" notification.
        assertEquals("搜索已完成，未找到匹配项。", last(list));
    }
}
