/*
 * Checks the document application bill and the document items saved for its entry rows. Each test
 * gets a fresh BillFixture and a new bill opened with the fixture directory's key as the
 * docdirectorypk param. The tests cover the first row and its file number, the directory picker's
 * filters, renumbering, attachment mirroring and duplicate file numbers. They also check how
 * submit, unsubmit and audit carry status, attachment name and path into the pmdc_docitem records,
 * which are loaded by the entry row's key.
 */
package kd.pmgt.pmdc.formplugin.docapply;

import static kd.pmgt.pmdc.formplugin.docapply.BillFixture.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs 3-9: the document application bill (DocApplyEditPlugin) and the document items its rows are. */
public class DocApplyEditPluginTest {
    private BillFixture f;
    private Launcher bill;

    @Before
    public void setUp() {
        f = new BillFixture();
        // The directory key is passed as a string custom param.
        bill = BillFixture.open("pmdc_docapply", null, "docdirectorypk", String.valueOf(f.dir.getPkValue()));
    }

    private DynamicObjectCollection rows() {
        return bill.getModel().getEntryEntity("entryentity");
    }

    private DynamicObject item(int row) {
        // The document item shares its key with the entry row, so it is loaded by the row's key.
        return BusinessDataServiceHelper.loadSingle(rows().get(row).getPkValue(), "pmdc_docitem");
    }

    @Test
    public void job3NewBillGetsTheDirectoryRowAndItsFileNumber() {
        assertNotNull(bill.getModel().getValue("date"));
        assertEquals(1, rows().size());
        assertEquals(f.dir.getPkValue(), rows().get(0).getDynamicObject("docdirectory").getPkValue());
        // The rule joins the library number LIB and the directory number D1 with a 3-digit serial,
        // giving LIBD1001.
        assertEquals("LIBD1001", rows().get(0).getLocaleString("fileno").getLocaleValue());
    }

    @Test
    public void job3NoKeyNoRowAndNoRuleOfTheOrgNoNumber() {
        // Without docdirectorypk the new bill has no rows.
        assertTrue(BillFixture.open("pmdc_docapply", null).getModel().getEntryEntity("entryentity").isEmpty());
        f.rule.set("org", rec("bos_org", "number", "other"));
        SaveServiceHelper.save(new DynamicObject[]{f.rule});
        Launcher other = BillFixture.open("pmdc_docapply", null, "docdirectorypk", String.valueOf(f.dir.getPkValue()));
        // With the rule moved to another org, the row is still made but its file number stays
        // null.
        assertNull(other.getModel().getEntryEntity("entryentity").get(0).getLocaleString("fileno").getLocaleValue());
    }

    @Test
    public void job4DirectoryPickerFiltersAndPick() {
        f.grant("pmdc_doclibname", "47150e89000000ac");
        DynamicObject original = rec("pmdc_doclibname", "number", "originaldoclib", "useorg", f.org);
        rec("pmdc_docdirectory", "number", "O1", "doclibname", original);
        rec("pmdc_docdirectory", "number", "OFF", "doclibname", f.lib, "enable", "0");
        DynamicObject parent = rec("pmdc_docdirectory", "number", "P", "doclibname", f.lib, "isleaf", false);
        DynamicObject d2 = rec("pmdc_docdirectory", "number", "D2", "doclibname", f.lib, "parent", parent);
        rec("pmdc_docdirectory", "number", "X", "doclibname", rec("pmdc_doclibname", "number", "NOAUTH"));

        // Opened through getLookUpList, the picker is single-select and read-only and lists only
        // D1 and D2. O1 (another library), OFF (disabled), P (not a leaf) and X (unauthorized
        // library) are left out.
        Launcher picker = bill.showF7("docdirectory", 0, "getLookUpList");
        ListShowParameter parameter = (ListShowParameter) picker.getFormShowParameter();
        assertEquals("collect", parameter.getCustomParam("chooseSource"));
        assertEquals(OperationStatus.VIEW.toString(), String.valueOf(parameter.getCustomParam("viewStatus")));
        assertFalse(parameter.isMultiSelect());
        assertEquals(Arrays.asList("D1", "D2"), numbers(parameter));
        ListShowParameter dialog = (ListShowParameter) bill.showF7("docdirectory", 0, "other").getFormShowParameter();
        // The other F7 path gives five of the six stored directories, so most of the narrowing
        // belongs to getLookUpList.
        assertEquals(5, numbers(dialog).size());

        // Picking D2 closes the picker and puts D2 on row 0.
        BillFixture.pickDirectory(picker, d2);
        assertTrue(picker.isClosed());
        assertEquals(d2.getPkValue(), rows().get(0).getDynamicObject("docdirectory").getPkValue());
    }

    @Test
    public void job5DirectoryChangeRenumbersTheRow() {
        DynamicObject d2 = rec("pmdc_docdirectory", "number", "D2", "doclibname", f.lib);
        bill.getModel().setValue("docdirectory", d2, 0);
        // Changing the directory renumbers the row; the serial goes on to 002 after the 001 given
        // at setup.
        assertEquals("LIBD2002", rows().get(0).getLocaleString("fileno").getLocaleValue());
        bill.getModel().setValue("docdirectory", null, 0);
        // Clearing the directory keeps the last number.
        assertEquals("LIBD2002", rows().get(0).getLocaleString("fileno").getLocaleValue());
    }

    @Test
    public void job6OneAttachmentIsMirrored() {
        Object a1 = rec("bd_attachment", "name", "a.pdf").getPkValue();
        Object a2 = rec("bd_attachment", "name", "b.pdf").getPkValue();
        bill.getModel().setValue("attachment", Collections.singletonList(a1), 0);
        assertEquals(a1, rows().get(0).get("bdattachment_id"));
        bill.getModel().setValue("attachment", Arrays.asList(a1, a2), 0);
        // Only the first attachment is copied into bdattachment_id, even when there are two.
        assertEquals(a1, rows().get(0).get("bdattachment_id"));
        bill.getModel().setValue("attachment", Collections.emptyList(), 0);
        // An empty attachment list clears the mirrored attachment.
        assertNull(rows().get(0).get("bdattachment"));
    }

    @Test
    public void job7DuplicateFileNumberIsRefusedAndReverted() {
        rows().addNew();
        bill.getModel().setValue("fileno", "F2", 1);
        // LIBD1001 duplicates row 0, so it is refused and row 1 goes back to F2.
        bill.getModel().setValue("fileno", "LIBD1001", 1);
        assertEquals("该档案号存在重复，请重新填写。", bill.getNotifications().get(0)[1]);
        assertEquals("F2", rows().get(1).getLocaleString("fileno").getLocaleValue());
        bill.getModel().setValue("fileno", " ", 1);
        // A blank file number is not checked and adds no second notification.
        assertEquals(1, bill.getNotifications().size());
    }

    @Test
    public void job8SubmitAndUnsubmitPushTheStatusToTheItems() {
        Object att = rec("bd_attachment", "name", "plan.pdf", "path", "/files/plan.pdf").getPkValue();
        bill.getModel().setValue("attachment", Collections.singletonList(att), 0);
        // The row's docitemenable is set to "0" before submit; the item keeps "0" while the row
        // reads "1" after submit.
        rows().get(0).set("docitemenable", "0");
        bill.invokeOperation("submit");
        DynamicObject item = item(0);
        assertEquals("B", item.getString("status"));
        assertEquals("2", item.getString("doctype"));
        assertEquals("pmdc_docapply", item.getString("sourcebill"));
        // The item takes its number and name from the attachment name, and its group is the row's
        // directory.
        assertEquals("plan.pdf", item.getString("number"));
        assertEquals("plan.pdf", item.getLocaleString("name").getLocaleValue());
        assertNotNull(item.get("createtime"));
        assertEquals(f.dir.getPkValue(), item.getDynamicObject("group").getPkValue());
        assertEquals("0", item.getString("enable"));
        assertEquals("1", rows().get(0).getString("docitemenable"));
        bill.invokeOperation("unsubmit");
        // Unsubmit sets the item back to status A.
        assertEquals("A", item(0).getString("status"));
    }

    @Test
    public void job9AuditPublishesTheAttachmentFile() {
        Object att = rec("bd_attachment", "name", "plan.pdf", "path", "/files/plan.pdf").getPkValue();
        bill.getModel().setValue("attachment", Collections.singletonList(att), 0);
        rows().addNew();
        bill.invokeOperation("submit");
        bill.invokeOperation("audit");
        DynamicObject item = item(0);
        assertEquals("C", item.getString("status"));
        // Audit copies the attachment path into resourcepath; row 1, which has no attachment, gets
        // none.
        assertEquals("/files/plan.pdf", item.getString("resourcepath"));
        assertEquals("plan.pdf", item.getString("number"));
        assertEquals("plan.pdf", item.getLocaleString("name").getLocaleValue());
        assertNull(item(1).get("resourcepath"));
        // Both rows' items are in status C and enabled, so the query finds 2.
        assertEquals(2, ORM.create().load("pmdc_docitem", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, null).length);
    }

    /**
     * Loads the directories with the parameter's list filters applied and returns their numbers in
     * load order.
     */
    private static List<String> numbers(ListShowParameter parameter) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject dir : ORM.create().load("pmdc_docdirectory", parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number")) {
            numbers.add(dir.getString("number"));
        }
        return numbers;
    }
}
