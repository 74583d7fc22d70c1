package kd.pmgt.pmdc.formplugin.directory;

import static kd.pmgt.pmdc.formplugin.directory.DirectoryFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.mvc.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Jobs 64-78: the directory list (DocDirectoryListPlugin with DocDirectoryTreeEntryGrid), opened by the launcher.
 */
public class DocDirectoryListTest {
    private static final String DIR = "pmdc_docdirectory";
    private DynamicObject libA;
    private DynamicObject d1;
    private DynamicObject d2;
    private DynamicObject d3;

    @Before
    public void setUp() {
        reset();
        libA = lib("A库", true);
        d1 = dir(null, "D1");
        d2 = dir(d1, "D2");
        d3 = dir(null, "D3");
    }

    private DynamicObject dir(DynamicObject parent, String number) {
        return node(DIR, libA, parent, number);
    }

    private static void disable(DynamicObject record) {
        record.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static String enable(DynamicObject... records) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(records).forEach(r -> text.append(reload(DIR, r).getString("enable")));
        return text.toString();
    }

    /** A document application row on one directory and an archive record on another. */
    private static void refer(DynamicObject applied, DynamicObject archived) {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("pmdc_docapply");
        apply.getDynamicObjectCollection("entryentity").addNew().set("docdirectory", applied);
        SaveServiceHelper.save(new DynamicObject[]{apply});
        save("pmdc_collectrecord", "group", archived);
    }

    private Launcher listAtA() {
        Launcher list = list(DIR, false);
        click(list, libA.getPkValue());
        return list;
    }

    @Test
    public void job64TreeOfAuthorizedLibraries() {
        save("perm_grant", "user", USER, "org", ORG, "app", "pmdc", "entity", "pmdc_doclibname", "permitem", "47150e89000000ac");
        DynamicObject byOrg = lib("B库", false);
        byOrg.getDynamicObjectCollection("authorizedorgentry").addNew().set("authorgid", ORG);
        SaveServiceHelper.save(new DynamicObject[]{byOrg});
        save("pmdc_doclibname", "number", "C库", "name", "C库", "useorg", ORG);
        save("pmdc_doclibname", "number", "D库", "name", "D库", "useorg", ORG, "enable", "0");
        node(DIR, lib("E库", false), null, "E1");

        Launcher list = list(DIR, false);
        TreeNode root = list.getTreeView().getNodes().get(0);
        StringBuilder libs = new StringBuilder(root.getText());
        root.getChildren().forEach(n -> libs.append(n.getText()));
        assertEquals("全部A库B库C库", libs.toString());
        assertSame(root, list.getTreeView().getFocusNode());
        assertEquals("D1 D2 D3", numbers(list, "number"));
        assertEquals(OperationStatus.VIEW, list.getStatus());
        assertTrue(list.isVisible("flexpanelapleft"));
        assertFalse(list(DIR, false, "kindTree", false).isVisible("flexpanelapleft"));
    }

    @Test
    public void job65GridOfTheChosenLibrary() {
        Launcher list = list(DIR, false);
        click(list, lib("B库", true).getPkValue());
        assertTrue(rows(list).isEmpty());
        assertEquals("2", list.getPageCache().get(list.getPageId() + "-filterCnt"));
        click(list, libA.getPkValue());
        assertEquals("D1 D2 D3", numbers(list, "number"));
        DynamicObject row = rows(list).get(1);
        assertEquals(d2.getPkValue(), row.getPkValue());
        assertEquals(d1.getPkValue(), row.get("pid"));
        assertEquals(0L, rows(list).get(0).get("pid"));
        assertEquals("D2名", row.getString("name"));
        click(list, lib("X库", false).getPkValue());
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void job66NumberLinkOpensTheDirectory() {
        Launcher list = listAtA();
        grid(list).hyperLinkClick("number", 1);
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        edit.getModel().setValue("name", "改名");
        edit.invokeOperation("save");
        edit.close();
        assertEquals("改名", rows(list).get(1).getString("name"));
        Launcher viewOnly = list(DIR, false, "viewStatus", OperationStatus.VIEW);
        grid(viewOnly).hyperLinkClick("number", 0);
        assertEquals(OperationStatus.VIEW, viewOnly.getChildren().get(0).getStatus());
    }

    @Test
    public void job67ReturnsThePickedRows() {
        Launcher single = listAtA();
        run(single, "doreturndata");
        assertEquals("没有选中行。", last(single));
        run(single, "doreturndata", d1, d2);
        assertEquals("只能选中1行。", last(single));
        assertFalse(single.isClosed());
        run(single, "doreturndata", d2);
        assertTrue(single.isClosed());
        assertEquals(d2.getPkValue(), ((DynamicObject) ((Map<?, ?>) single.getReturnData()).get("parent")).getPkValue());
        Launcher multi = list(DIR, true);
        run(multi, "doreturndata", d1, d3);
        DynamicObject[] rows = (DynamicObject[]) ((Map<?, ?>) multi.getReturnData()).get("importDirectory");
        assertEquals(d3.getPkValue(), rows[1].getPkValue());
    }

    @Test
    public void job68RefreshGoesBackToTheRoot() {
        node(DIR, lib("B库", true), null, "B1");
        Launcher list = listAtA();
        list.invokeOperation("refresh");
        assertEquals(list.getTreeModel().getRoot().getId(), list.getTreeModel().getCurrentNodeId());
        assertEquals("true", list.getPageCache().get("NEED_TO_REBUILD_TREE"));
        assertEquals("B1 D1 D2 D3", numbers(list, "number"));
    }

    @Test
    public void job69NewDirectoryIsRefusedOnTheRootAndRefreshesTheGrid() {
        Launcher list = list(DIR, false);
        list.invokeOperation("donew");
        assertEquals("请选中具体资料库。", last(list));
        assertTrue(list.getChildren().isEmpty());
        click(list, libA.getPkValue());
        list.invokeOperation("donew");
        Launcher edit = list.getChildren().get(0);
        assertEquals(OperationStatus.ADDNEW, edit.getStatus());
        assertNull(edit.getModel().getValue("parent"));
        edit.getModel().setValue("number", "D0");
        edit.invokeOperation("save");
        edit.close();
        assertEquals("D0 D1 D2 D3", numbers(list, "number"));
    }

    @Test
    public void job70EnableDirectories() {
        disable(d1);
        disable(d2);
        Launcher list = listAtA();
        run(list, "doenable");
        assertEquals("请选择要执行的数据。", last(list));
        run(list, "doenable", d2);
        assertEquals("启用失败，父节点未启用。", last(list));
        run(list, "doenable", d1, d2);
        assertEquals("共2张单据，成功启用1张，失败1张。|D2：父节点未启用。\r\n", confirm(list));
        assertEquals("10", enable(d1, d2));
        run(list, "doenable", d1);
        assertEquals("数据已为可用状态。", last(list));
        run(list, "doenable", d2);
        assertEquals("启用成功。", last(list));
        assertEquals("1", rows(list).get(1).getString("enable"));
    }

    @Test
    public void job71DisableLeafDirectories() {
        DynamicObject d4 = dir(null, "D4");
        DynamicObject d5 = dir(null, "D5");
        disable(d5);
        refer(d2, d4);
        Launcher list = listAtA();
        run(list, "domydisable");
        assertEquals("请选择要执行的数据。", last(list));
        run(list, "domydisable", d1);
        assertTrue(confirm(list).startsWith("禁用提示|选中目录有下级目录"));
        assertEquals("11", enable(d1, d2));
        run(list, "domydisable", d2);
        assertTrue(last(list).contains("资料申请资料，无法禁用"));
        run(list, "domydisable", d3, d4, d5);
        assertTrue(confirm(list).matches("共3张单据，成功禁用1张，失败2张。\\|D4：当前目录下已有归档资料，无法禁用.*\r\nD5：数据已为禁用状态。\r\n"));
        assertEquals("01", enable(d3, d4));
    }

    @Test
    public void job72DisableWithCascade() {
        DynamicObject d4 = dir(d2, "D4");
        DynamicObject q = dir(null, "Q");
        refer(dir(q, "Q1"), d3);
        Launcher list = listAtA();
        run(list, "domydisable", d1, q);
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(confirm(list).startsWith("共4张单据，成功禁用3张，失败1张。|Q：当前目录下已有资料申请资料，无法禁用"));
        assertEquals("0001", enable(d1, d2, d4, q));
        run(list, "domydisable", q);
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(last(list).contains("资料申请资料，无法禁用，请先删除其下归档"));
    }

    @Test
    public void job73DeleteLeafDirectories() {
        DynamicObject d4 = dir(null, "D4");
        DynamicObject d5 = dir(null, "D5");
        disable(d4);
        refer(d3, d5);
        Launcher list = listAtA();
        run(list, "dodelete");
        assertEquals("请选择要执行的数据。", last(list));
        run(list, "dodelete", d1);
        assertTrue(confirm(list).startsWith("删除提示|选中目录有下级目录"));
        run(list, "dodelete", d3);
        assertTrue(last(list).contains("资料申请资料，无法删除"));
        run(list, "dodelete", d2, d4, d5);
        assertTrue(confirm(list).startsWith("共3张单据，成功删除1张，失败2张。|D4：数据已禁用，不能删除。\r\nD5：当前目录下已有归档资料，无法删除"));
        assertTrue(reload(DIR, d1).getBoolean("isleaf"));
        assertEquals("D1 D3 D4 D5", numbers(list, "number"));
    }

    @Test
    public void job74DeleteWithCascade() {
        DynamicObject top = dir(null, "T");
        DynamicObject mid = dir(top, "T1");
        DynamicObject q = dir(null, "Q");
        disable(dir(q, "Q1"));
        dir(mid, "T2");
        Launcher list = listAtA();
        run(list, "dodelete", q);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("其下级目录已被禁用，不能删除。", last(list));
        run(list, "dodelete", mid);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", last(list));
        assertEquals("D1 D2 D3 Q Q1 T", numbers(list, "number"));
        assertTrue(reload(DIR, top).getBoolean("isleaf"));
        refer(d2, d3);
        run(list, "dodelete", d1);
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(last(list).contains("资料申请资料，无法删除"));
        assertNotNull(reload(DIR, d2));
    }

    @Test
    public void job75ImportTemplates() {
        String tpl = "pmdc_docdirectorytpl";
        save("bd_projectkind", "number", "K", "name", "K类", "useorg", ORG);
        DynamicObject t1 = node(tpl, "K类", null, "T1");
        DynamicObject t2 = node(tpl, "K类", t1, "T2");
        node(tpl, "K类", null, "D3");
        Launcher list = list(DIR, false);
        list.invokeOperation("doimport");
        assertEquals("请选中具体资料库。", last(list));
        click(list, libA.getPkValue());
        run(list, "doimport", d1);
        Launcher picker = list.getChildren().get(0);
        assertEquals("资料目录模板列表", picker.getFormShowParameter().getCaption());
        assertEquals("T1 T2", numbers(picker, "libno"));
        run(picker, "doreturndata", t1, t2);
        assertEquals("D1 D2 T1 T2 D3", numbers(list, "number"));
        assertEquals(rows(list).get(2).getPkValue(), rows(list).get(3).get("pid"));
        DynamicObject copy = rows(list).get(3).getDynamicObject("number");
        assertEquals(2, copy.getInt("level"));
        assertEquals(libA.getPkValue(), copy.get("doclibname_id"));
        assertFalse(reload(DIR, d1).getBoolean("isleaf"));

        DynamicObject t3 = node(tpl, "K类", null, "T3");
        DynamicObject t4 = node(tpl, "K类", t3, "T4");
        run(list, "doimport");
        picker = list.getChildren().get(1);
        assertEquals("T3 T4", numbers(picker, "libno"));
        run(picker, "doreturndata", t3, t4);
        assertEquals("D1 D2 T1 T2 D3 T3 T4", numbers(list, "number"));
        assertEquals(rows(list).get(5).getPkValue(), rows(list).get(6).get("pid"));
    }

    @Test
    public void job76SingleSelectPicking() {
        Launcher picker = list(DIR, false, "chooseSource", "collect");
        select(picker, d1, d3);
        grid(picker).cellClick("number", 0);
        assertEquals("请选择叶子节点。", last(picker));
        assertEquals(0, grid(picker).getSelectRows().length);
        select(picker, d1, d3);
        grid(picker).cellClick("number", 1);
        assertArrayEquals(new int[]{1}, grid(picker).getSelectRows());
    }

    @Test
    public void job77ParentAndChildAutoSelection() {
        DynamicObject d4 = dir(d2, "D4");
        Launcher f7 = list("pmdc_docdirectoryf7", true);
        f7.getModel().setValue("includetreeclick", true);
        select(f7, d2);
        grid(f7).cellClick("number", 1);
        assertEquals("D1D2D4", selected(f7));
        select(f7, d1, d2);
        grid(f7).cellClick("number", indexOf(f7, d4));
        assertEquals("", selected(f7));

        f7.getPageCache().put("fixedseletedrowmap", "{\"" + GRID + "\":[3]}");
        select(f7, d3);
        grid(f7).cellClick("number", 3);
        select(f7);
        grid(f7).cellClick("number", 3);
        assertEquals("D3", selected(f7));
        f7.getModel().setValue("includetreeclick", false);
        select(f7, d3, d2);
        grid(f7).cellClick("number", 1);
        assertEquals("D2D3", selected(f7));
    }

    private static String selected(Launcher view) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(grid(view).getSelectRows()).sorted()
                .forEach(i -> text.append(rows(view).get(i).getDynamicObject("number").getString("number")));
        return text.toString();
    }

    @Test
    public void job78SearchTheLibraryTree() {
        String ab = String.valueOf(lib("AB库", true).getPkValue());
        lib("XA库", false);
        Launcher list = list(DIR, false);
        Search search = list.getControl("treesearchap");
        search.enter("A");
        assertEquals(ab, list.getTreeView().getFocusNode().getId());
        search.enter("A");
        assertEquals("D1 D2 D3", numbers(list, "number"));
        search.enter("A");
        assertEquals(ab, list.getTreeModel().getCurrentNodeId());
        search.enter("");
        assertEquals(ab, list.getTreeModel().getCurrentNodeId());
        search.enter("无");
        assertEquals("搜索已完成，未找到匹配项。", last(list));
    }
}
