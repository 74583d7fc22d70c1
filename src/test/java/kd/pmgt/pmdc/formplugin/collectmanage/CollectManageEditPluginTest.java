/*
 * Drives the archive bill end to end through the launcher. setUp builds a BillFixture, grants two
 * permission items, saves two doc items and opens a draft bill whose docitempks lists both pks
 * followed by a trailing comma, so each test starts with two rows. The helpers read the
 * collectentry rows, select grid rows with the first index as focus, and list the numbers of the
 * pmdc_docdirectory records that a picker's list filters let through by running those filters
 * against the store directly.
 */
package kd.pmgt.pmdc.formplugin.collectmanage;

import static kd.pmgt.pmdc.formplugin.docapply.BillFixture.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmdc.formplugin.docapply.BillFixture;

/** Jobs 54-63: the archive bill (CollectManageEditPlugin) and the archive records its rows are. */
public class CollectManageEditPluginTest {
    private BillFixture f;
    private DynamicObject item1;
    private DynamicObject item2;
    private Launcher bill;
    /**
     * Kept so that a test can delete this grant and watch the bill refuse to open.
     */
    private DynamicObject archiveGrant;

    @Before
    public void setUp() {
        f = new BillFixture();
        archiveGrant = f.grant("pmdc_originaldoclibdir", "47156aff000000ac");
        f.grant("pmdc_doclibname", "47150e89000000ac");
        item1 = rec("pmdc_docitem", "number", "I1");
        item2 = rec("pmdc_docitem", "number", "I2");
        // The trailing comma is part of the input, and job55 expects exactly two rows from it.
        bill = BillFixture.open("pmdc_collectmanage", null, "docitempks", item1.getPkValue() + "," + item2.getPkValue() + ",");
    }

    private DynamicObjectCollection rows() {
        return bill.getModel().getEntryEntity("collectentry");
    }

    private void select(int... rows) {
        ((EntryGrid) bill.getControl("collectentry")).selectRows(rows, rows[0]);
    }

    /** The numbers of the directories that pass a picker's filters. */
    private static List<String> offered(Launcher picker) {
        List<String> numbers = new ArrayList<>();
        QFilter[] filters = ((ListShowParameter) picker.getFormShowParameter()).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        // Only the picker's list filters are applied, and the result is ordered by number, so
        // expected lists are given in number order.
        for (DynamicObject dir : ORM.create().load("pmdc_docdirectory", filters, "number")) {
            numbers.add(dir.getString("number"));
        }
        return numbers;
    }

    @Test
    public void job54RefusedWithoutTheArchivePermission() {
        assertTrue(bill.isOpened());
        // The grant is deleted after the first bill opened, which shows that the check runs on
        // every open.
        ORM.create().delete("perm_grant", new Object[]{archiveGrant.getPkValue()});
        Launcher refused = BillFixture.open("pmdc_collectmanage", null);
        assertFalse(refused.isOpened());
        assertEquals("非资料管理员，无法归档。", refused.getCancelMessage());
    }

    @Test
    public void job55DraftGetsOneRowPerPassedItem() {
        assertEquals(2, rows().size());
        // The rows follow the order of docitempks, and the second row has item2 and no group yet.
        assertEquals(item2.getPkValue(), rows().get(1).getDynamicObject("docitem").getPkValue());
        assertNull(rows().get(1).get("group"));
        assertNotNull(bill.getModel().getValue("businessdate"));
        // An empty docitempks opens the bill with no rows.
        assertTrue(BillFixture.open("pmdc_collectmanage", null, "docitempks", "").getModel().getEntryEntity("collectentry").isEmpty());
    }

    @Test
    public void job56DirectoryPickerExcludesLibrariesOfTheSameItemAndSetsTheSelectedRows() {
        // Setup: D2 is a leaf in a second library, O1 is in the originaldoclib library, and P is a
        // non-leaf in the second library; row 2 repeats item1, whose row 0 is put in f.dir (number
        // D1).
        DynamicObject lib2 = rec("pmdc_doclibname", "number", "LIB2", "useorg", f.org);
        DynamicObject d2 = rec("pmdc_docdirectory", "number", "D2", "doclibname", lib2);
        rec("pmdc_docdirectory", "number", "O1", "doclibname", rec("pmdc_doclibname", "number", "originaldoclib", "useorg", f.org));
        rec("pmdc_docdirectory", "number", "P", "doclibname", lib2, "isleaf", false);
        rows().addNew().set("docitem", item1);
        select(0);
        bill.getModel().setValue("group", f.dir, 0);

        select(1, 2);
        Launcher picker = bill.showF7("group", 2, "getLookUpList");
        ListShowParameter parameter = (ListShowParameter) picker.getFormShowParameter();
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertFalse(parameter.isMultiSelect());
        assertEquals("collect", parameter.getCustomParam("chooseSource"));
        // Only D2 is left: D1 is excluded because item1 already sits in its library on row 0, O1
        // because of its library, and P because it is not a leaf.
        assertEquals(Arrays.asList("D2"), offered(picker));
        // With another source O1 and P come back, so the leaf and library rules apply only to
        // getLookUpList, while D1 stays out by the same-item rule.
        assertEquals(Arrays.asList("D2", "O1", "P"), offered(bill.showF7("group", 2, "other")));
        // Row 1 holds item2, which no other row has, so all four directories pass.
        assertEquals(4, offered(bill.showF7("group", 1, "other")).size());

        // The pick fills every selected row (1 and 2), not only the row the F7 came from, and
        // leaves row 0 alone.
        BillFixture.pickDirectory(picker, d2);
        assertEquals(f.dir.getPkValue(), rows().get(0).get("group_id"));
        assertEquals(d2.getPkValue(), rows().get(1).get("group_id"));
        assertEquals(d2.getPkValue(), rows().get(2).get("group_id"));
        // Rows 1 and 2 are still selected, yet a pick from row 0's F7 also reaches row 0.
        BillFixture.pickDirectory(bill.showF7("group", 0, "getLookUpList"), d2);
        assertEquals(d2.getPkValue(), rows().get(0).get("group_id"));
        rows().addNew();
        // The new row 3 has no item, so no library is excluded and D1 passes again, while O1 and P
        // stay out.
        assertEquals(Arrays.asList("D1", "D2"), offered(bill.showF7("group", 3, "getLookUpList")));
    }

    @Test
    public void job57AddRowAppendsThePickedItems() {
        rec("bos_devportal_bizapp", "number", "pmdc");
        rec("pmdc_doclibname", "number", "originaldoclib", "useorg", f.org);
        // The bizapp and originaldoclib records are saved just before addrow, which it needs to
        // open the item list.
        bill.invokeOperation("addrow");
        Launcher list = bill.getChildren().get(0);
        ListShowParameter parameter = (ListShowParameter) list.getFormShowParameter();
        assertEquals("pmdc_docitem", parameter.getFormId());
        assertTrue(parameter.isMultiSelect());
        assertEquals("pmdc_collectmanage", parameter.getCustomParam("openby"));
        assertEquals("1200", parameter.getOpenStyle().getInlineStyleCss().getWidth());
        // The item list never opens (the licence refuses it): a pick on it does nothing; it is played behind the check.
        list.pick(item2.getPkValue());
        assertEquals(2, rows().size());
        list.fireEventsAfterPreOpenForm().pick(item2.getPkValue());
        // Row 2 gets item2 even though row 1 already holds it, so picked items are appended
        // without skipping those already on the bill.
        assertEquals(3, rows().size());
        assertEquals(item2.getPkValue(), rows().get(2).get("docitem_id"));
    }

    @Test
    public void job58BatchSetNeedsASelectionAndExcludesLibrariesOfOtherRows() {
        bill.invokeOperation("batchsetcollect");
        // With no selection the operation only gives a notice and opens no picker.
        assertEquals("请先选中归档文档。", bill.getNotifications().get(0)[1]);
        assertTrue(bill.getChildren().isEmpty());

        DynamicObject lib2 = rec("pmdc_doclibname", "number", "LIB2", "useorg", f.org);
        DynamicObject d2 = rec("pmdc_docdirectory", "number", "D2", "doclibname", lib2);
        rows().addNew().set("docitem", item1);
        bill.getModel().setValue("group", f.dir, 0);
        rows().addNew().set("group", f.dir);
        rows().addNew();
        // Rows 1, 2 and 4 are chosen; row 2 repeats item1, whose row 0 is in D1's library, so D1
        // is left out of the batch picker.
        select(1, 2, 4);
        bill.invokeOperation("batchsetcollect");
        // The batch operation adds no rows; there are still five.
        assertEquals(5, rows().size());
        Launcher picker = bill.getChildren().get(0);
        assertEquals("collect", picker.getFormShowParameter().getCustomParam("chooseSource"));
        assertEquals(Arrays.asList("D2"), offered(picker));
        BillFixture.pickDirectory(picker, d2);
        // Only the selected rows 1, 2 and 4 take D2, while rows 0 and 3 keep f.dir.
        assertEquals(f.dir.getPkValue(), rows().get(0).get("group_id"));
        assertEquals(d2.getPkValue(), rows().get(1).get("group_id"));
        assertEquals(d2.getPkValue(), rows().get(2).get("group_id"));
        assertEquals(f.dir.getPkValue(), rows().get(3).get("group_id"));
        assertEquals(d2.getPkValue(), rows().get(4).get("group_id"));
    }

    @Test
    public void job59GroupGivesTheFileNumber() {
        bill.getModel().setValue("group", f.dir, 1);
        // The file number is built when group is set, and clearing group clears it again.
        assertEquals("LIBD1001", rows().get(1).getLocaleString("fileno").getLocaleValue());
        bill.getModel().setValue("group", null, 1);
        assertNull(rows().get(1).getLocaleString("fileno").getLocaleValue());
        // Once the code rule is deleted, setting group leaves the typed file number as it is.
        ORM.create().delete("bos_coderule", new Object[]{f.rule.getPkValue()});
        bill.getModel().setValue("fileno", "KEPT", 1);
        bill.getModel().setValue("group", f.dir, 1);
        assertEquals("KEPT", rows().get(1).getLocaleString("fileno").getLocaleValue());
    }

    @Test
    public void job60DuplicateFileNumberIsRefusedAndReverted() {
        bill.getModel().setValue("fileno", "F1", 0);
        bill.getModel().setValue("fileno", "F2", 1);
        // Row 1 repeating row 0's F1 is refused with a notice, and row 1 goes back to its prior
        // F2.
        bill.getModel().setValue("fileno", "F1", 1);
        assertEquals("该档案号存在重复，请重新填写。", bill.getNotifications().get(0)[1]);
        assertEquals("F2", rows().get(1).getLocaleString("fileno").getLocaleValue());
    }

    @Test
    public void job61UnauditReEnablesTheRows() {
        // The row is marked 0 before audit; after unaudit the row reads 1 again, while the archive
        // record stored under the row's pk keeps 0.
        rows().get(0).set("collectenable", "0");
        bill.invokeOperation("audit");
        bill.invokeOperation("unaudit");
        assertEquals("1", rows().get(0).getString("collectenable"));
        assertEquals("0", ORM.create().loadReference("pmdc_collectrecord", rows().get(0).getPkValue()).getString("enable"));
    }

    @Test
    public void job62CloseReturnsRefresh() {
        bill.close();
        assertEquals("refresh", bill.getReturnData());
    }

    @Test
    public void job63SourceBillLinkOpensTheBill() {
        rec("bos_entityobject", "id", "pmdc_docapply", "number", "pmdc_docapply");
        Object apply = rec("pmdc_docapply", "billstatus", "C").getPkValue();
        DynamicObject item = rec("pmdc_docitem", "number", "I3", "sourcebill", "pmdc_docapply", "billdataid", String.valueOf(apply), "sourcebillno", "AP-1");
        rows().get(1).set("docitem", item);
        // Row 2 has no item, so its link has nothing to open.
        rows().addNew();
        bill.invokeOperation("save");
        // Saving copies the item's sourcebillno onto its row.
        assertEquals("AP-1", rows().get(1).getString("sourcebillno"));
        EntryGrid grid = bill.getControl("collectentry");
        grid.hyperLinkClick("sourcebillno", 2);
        assertTrue(bill.getChildren().isEmpty());
        // Row 1's link opens the apply bill whose pk is the item's billdataid, in view mode and in
        // a new main tab.
        grid.hyperLinkClick("sourcebillno", 1);
        Launcher source = bill.getChildren().get(0);
        assertEquals("pmdc_docapply", source.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, source.getStatus());
        assertEquals(ShowType.MainNewTabPage, source.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(apply, source.getModel().getDataEntity().getPkValue());
        assertEquals(String.valueOf(apply), ((BillShowParameter) source.getFormShowParameter()).getPkId());
    }

    @Test
    public void auditedBillRowsAreCheckedEnabledArchiveRecords() {
        bill.getModel().setValue("group", f.dir, 0);
        // Only row 0 has a group, so after audit a single record is in f.lib, carrying row 0's
        // item, directory and generated file number.
        bill.invokeOperation("audit");
        QFilter[] filters = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"), new QFilter("doclibname", "=", f.lib.getPkValue())};
        DynamicObject[] records = ORM.create().load("pmdc_collectrecord", filters, null);
        assertEquals(1, records.length);
        assertEquals(item1.getPkValue(), records[0].get("docitem_id"));
        assertEquals(f.dir.getPkValue(), records[0].get("group_id"));
        assertEquals("LIBD1001", records[0].getLocaleString("fileno").getLocaleValue());
        assertNotNull(records[0].get("createtime"));
    }
}
