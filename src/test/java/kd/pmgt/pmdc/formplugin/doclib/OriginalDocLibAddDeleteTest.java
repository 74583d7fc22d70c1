/*
 * Tests the original library's directory list. Its add operation opens a modal multi-select form
 * picker. Each picked bill form becomes a leaf bill directory under cloud and app directories,
 * which are created once and reused after. customdelete refuses bill directories that hold
 * blocking items, and removes the rest along with any cloud or app left empty. The fixture's
 * static helpers open the list, find form metadata and directories by number, save records and
 * read tree texts; fx.tree() supplies a ready-made directory tree for the delete test.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.dir;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.formMeta;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.lastTip;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.openList;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.save;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Jobs 23 and 24: adding business bills as directories of the original library, and deleting bill directories.
 */
public class OriginalDocLibAddDeleteTest {
    private OriginalDocLibFixture fx;

    @Before
    public void setUp() {
        fx = new OriginalDocLibFixture();
    }

    /**
     * Invokes add, takes the newest child page as the picker, turns each form number into its
     * metadata pk and picks them; the picker is returned so its offered rows can be checked.
     */
    private static Launcher pickForms(Launcher list, String... numbers) {
        list.invokeOperation("add");
        Launcher picker = list.getChildren().get(list.getChildren().size() - 1);
        List<Object> pks = new ArrayList<>();
        Arrays.stream(numbers).forEach(n -> pks.add(formMeta(n).getPkValue()));
        picker.pick(pks.toArray());
        return picker;
    }

    /**
     * Numbers of the forms the picker offered, in list order.
     */
    private static List<String> formNumbers(Launcher picker) {
        List<String> numbers = new ArrayList<>();
        picker.getListRows().forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    /** Job 23. */
    @Test
    public void addedFormsBecomeBillDirectoriesUnderTheirCloudAndApp() {
        Launcher list = openList();
        Launcher picker = pickForms(list, "pmdc_docapply", "pmdc_collectmanage");
        ListShowParameter shown = (ListShowParameter) picker.getFormShowParameter();
        assertTrue(shown.isMultiSelect());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("1200", shown.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("650", shown.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals("新增业务云目录", shown.getCaption());
        assertEquals("true", shown.getCustomParam("showExt"));
        assertEquals("true", shown.getCustomParam("showFormBillByMenuOrder"));
        // only bill forms are offered
        assertEquals(Arrays.asList("pmdc_docapply", "pmdc_docborrow", "pmdc_collectmanage", "pmdc_doclibname"), formNumbers(picker));

        // Two picked forms give six directories: each gets its own cloud, app and bill directory
        // (pmgt, pmdc, pmdc_docapply and scm, sm, pmdc_collectmanage).
        assertEquals(6, ORM.create().load("pmdc_originaldoclibdir", null, null).length);
        DynamicObject pmgt = dir("pmgt");
        DynamicObject pmdc = dir("pmdc");
        DynamicObject apply = dir("pmdc_docapply");
        assertEquals(Launcher.ROOT_ID, pmgt.getString("parent"));
        assertEquals(pmgt.getPkValue(), pmdc.getDynamicObject("parent").getPkValue());
        assertEquals(pmdc.getPkValue(), apply.getDynamicObject("parent").getPkValue());
        // Cloud, app and bill sit at levels 1 to 3, and longnumber joins the numbers from the
        // cloud down with dots.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(pmgt.getInt("level"), pmdc.getInt("level"), apply.getInt("level")));
        assertEquals("pmgt.pmdc.pmdc_docapply", apply.getString("longnumber"));
        assertEquals("pmgt.pmdc", pmdc.getString("longnumber"));
        assertFalse(pmgt.getBoolean("isleaf") || pmdc.getBoolean("isleaf"));
        assertTrue(apply.getBoolean("isleaf"));
        // The directory name is the form number followed by a fixed suffix, and it links to the
        // form's metadata and the originaldoclib library.
        assertEquals("pmdc_docapply单", apply.getString("name"));
        assertEquals(formMeta("pmdc_docapply").getPkValue(), apply.getDynamicObject("formmeta").getPkValue());
        assertEquals("originaldoclib", apply.getString("doclibname.number"));
        assertEquals("C", apply.getString("status"));
        assertEquals("1", apply.getString("enable"));
        // the menu's app wins over the form's own app
        assertEquals("scm.sm.pmdc_collectmanage", dir("pmdc_collectmanage").getString("longnumber"));
        assertNull(dir("pmbs"));
        // After adding, focus goes back to the root, whose children are the two clouds.
        assertEquals(Launcher.ROOT_ID, list.getTreeView().getFocusNode().getId());
        assertEquals(Arrays.asList("项目云(pmgt)", "供应链云(scm)"), texts(list.getTreeModel().getRoot().getChildren()));

        // next time: registered forms are left out; the existing cloud and app are reused, a new app created once
        picker = pickForms(list, "pmdc_docborrow", "pmdc_doclibname");
        // Forms already registered are no longer offered.
        assertEquals(Arrays.asList("pmdc_docborrow", "pmdc_doclibname"), formNumbers(picker));
        // Only three directories are added: the new pmbs app and the two bills, because cloud pmgt
        // and app pmdc already exist.
        assertEquals(9, ORM.create().load("pmdc_originaldoclibdir", null, null).length);
        assertEquals(pmgt.getPkValue(), dir("pmbs").getDynamicObject("parent").getPkValue());
        assertEquals("pmgt.pmbs.pmdc_doclibname", dir("pmdc_doclibname").getString("longnumber"));
        assertEquals("pmgt.pmdc.pmdc_docborrow", dir("pmdc_docborrow").getString("longnumber"));
    }

    /** Job 24. */
    @Test
    public void directoriesWithCheckedItemsAreNotDeleted() {
        List<DynamicObject> nodes = fx.tree();
        // A status C, doctype 1 item blocks its directory, while the status A item saved next does
        // not.
        DynamicObject item = save("pmdc_docitem", "group", nodes.get(3), "status", "C", "doctype", "1");
        save("pmdc_docitem", "group", nodes.get(6), "status", "A", "doctype", "1");
        // an application's item blocks the pmdc_docapply directory, wherever it sits
        DynamicObject applied = save("pmdc_docitem", "group", nodes.get(1), "status", "C", "doctype", "2");
        Launcher list = openList();
        list.selectListRows(nodes.get(2).getPkValue(), nodes.get(3).getPkValue(), nodes.get(6).getPkValue());
        list.invokeOperation("customdelete");
        String error = lastTip(list);
        assertTrue(error.startsWith("error:"));
        // The error names each blocked directory by its upper-cased number, one per line.
        assertTrue(error.contains("PMDC_DOCAPPLY目录下已有资料记录"));
        assertTrue(error.contains("PMDC_DOCBORROW目录下已有资料记录"));
        assertFalse(error.contains("PMDC_COLLECTMANAGE"));
        assertEquals(2, error.split("\\R").length);
        // The list still shows three rows after the error.
        assertEquals(3, list.getListRows().size());

        // Disabling the item and moving the application item to status B lifts both blocks.
        item.set("enable", "0");
        applied.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{item, applied});
        list.selectListRows(nodes.get(2).getPkValue(), nodes.get(3).getPkValue());
        list.invokeOperation("customdelete");
        // the bills go, then the app and the cloud left without them
        assertEquals(Arrays.asList("scm", "sm", "pmdc_collectmanage"), numbers(BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "number", null)));
        assertEquals(Arrays.asList("SCM(scm)"), texts(list.getTreeModel().getRoot().getChildren()));
        // The tree refocuses on the root, which now holds only the scm cloud.
        assertEquals(Launcher.ROOT_ID, list.getTreeModel().getCurrentNodeId());
        assertEquals(1, list.getListRows().size());
    }

    private static List<String> numbers(DynamicObject[] rows) {
        List<String> numbers = new ArrayList<>();
        Arrays.stream(rows).forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }
}
