/*
 * Tests the access-field configuration form opened for a bill directory of the original library.
 * It covers loading a directory's saved field names and filter, picking a source-bill field in the
 * event-field picker, and the checks confirm makes before it returns a DirFieldConfig. setUp
 * builds the library tree with OriginalDocLibFixture and keeps one directory, which the asserts
 * show is bound to the pmdc_docapply bill. rows replaces the whole filter condition, so each call
 * starts a new set of rows.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.lastTip;
import static kd.pmgt.pmdc.formplugin.doclib.OriginalDocLibFixture.openConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.Launcher;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Jobs 17-19: the access-field configuration form (DirFieldConfigFormPlugin) of a bill directory.
 */
public class DirFieldConfigFormTest {
    private DynamicObject apply;

    @Before
    public void setUp() {
        OriginalDocLibFixture fx = new OriginalDocLibFixture();
        // The node at index 2 of the fixture tree is the directory every test configures.
        apply = fx.tree().get(2);
    }

    /** Puts filter rows on the form's filter grid, one per field, as the user fills it. */
    static void rows(Launcher config, String... fields) {
        FilterCondition condition = new FilterCondition();
        for (String field : fields) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(field);
            row.setCompareType("in");
            // Each row compares its field "in" a mutable list holding "C", and the last test reads
            // "C" back from the returned filter.
            row.setValue(new ArrayList<>(Collections.singletonList("C")));
            condition.getFilterRow().add(row);
        }
        ((FilterGrid) config.getControl("commonfilter")).SetValue(condition);
    }

    /** Job 17. */
    @Test
    public void loadsTheDirectorysConfiguration() {
        apply.set("billnofield", "billno");
        apply.set("billstatusfield", "billstatus");
        FilterCondition saved = new FilterCondition();
        saved.getFilterRow().add(new SimpleFilterRow());
        saved.getFilterRow().get(0).setFieldName("billstatus");
        // The filter is stored as JSON in filterdata, and the form must read it back into its
        // filter grid.
        apply.set("filterdata", SerializationUtils.toJsonString(saved));
        SaveServiceHelper.save(new DynamicObject[]{apply});

        Launcher config = openConfig(apply.getPkValue());
        assertEquals("billno", config.getModel().getValue("billnofield"));
        assertNull(config.getModel().getValue("billnamefield"));
        assertEquals("billstatus", config.getModel().getValue("billstatusfield"));
        FilterGrid grid = config.getControl("commonfilter");
        assertEquals("pmdc_docapply", grid.getEntityNumber());
        assertEquals("billstatus", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        // The page cache keeps the directory under "originaldoclib", and its cached text includes
        // the bound bill entity.
        assertTrue(config.getPageCache().get("originaldoclib").contains("pmdc_docapply"));

        try {
            // Opening with no directory pk must throw KDBizException rather than show the form.
            openConfig(null);
            fail();
        } catch (KDBizException e) {
            assertEquals("未指定原始库目录信息。", e.getMessage());
        }
    }

    /** Job 18. */
    @Test
    public void picksAFieldOfTheSourceBill() {
        Launcher config = openConfig(apply.getPkValue());
        ((TextEdit) config.getControl("billstatusfield")).click();
        Launcher picker = config.getChildren().get(0);
        assertEquals("pmbs_eventfield", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("field", picker.getFormShowParameter().getCustomParam("formtype"));
        assertEquals(apply.getPkValue(), picker.getFormShowParameter().getCustomParam("sourceformiddataid"));
        List<String> fields = new ArrayList<>();
        picker.getModel().getEntryEntity("fieldentry").forEach(r -> fields.add(r.getString("longnumber")));
        assertTrue(fields.contains("entryentity.fileno"));
        ((Launcher.Model) picker.getModel()).setEntryCurrentRowIndex("fieldentry", fields.indexOf("billstatus"));
        picker.invokeOperation("confirm");
        assertTrue(picker.isClosed());
        assertEquals("billstatus", config.getModel().getValue("billstatusfield"));

        // closed without a pick: the field stays
        ((TextEdit) config.getControl("billstatusfield")).click();
        // The second click opens child 1. Closing it without confirm must leave the field as it
        // was, and billnofield stays unset.
        config.getChildren().get(1).close();
        assertEquals("billstatus", config.getModel().getValue("billstatusfield"));
        assertNull(config.getModel().getValue("billnofield"));
    }

    /** Job 19: the rules on the status field and the filter rows. */
    @Test
    public void confirmChecksTheConditionAgainstTheStatusField() {
        Launcher config = openConfig(apply.getPkValue());
        // A filter row without a configured status field gives the first tip.
        rows(config, "billstatus");
        config.invokeOperation("confirm");
        assertEquals("tip:准入条件设置需先配置单据状态字段，请检查配置。", lastTip(config));

        config.getModel().setValue("billstatusfield", "billstatus");
        rows(config);
        config.invokeOperation("confirm");
        assertEquals("tip:请根据单据状态字段配置准入条件。", lastTip(config));
        ((FilterGrid) config.getControl("commonfilter")).SetValue(null);
        config.invokeOperation("confirm");
        assertEquals("tip:请根据单据状态字段配置准入条件。", lastTip(config));
        assertEquals(3, config.getNotifications().size());

        // A row on any field other than the status field is refused, whether or not a status row
        // is present; the form stays open.
        rows(config, "billstatus", "date");
        config.invokeOperation("confirm");
        assertEquals("tip:准入条件仅支持配置的单据状态字段，请检配置。", lastTip(config));
        rows(config, "date");
        config.invokeOperation("confirm");
        assertEquals(5, config.getNotifications().size());
        assertFalse(config.isClosed());

        rows(config, "billstatus");
        config.getModel().setValue("billnamefield", "date");
        // One billstatus row with the status field set passes: there is no new notification, the
        // form closes and returns its data.
        config.invokeOperation("confirm");
        assertEquals(5, config.getNotifications().size());
        assertTrue(config.isClosed());
        ListSelectedRowCollection back = (ListSelectedRowCollection) config.getReturnData();
        // The result travels as the primary key value of the first selected row.
        DirFieldConfigFormPlugin.DirFieldConfig result = (DirFieldConfigFormPlugin.DirFieldConfig) back.get(0).getPrimaryKeyValue();
        // The directory pk comes back as a string.
        assertEquals(apply.getPkValue().toString(), result.getOriginalDocLibDirPk());
        assertEquals("date", result.getBillNameField());
        assertEquals("billstatus", result.getBillStatusField());
        assertNull(result.getBillNoField());
        FilterCondition condition = SerializationUtils.fromJsonString(result.getFilterData(), FilterCondition.class);
        assertEquals("billstatus", condition.getFilterRow().get(0).getFieldName());
        assertEquals("C", condition.getFilterRow().get(0).getValue().get(0));
    }
}
