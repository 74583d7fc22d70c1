/*
 * Tests the item list of the document-library page. It covers which items show under a tree node
 * on each tab, create-org filtering, the file-number columns on custom tabs, and the add, collect,
 * collect-record, clear-record and delete operations. setUp adds custom library Alpha with top
 * directory C1. In the original library it adds cloud directory P1 holding a biz_demobill bill
 * directory with two items, i1 and i2. Tests add collect records or change items through the
 * fixture, open the page, then compare rows, tips and child pages. enable reads each stored flag
 * afresh.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.DocLibFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Jobs 34 to 36 and 38 to 41: items under a node, columns, add, collect, collect records, delete. */
public class DocLibListItemsTest {
    private DocLibFixture f;
    private DynamicObject alpha;
    /**
     * Cloud directory P1 in the original library, parent of the bill directory.
     */
    private DynamicObject project;
    private DynamicObject bills;
    private DynamicObject c1;
    private DynamicObject i1;
    private DynamicObject i2;

    @Before
    public void setUp() {
        f = new DocLibFixture();
        f.grantAll();
        alpha = f.customLib("A", "Alpha");
        project = f.dir(f.original, null, "P1", "cloud");
        bills = f.dir(f.original, project, "biz_demobill", "bill");
        c1 = f.dir(alpha, null, "C1", null);
        i1 = f.item(bills, "1", "i1");
        i2 = f.item(bills, "1", "i2");
    }

    /**
     * Reloads the record by its entity name and pk, so the check sees what an operation saved
     * rather than the test's in-memory copy.
     */
    private static String enable(DynamicObject record) {
        return ORM.create().loadReference(record.getDynamicObjectType().getName(), record.getPkValue()).getString("enable");
    }

    @Test
    public void job34ItemsUnderTheNodeOfEachTab() {
        DynamicObject apply = f.dir(f.original, project, "pmdc_docapply", "bill");
        DynamicObject other = f.dir(f.original, null, "P2", "cloud");
        // An application's item filed in C1 of Alpha.
        DynamicObject applied = apply(c1);
        DynamicObject collected = f.item(other, "1", "collected");
        f.collect(collected, c1, "F1", 1000);
        // A draft item (status A) and a disabled item (enable "0") in the bills directory must
        // never be listed.
        update(f.item(bills, "1", "draft"), "status", "A");
        update(f.item(bills, "1", "disabled"), "enable", "0");
        Launcher view = open();
        click(view, project.getPkValue());
        // A node lists the items of its whole subtree: P1 holds the bills directory's items and,
        // through the pmdc_docapply directory under P1, the applied item.
        assertEquals(set(i1, i2, applied), rowSet(view));
        click(view, bills.getPkValue());
        assertEquals(set(i1, i2), rowSet(view));
        click(view, apply.getPkValue());
        assertEquals(set(applied), rowSet(view));
        activeTab(view, alpha);
        // Alpha at its root lists the item collected into C1, though it lives in the original
        // library's P2, and the applied item.
        assertEquals(set(collected, applied), rowSet(view));
    }

    @Test
    public void job34CreateOrgFilterTakesTheUsersOrgsOrThePermittedOnes() {
        long other = f.org("O2");
        DynamicObject elsewhere = f.item(bills, "1", "elsewhere");
        // Moves this item to a second org O2; the other items stay in the fixture's org.
        update(elsewhere, "createorg", other);
        ListShowParameter byOther = param();
        byOther.getListFilterParameter().getQFilters().add(new QFilter("createorg.id", "=", other));
        assertEquals(pks(elsewhere), rows(open(byOther)).toArray());
        ListShowParameter byBoth = param();
        byBoth.getListFilterParameter().getQFilters().add(new QFilter("createorg.id", "in", Arrays.asList(f.org, other)));
        assertEquals(set(i1, i2, elsewhere), rowSet(open(byBoth)));
        // With no org filter passed in, only items of the user's own org show.
        assertEquals(set(i1, i2), rowSet(open()));
        ListShowParameter fromCollect = param("openby", "pmdc_collectmanage");
        fromCollect.getListFilterParameter().getQFilters().add(new QFilter("createorg.id", "=", other));
        // When opened by pmdc_collectmanage, the passed O2 filter has no effect and the rows match
        // the default org.
        assertEquals(set(i1, i2), rowSet(open(fromCollect)));
    }

    @Test
    public void job35FileNumberColumnsOnCustomTabsOnly() {
        DynamicObject beta = f.customLib("B", "Beta");
        // i1 is collected twice into C1 ("old" with 1000, "new" with 2000) and once into Beta.
        f.collect(i1, c1, "old", 1000);
        f.collect(i1, c1, "new", 2000);
        f.collect(i1, f.dir(beta, null, "B1", null), "beta", 3000);
        Launcher view = open();
        List<String> columns = view.getListColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList());
        // The original tab lists neither fileno nor relateobject.
        assertFalse(columns.contains("fileno") || columns.contains("relateobject"));
        activeTab(view, alpha);
        view.invokeOperation("refresh");
        assertTrue(view.getListColumns().stream().anyMatch(c -> "fileno".equals(c.getListFieldKey())));
        // Opening another page on the original tab must not change this page's columns or rows;
        // each page keeps its own state.
        open(); // a second page, on the original tab, leaves this page's file numbers
        click(view, c1.getPkValue());
        DynamicObject row = view.getListRows().get(0);
        // Of i1's two C1 records, the row shows the one made with 2000 rather than 1000; the Beta
        // record is ignored on Alpha.
        assertEquals("new", row.getLocaleString("fileno").getLocaleValue());
        assertEquals("Rnew", row.getString("relateobject"));
    }

    @Test
    public void job36AddOpensAnApplicationForALeafDirectory() {
        DynamicObject leaf = f.dir(alpha, c1, "C11", null);
        Launcher view = open();
        activeTab(view, alpha);
        view.invokeOperation("add");
        // At Alpha's root, before any pmdc_docapply directory exists, add is refused with a tip
        // that has the expected prefix.
        assertTrue(lastTip(view).startsWith("tip:\u65e0\u6cd5\u65b0\u589e"));
        f.dir(f.original, project, "pmdc_docapply", "bill");
        view.invokeOperation("add");
        // Once the directory exists, add at the root still stops with MSG_3.
        assertEquals("tip:" + MSG_3, lastTip(view));
        click(view, c1.getPkValue());
        view.invokeOperation("add");
        // C1 has a child, so add on it shows a third tip and opens no application.
        assertEquals(3, view.getNotifications().size());
        assertNull(child(view, "pmdc_docapply"));
        click(view, leaf.getPkValue());
        view.invokeOperation("add");
        Launcher apply = child(view, "pmdc_docapply");
        // For a leaf, the pmdc_docapply page gets the leaf pk as text in docdirectorypk and a
        // close callback whose action id is pmdc_docapply.
        assertEquals(String.valueOf(leaf.getPkValue()), apply.getFormShowParameter().getCustomParam("docdirectorypk"));
        assertEquals("pmdc_docapply", apply.getFormShowParameter().getCloseCallBack().getActionId());
        assertEquals(ShowType.MainNewTabPage, apply.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    public void job38CollectOpensTheArchiveBillWithTheItems() {
        Launcher view = open();
        view.selectListRows(pks(i1, i2));
        view.invokeOperation("collect");
        Launcher collect = child(view, "pmdc_collectmanage");
        // Selected item pks are joined with a comma after each one, so two items read "pk1,pk2,"
        // with a trailing comma.
        assertEquals(i1.getPkValue() + "," + i2.getPkValue() + ",", collect.getFormShowParameter().getCustomParam("docitempks"));
        assertEquals("\u5f52\u6863\u9875\u9762", collect.getFormShowParameter().getCaption());
        assertEquals(ShowType.MainNewTabPage, collect.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    public void job39CollectRecordsOfOneItem() {
        DynamicObject kept = f.collect(i1, c1, "F1", 1000);
        // F2 is disabled and F3 has status A, so only F1 of i1's records should be listed; F4
        // belongs to i2.
        update(f.collect(i1, c1, "F2", 2000), "enable", "0");
        update(f.collect(i1, c1, "F3", 3000), "status", "A");
        f.collect(i2, c1, "F4", 1000);
        Launcher view = open();
        view.invokeOperation("collectrecord");
        // With no row selected, the operation stops with MSG_5.
        assertEquals("tip:" + MSG_5, lastTip(view));
        view.selectListRows(pks(i1, i2));
        view.invokeOperation("collectrecord");
        // Two selected rows are refused with a multi-select tip of the expected prefix.
        assertTrue(lastTip(view).startsWith("tip:\u4e0d\u652f\u6301\u591a\u9009"));
        view.selectListRows(pks(i1));
        view.invokeOperation("collectrecord");
        Launcher records = child(view, "pmdc_collectrecord");
        assertEquals(Collections.singletonList(kept.getPkValue()), rows(records));
        // The record list opens with panel flexpanelap2 hidden.
        assertFalse(records.isVisible("flexpanelap2"));
    }

    @Test
    public void job40ClearingCollectRecords() {
        DynamicObject older = f.collect(i1, c1, "F1", 1000);
        DynamicObject newer = f.collect(i1, c1, "F2", 2000);
        Launcher view = open();
        view.invokeOperation("clearcollectrecord");
        assertEquals("tip:" + MSG_5, lastTip(view));
        view.selectListRows(pks(i1, i2));
        view.invokeOperation("clearcollectrecord");
        assertTrue(lastTip(view).startsWith("tip:\u4e0d\u652f\u6301\u591a\u9009"));
        view.selectListRows(pks(i1));
        view.invokeOperation("clearcollectrecord");
        Launcher records = child(view, "pmdc_collectrecord");
        // Unlike collectrecord, the clearing list allows several records to be picked.
        assertTrue(((ListShowParameter) records.getFormShowParameter()).isMultiSelect());
        assertEquals("\u6e05\u9664\u5f52\u6863\u5173\u7cfb", records.getFormShowParameter().getCaption());
        // Records are listed newer (2000) before older (1000).
        assertEquals(Arrays.asList(pks(newer, older)), rows(records));
        records.close();
        // Closing the list without picking adds no tip; the count stays at the two tips from
        // earlier.
        assertEquals(2, view.getNotifications().size());
        view.invokeOperation("clearcollectrecord");
        // The newest child page is the record list opened by this second call; picking the older
        // record clears only that one.
        view.getChildren().get(view.getChildren().size() - 1).pick(older.getPkValue());
        assertEquals("success:\u5f52\u6863\u5173\u7cfb\u6e05\u9664\u6210\u529f\u3002", lastTip(view));
        // Clearing sets the record's enable to "0" rather than deleting it, and leaves the newer
        // record enabled.
        assertEquals("0", enable(older));
        assertEquals("1", enable(newer));
    }

    @Test
    public void job41DeletingItemsOnACustomTab() {
        DynamicObject beta = f.customLib("B", "Beta");
        DynamicObject applied = apply(c1);
        f.collect(applied, c1, "F0", 1000);
        DynamicObject record = f.collect(i1, c1, "F1", 1000);
        DynamicObject betaRecord = f.collect(i2, f.dir(beta, null, "B1", null), "F2", 1000);
        Launcher view = open();
        view.selectListRows(pks(i1));
        view.invokeOperation("deletedocitem");
        // On the original tab, deletedocitem does nothing: no confirmation and no tip.
        assertTrue(view.getConfirms().isEmpty() && view.getNotifications().isEmpty());
        activeTab(view, alpha);
        view.selectListRows();
        view.invokeOperation("deletedocitem");
        // On a custom tab an empty selection is refused with a tip before any confirmation.
        assertEquals("tip:\u8bf7\u5148\u9009\u4e2d\u9644\u4ef6\u8bb0\u5f55\u3002", lastTip(view));
        view.selectListRows(pks(applied, i1, i2));
        view.invokeOperation("deletedocitem");
        // Picking the applied item, i1 and i2 raises one confirmation with the expected prefix.
        assertTrue(((String) view.getConfirms().get(0)[0]).startsWith("\u5220\u9664\u9009\u4e2d\u8bb0\u5f55"));
        view.answerConfirm(MessageBoxResult.Yes);
        List<String[]> shown = view.getNotifications();
        assertEquals("tip", shown.get(1)[0]);
        // Index 1 because index 0 is the earlier empty-selection tip; the applied item is refused
        // with a tip that begins with its name.
        assertTrue(shown.get(1)[1].startsWith("applied\u8d44\u6599\u5df2\u5f52\u6863"));
        assertEquals("success:\u5220\u9664\u6210\u529f\u3002", lastTip(view));
        // Deleting on Alpha disables only i1's Alpha collect record. The items themselves, i2's
        // Beta record and the applied item stay enabled.
        assertEquals(Arrays.asList("0", "1", "1", "1", "1"), Arrays.asList(enable(record), enable(i1), enable(betaRecord), enable(applied), enable(i2)));
        // Afterwards only the applied item is still listed on Alpha; i1 drops out because its only
        // Alpha record is now disabled.
        assertEquals(pks(applied), rows(view).toArray());
    }
}
