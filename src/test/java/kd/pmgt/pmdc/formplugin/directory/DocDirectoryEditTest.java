package kd.pmgt.pmdc.formplugin.directory;

import static kd.pmgt.pmdc.formplugin.directory.DirectoryFixture.*;
import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.mvc.Launcher;

/**
 * Jobs 48-50: the directory edit form (DocDirectoryEditPlugin) opened by the list's donew.
 */
public class DocDirectoryEditTest {

    @Test
    public void jobs48to50NewDirectoryParentPickerAndHiddenInfo() {
        reset();
        DynamicObject libA = lib("A库", true);
        DynamicObject d1 = node("pmdc_docdirectory", libA, null, "D1");
        node("pmdc_docdirectory", libA, d1, "D2");
        node("pmdc_docdirectory", lib("B库", true), null, "B1");
        Launcher list = list("pmdc_docdirectory", false);
        click(list, libA.getPkValue());
        select(list, d1);
        list.invokeOperation("donew");
        Launcher edit = list.getChildren().get(0);
        // 48: library and parent cross the JSON round trip
        assertEquals(libA.getPkValue(), ((DynamicObject) edit.getModel().getValue("doclibname")).getPkValue());
        assertEquals(d1.getPkValue(), ((DynamicObject) edit.getModel().getValue("parent")).getPkValue());

        // 49: the parent picker keeps to the library and leaves the record out
        edit.getModel().setValue("number", "N");
        edit.invokeOperation("save");
        Launcher picker = edit.showF7("parent", 0, "showF7");
        assertEquals("上级资料目录选择", picker.getFormShowParameter().getCaption());
        assertFalse(picker.isVisible("flexpanelapleft"));
        assertEquals("D1 D2", numbers(picker, "number"));
        grid(picker).selectRows(new int[]{1}, 1);
        picker.invokeOperation("doreturndata");
        assertEquals("D2", ((DynamicObject) edit.getModel().getValue("parent")).getString("number"));

        // 50: hidden-info edits are no unsaved change, others stay one
        edit.getModel().setValue("enable", "0");
        edit.getModel().setValue("remark", "r");
        edit.close();
        DynamicObject data = edit.getModel().getDataEntity();
        DataEntityState state = data.getDataEntityState();
        assertFalse(state.isBizChanged(data.getDynamicObjectType().getProperty("enable").getOrdinal()));
        assertTrue(state.isBizChanged(data.getDynamicObjectType().getProperty("remark").getOrdinal()));
        assertEquals("D1 D2 N", numbers(list, "number"));
    }
}
