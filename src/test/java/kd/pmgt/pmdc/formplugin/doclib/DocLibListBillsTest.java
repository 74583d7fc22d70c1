/*
 * Tests how the document-library list handles items made from a bill directory: bulk downloads,
 * the name and source-bill links, making items when a bill directory is clicked, and returning
 * chosen items through confirm. setUp builds a fresh fixture with every grant. It adds a cloud
 * directory P1 under the original library, with a biz_demobill bill directory below it. It also
 * adds two bills, B1 with status C and amount 10 and B2 with status A and amount 500, and one item
 * for each. Most tests open the list page, drive operations on it and compare downloads, tips and
 * stored pmdc_docitem rows. The last two tests check when a bill counts as available, and call
 * DocItemService directly.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.DocLibFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmdc.business.doclib.DocItemService;

/** Jobs 42 to 47: downloads, the source bill, items made from a bill directory's bills, confirm; then their rules. */
public class DocLibListBillsTest {
    /**
     * A saved filter row that keeps bills with amount above 100; with the setUp amounts only B2
     * (500) passes and B1 (10) does not.
     */
    private static final String FILTER = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":[\"100\"]}]}";
    private DocLibFixture f;
    /**
     * The bill directory that both items belong to; tests also change its filterdata and field
     * settings to alter which bills count as available.
     */
    private DynamicObject bills;
    private DynamicObject checked;
    private DynamicObject draft;
    /**
     * Items made from each bill; their third fixture argument ("checked", "draft") becomes the
     * name seen later in download URLs and tips.
     */
    private DynamicObject checkedItem;
    private DynamicObject draftItem;

    @Before
    public void setUp() {
        f = new DocLibFixture();
        f.grantAll();
        // The inner call makes cloud directory P1 with no parent; the outer call puts the
        // biz_demobill bill directory under it.
        bills = f.dir(f.original, f.dir(f.original, null, "P1", "cloud"), "biz_demobill", "bill");
        checked = f.bill("B1", "C", 10);
        draft = f.bill("B2", "A", 500);
        checkedItem = f.billItem(bills, checked, "checked");
        draftItem = f.billItem(bills, draft, "draft");
    }

    /**
     * Builds the expected download URL through the same UrlService call with "/files/" plus the
     * item name, so assertions compare generated strings.
     */
    private static String url(String name) {
        return UrlService.getAttachmentDownloadUrl("/files/" + name);
    }

    /**
     * Loads every doctype "1" item ordered by number; the index-based checks below rely on that
     * order.
     */
    private DynamicObject[] items() {
        return ORM.create().load("pmdc_docitem", new QFilter[]{new QFilter("doctype", "=", "1")}, "number");
    }

    @Test
    public void job42DownloadTheSelectedItemsWithAvailableBills() {
        Launcher view = open();
        // With no rows selected, download must neither download anything nor show a tip.
        view.invokeOperation("download");
        assertTrue(view.getDownloads().isEmpty() && view.getNotifications().isEmpty());
        view.selectListRows(checkedItem.getPkValue(), draftItem.getPkValue());
        view.invokeOperation("download");
        assertEquals(Collections.singletonList(url("checked")), view.getDownloads());
        assertEquals(DOWNLOAD_PERM, CheckPermissionHelper.getFileUrlPermCheckParam(url("checked")).getPermItemId());
        // The draft item is refused with MSG_17 formatted with its name, and the text ends in a
        // platform line separator (%n).
        assertEquals("tip:" + String.format(MSG_17 + "%n", "draft"), lastTip(view));
    }

    @Test
    public void job43NameLinkNeedsTheDownloadPermission() {
        // Rebuilds the fixture with only the original-directory and item view permissions, so the
        // download permission is missing.
        f = new DocLibFixture();
        f.grant("pmdc_originaldoclibdir", ORIGINAL_DIR_PERM, f.org);
        f.grant("pmdc_docitem", VIEW_PERM, f.org);
        bills = f.dir(f.original, null, "biz_demobill", "bill");
        checkedItem = f.billItem(bills, f.bill("B1", "C", 10), "checked");
        Launcher view = open();
        view.clickListHyperLink("name", checkedItem.getPkValue());
        assertTrue(lastTip(view).startsWith("error:\u65e0\u201c\u8d44\u6599\u5e93"));
        assertTrue(view.getDownloads().isEmpty());
    }

    @Test
    public void job44NameLinkDownloadsAnAvailableItem() {
        DynamicObject alpha = f.customLib("A", "Alpha");
        // apply(...) makes an item belonging to an application, placed in directory C1 of the
        // Alpha library.
        DynamicObject applied = apply(f.dir(alpha, null, "C1", null));
        Launcher view = open();
        view.clickListHyperLink("name", draftItem.getPkValue());
        // A single name-link refusal uses MSG_17 without the trailing line separator that the bulk
        // download adds.
        assertEquals("tip:" + String.format(MSG_17, "draft"), lastTip(view));
        view.clickListHyperLink("name", checkedItem.getPkValue());
        assertEquals(Collections.singletonList(url("checked")), view.getDownloads());
        // an item of an audited application: download (job 42), name link, source bill (job 45)
        activeTab(view, alpha);
        view.selectListRows(applied.getPkValue());
        view.invokeOperation("download");
        view.clickListHyperLink("name", applied.getPkValue());
        String file = UrlService.getAttachmentDownloadUrl("/att/applied");
        // Downloads build up over the page's life: the checked item once from the link, then the
        // applied file twice, once from the bulk download and once from the name link.
        assertEquals(Arrays.asList(url("checked"), file, file), view.getDownloads());
        view.clickListHyperLink("sourcebillno", applied.getPkValue());
        assertEquals("AP1", applied.getString("sourcebillno"));
        assertEquals("AP1", child(view, "pmdc_docapply").getModel().getValue("billno"));

        // When the list is opened by pmdc_collectmanage, the name link does nothing at all: no
        // download and no tip.
        Launcher inCollect = open("openby", "pmdc_collectmanage");
        inCollect.clickListHyperLink("name", checkedItem.getPkValue());
        assertTrue(inCollect.getDownloads().isEmpty() && inCollect.getNotifications().isEmpty());
    }

    @Test
    public void job45SourceBillLinkOpensTheBill() {
        Launcher view = open();
        view.clickListHyperLink("sourcebillno", draftItem.getPkValue());
        Launcher bill = child(view, "biz_demobill");
        // The source bill opens in view status even though B2 is only a draft.
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals("B2", bill.getModel().getValue("billno"));
    }

    @Test
    public void job46ClickingABillDirectoryMakesItsItems() {
        // A pmdc_docapply bill directory, plus an application record with billstatus C that B1's
        // first report.pdf attachment is moved onto, so that attachment no longer belongs to
        // biz_demobill.
        DynamicObject apply = f.dir(f.original, null, "pmdc_docapply", "bill");
        DynamicObject application = record("pmdc_docapply", "billstatus", "C");
        update(f.attachment(checked, "report.pdf"), "billentity", "pmdc_docapply", "billpk", application.getPkValue());
        f.attachment(checked, "report.pdf");
        f.attachment(draft, "draft.pdf");
        DynamicObject alpha = f.customLib("A", "Alpha");
        Launcher view = open();
        click(view, Launcher.ROOT_ID);
        click(view, apply.getPkValue());
        activeTab(view, alpha);
        // Clicking the root, the pmdc_docapply directory, and the bills directory while Alpha is
        // the active tab must add no items; the count stays at the two from setUp.
        click(view, bills.getPkValue());
        assertEquals(2, items().length);
        activeTab(view, f.original);
        click(view, bills.getPkValue());
        DynamicObject[] items = items();
        // On the original tab one item is added: B1's remaining report.pdf. B2's draft.pdf is not
        // used because B2 is a draft.
        assertEquals(3, items.length);
        // Sorted by number the items are checked, draft, report.pdf, so index 2 is the new item,
        // and it must appear in the list.
        assertTrue(rows(view).contains(items[2].getPkValue()));
        click(view, bills.getPkValue());
        // A second click finds the attachment already has an item and adds nothing.
        assertEquals(3, items().length);
    }

    @Test
    public void job47ConfirmReturnsTheChosenItems() {
        // showtoolbar false opens the list as an embedded picker.
        Launcher view = open("showtoolbar", "false");
        view.selectListRows(checkedItem.getPkValue());
        view.invokeOperation("confirm");
        Map<Object, Object> one = new HashMap<>();
        one.put("id", checkedItem.getPkValue());
        one.put("docdirectory", bills.getPkValue());
        one.put("doclibname", f.original.getPkValue());
        // returnData maps each chosen item pk to its id, directory pk and library pk; confirm then
        // closes the page.
        assertEquals(Collections.singletonMap("returnData", Collections.singletonMap(checkedItem.getPkValue(), one)), view.getReturnData());
        assertTrue(view.isClosed());

        DynamicObject alpha = f.customLib("A", "Alpha");
        DynamicObject c1 = f.dir(alpha, null, "C1", null);
        // Collecting the checked item into C1 of Alpha gives it a directory and library on that
        // tab.
        f.collect(checkedItem, c1, "F1", 1000);
        view = open("showtoolbar", "false");
        activeTab(view, alpha);
        view.selectListRows(checkedItem.getPkValue(), draftItem.getPkValue());
        view.invokeOperation("confirm");
        one.put("docdirectory", c1.getPkValue());
        one.put("doclibname", alpha.getPkValue());
        // On Alpha the returned entry now names C1 and Alpha; the draft item, though selected, is
        // left out of returnData.
        assertEquals(Collections.singletonMap("returnData", Collections.singletonMap(checkedItem.getPkValue(), one)), view.getReturnData());
    }

    @Test
    public void billAvailabilityFollowsTheSavedFilterElseTheCheckedStatus() {
        // With the saved filter only the draft bill (500) is available, so only its item downloads
        // and the checked bill is refused.
        update(bills, "filterdata", FILTER);
        Launcher view = open();
        view.selectListRows(checkedItem.getPkValue(), draftItem.getPkValue());
        view.invokeOperation("download");
        assertEquals(Collections.singletonList(url("draft")), view.getDownloads());

        // Without a filter the status is read from the field named in billstatusfield, here
        // billno; setting B2's billno to "C" makes it available.
        update(bills, "filterdata", null, "billstatusfield", "billno");
        update(draft, "billno", "C");
        // Deleting bill B1 leaves its item without a source bill; the next download reports it in
        // a tip that starts with the item's name.
        ORM.create().delete("biz_demobill", new Object[]{checked.getPkValue()});
        view.invokeOperation("download");
        // The same view is reused, so the earlier draft download stays in the list ahead of the
        // new one.
        assertEquals(Arrays.asList(url("draft"), url("draft")), view.getDownloads());
        assertTrue(lastTip(view).startsWith("tip:checked"));
    }

    @Test
    public void docItemServiceMakesOneCheckedItemPerAttachmentOfAnAvailableBill() {
        f.attachment(checked, "report.pdf");
        f.attachment(checked, "annex.pdf");
        f.attachment(draft, "draft.pdf");
        // An attachment bound to pmdc_docapply but carrying B1's pk as billpk must not become an
        // item, because its entity differs.
        record("bd_attachment", "name", "other.pdf", "path", "/att/other.pdf",
                "billentity", "pmdc_docapply", "billpk", checked.getPkValue());
        new DocItemService().updateDocItem(Collections.singletonList(bills));
        DynamicObject[] items = items();
        // Only B1's two attachments are added to the two items from setUp; B2 is a draft, so
        // draft.pdf is skipped.
        assertEquals(Arrays.asList("annex.pdf", "checked", "draft", "report.pdf"), Arrays.stream(items).map(i -> i.getString("number")).collect(Collectors.toList()));
        DynamicObject annex = items[0];
        assertEquals("annex.pdf", annex.getLocaleString("name").getLocaleValue());
        // The new item records doctype 1, status C, enabled, the bill directory as group,
        // biz_demobill as source bill, B1's pk as text, its bill number, the attachment path, and
        // the fixture's user and org.
        assertEquals(Arrays.asList("1", "C", "1", bills.getPkValue(), "biz_demobill", String.valueOf(checked.getPkValue()), "B1", "/att/annex.pdf", f.user, f.org),
                Arrays.asList(annex.getString("doctype"), annex.getString("status"), annex.getString("enable"), annex.get("group_id"),
                        annex.get("sourcebill_id"), annex.getString("billdataid"), annex.getString("sourcebillno"),
                        annex.getString("resourcepath"), annex.get("uploadperson_id"), annex.get("createorg_id")));
        assertNotNull(annex.get("uploaddate"));

        // A disabled item is re-enabled by the next update rather than duplicated.
        update(annex, "enable", "0");
        new DocItemService().updateDocItem(Collections.singletonList(bills));
        assertEquals("1", items()[0].getString("enable"));
        // The filter makes B2 available, and billnofield "amount" takes the source bill number
        // from the amount field.
        update(bills, "filterdata", FILTER, "billnofield", "amount");
        new DocItemService().updateDocItem(Collections.singletonList(bills));
        items = items();
        assertEquals(5, items.length);
        // Sorted, the items are annex.pdf, checked, draft, draft.pdf, report.pdf, so index 3 is
        // the new draft.pdf and its sourcebillno is B2's amount, 500.
        assertEquals("draft.pdf", items[3].getString("number"));
        assertEquals("500", items[3].getString("sourcebillno"));
    }
}
