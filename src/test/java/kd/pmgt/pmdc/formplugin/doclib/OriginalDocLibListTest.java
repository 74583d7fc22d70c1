/*
 * Drives the original-library setup list through Launcher against a fresh fixture for each test.
 * That fixture holds the seven-node tree plus a directory of a second library. The tests check
 * that the tree holds clouds and apps but not bills. They check which bill rows each focused node
 * lists, and which node a clicked row focuses. They check that refresh picks up nodes saved after
 * the list opened. Last, they check the field-config operation: its tips, the modal child form it
 * opens, and the fields that confirm saves on the directory.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.dir;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.ids;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.lastTip;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.openList;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.save;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.Launcher;

/**
 * Jobs 20-22, 25 and 26: the original-library setup list (OriginalDocLibListPlugin) opened through the launcher.
 */
public class OriginalDocLibListTest {
    private OriginalDocLibFixture fx;
    /**
     * The fixture's tree, in the index order that tree() documents.
     */
    private List<DynamicObject> nodes;

    @Before
    public void setUp() {
        fx = new OriginalDocLibFixture();
        nodes = fx.tree();
        // a directory of another library shares the table but stays out of the setup list and tree
        DynamicObject other = save("pmdc_doclibname", "number", "lib2", "name", "自定义库");
        // The status matches the fixture's nodes, so only the library sets this row apart.
        save("pmdc_docdirectory", "number", "d1", "name", "自定义目录", "doclibname", other, "status", "C");
    }

    /** Job 20. */
    @Test
    public void treeShowsCloudsAndAppsWithTheirNumbers() {
        Launcher list = openList();
        assertFalse(list.isVisible("iscontainnow"));
        assertEquals("原始库目录设置", list.getTitle());
        TreeNode root = list.getTreeModel().getRoot();
        // Only clouds sit at the top level, each shown as its name and then its number in
        // brackets.
        assertEquals(Arrays.asList("PMGT(pmgt)", "SCM(scm)"), texts(root.getChildren()));
        TreeNode pmdc = root.getChildren().get(0).getChildren().get(0);
        assertEquals("PMDC(pmdc)", pmdc.getText());
        // The application node has no child nodes, so bills appear only as list rows, never in the
        // tree.
        assertNull(pmdc.getChildren());
        assertTrue(root.isExpend() && pmdc.isExpend());
    }

    /** Job 21. */
    @Test
    public void listShowsTheBillsUnderTheFocusedNode() {
        Launcher list = openList();
        TreeView tree = list.getControl("treeview");
        // Focusing the pmgt cloud lists the bills two levels down, rows 2 and 3.
        tree.treeNodeClick(null, nodes.get(0).getPkValue().toString());
        assertEquals(ids(nodes.subList(2, 4)), ids(list.getListRows()));
        tree.treeNodeClick(null, nodes.get(5).getPkValue().toString());
        assertEquals(ids(nodes.subList(6, 7)), ids(list.getListRows()));
        // on the root: every bill of the original library
        tree.treeNodeClick(null, Launcher.ROOT_ID);
        // The expected value is sorted positions, so row order is not checked. A row from outside
        // the tree, such as d1, would show as -1 and fail the check.
        assertEquals(Arrays.asList(2, 3, 6), positions(list.getListRows()));
    }

    private List<Integer> positions(List<DynamicObject> rows) {
        List<String> all = ids(nodes);
        // Maps each row's pk to its index in the fixture tree and sorts the result. For example,
        // rows pmdc_collectmanage and pmdc_docapply give [2, 6].
        return Arrays.asList(ids(rows).stream().map(all::indexOf).sorted().toArray(Integer[]::new));
    }

    /** Job 22. */
    @Test
    public void clickedRowFocusesItsApplication() {
        Launcher list = openList();
        TreeView tree = list.getControl("treeview");
        // pmdc_collectmanage (index 6) focuses its parent app sm (index 5), not the cloud.
        list.clickListRow(nodes.get(6).getPkValue());
        assertEquals(nodes.get(5).getPkValue().toString(), tree.getFocusNode().getId());
        // Clicking no row sends the focus back to the root.
        list.clickListRow(null);
        assertEquals(Launcher.ROOT_ID, tree.getFocusNode().getId());
    }

    /** Job 25. */
    @Test
    public void refreshRereadsTheTree() {
        Launcher list = openList();
        // These nodes are saved after the list has opened, so only the refresh below can show
        // them.
        DynamicObject cloud = fx.node("fi", "cloud", null);
        fx.node("fi_bill", "bill", fx.node("gl", "application", cloud));
        list.invokeOperation("refresh");
        List<TreeNode> clouds = list.getTreeModel().getRoot().getChildren();
        // FI comes before PMGT, so the new cloud is not simply added at the end. Its bill fi_bill
        // stays out of the tree, as every bill does.
        assertEquals(Arrays.asList("FI(fi)", "PMGT(pmgt)", "SCM(scm)"), texts(clouds));
        assertEquals(Arrays.asList("GL(gl)"), texts(clouds.get(0).getChildren()));
    }

    /** Job 26. */
    @Test
    public void fieldConfigOfOneDirectoryIsSaved() {
        Launcher list = openList();
        list.invokeOperation("fieldconfig");
        assertEquals("tip:未选择原始库目录，请选择一条。", lastTip(list));
        list.selectListRows(nodes.get(2).getPkValue(), nodes.get(3).getPkValue());
        list.invokeOperation("fieldconfig");
        assertEquals("tip:不支持多选，请选中一条原始库目录进行配置。", lastTip(list));
        // Neither tip case opens a child form.
        assertTrue(list.getChildren().isEmpty());

        Object pk = nodes.get(2).getPkValue();
        list.selectListRows(pk);
        list.invokeOperation("fieldconfig");
        Launcher config = list.getChildren().get(0);
        assertEquals(OperationStatus.ADDNEW, config.getStatus());
        assertEquals(ShowType.Modal, config.getFormShowParameter().getOpenStyle().getShowType());
        // The child receives the pk of the selected directory itself.
        assertEquals(pk, config.getFormShowParameter().getCustomParam("originaldoclibpk"));
        config.getModel().setValue("billnofield", "billno");
        config.getModel().setValue("billstatusfield", "billstatus");
        // Fills the config rows with billstatus, which later shows up in the saved filterdata.
        DirFieldConfigFormTest.rows(config, "billstatus");
        config.invokeOperation("confirm");
        DynamicObject saved = dir("pmdc_docapply");
        assertEquals("billno", saved.getString("billnofield"));
        assertEquals("billstatus", saved.getString("billstatusfield"));
        assertTrue(saved.getString("filterdata").contains("billstatus"));
        assertTrue(saved.getBoolean("isfieldconfig"));
        // The success tip is read from the list, not from the closed config form.
        assertEquals("success:字段配置成功。", lastTip(list));

        // configured again with nothing: no longer marked
        list.invokeOperation("fieldconfig");
        // The first config form is still in the list's children, so the new one is at index 1.
        config = list.getChildren().get(1);
        config.getModel().setValue("billnofield", null);
        config.getModel().setValue("billstatusfield", null);
        DirFieldConfigFormTest.rows(config);
        config.invokeOperation("confirm");
        assertFalse(dir("pmdc_docapply").getBoolean("isfieldconfig"));
    }
}
