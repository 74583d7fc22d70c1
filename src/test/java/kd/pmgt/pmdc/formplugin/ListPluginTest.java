/*
 * Opens two lists through the launcher against a store that is reset before each test. One test
 * checks that the collect-record list hides flexpanelap2 only when showbottombtn is the string
 * false. The other checks that new on the document-application list is refused with a notice while
 * no pmdc_docdirectory numbered pmdc_docapply exists, and that once such a directory exists it
 * opens a bill that has a date.
 */
package kd.pmgt.pmdc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Jobs 1 and 2: the collect-record list and the document-application list, opened through the launcher.
 */
public class ListPluginTest {

    @Before
    public void setUp() {
        // The reset keeps records saved in one test from changing the outcome of the next.
        ORM.reset();
    }

    @Test
    public void collectRecordListHidesBottomButtonsOnlyWhenAsked() {
        ListShowParameter hidden = ShowFormHelper.createShowListForm("pmdc_collectrecord", false, 3);
        hidden.setCustomParam("showbottombtn", "false");
        assertFalse(Launcher.show(hidden).isVisible("flexpanelap2"));

        ListShowParameter plain = ShowFormHelper.createShowListForm("pmdc_collectrecord", false, 3);
        assertTrue(Launcher.show(plain).isVisible("flexpanelap2"));
    }

    @Test
    public void newApplicationNeedsTheApplyDirectory() {
        Launcher list = Launcher.show(ShowFormHelper.createShowListForm("pmdc_docapply", false));
        list.invokeOperation("new");
        assertEquals(1, list.getNotifications().size());
        assertTrue(list.getNotifications().get(0)[1].startsWith("无法新增"));
        assertTrue(list.getChildren().isEmpty());

        DynamicObject directory = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
        directory.set("number", "pmdc_docapply");
        // The directory is saved while the same list stays open, which shows that new checks the
        // store on each run and not when the list opened.
        SaveServiceHelper.save(new DynamicObject[]{directory});
        list.invokeOperation("new");
        // The count is still 1 after the second new, so that run added no notification of its own.
        assertEquals(1, list.getNotifications().size());
        Launcher bill = list.getChildren().get(0);
        assertTrue(bill.isOpened());
        assertEquals("pmdc_docapply", bill.getFormShowParameter().getFormId());
        assertNotNull(bill.getModel().getValue("date"));
    }
}
