/*
 * Drives the borrow bill form to check two behaviours: the borrower picker lists only users tied
 * to an org in the current user's org range, and the borrow list entry is filled from parameters
 * passed when the form opens. Each test gets a new BillFixture in setUp, and reuses its user,
 * library and directory records.
 */
package kd.pmgt.pmdc.formplugin.docborrow;

import static kd.pmgt.pmdc.formplugin.docapply.BillFixture.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.Launcher;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.formplugin.docapply.BillFixture;

/** Jobs 10 and 11: the borrow bill (DocBorrowEditPlugin). */
public class DocBorrowEditPluginTest {
    private BillFixture f;

    @Before
    public void setUp() {
        f = new BillFixture();
    }

    @Test
    public void job10BorrowerPickerKeepsToTheUsersOrgRange() {
        DynamicObject dept = rec("bos_org", "number", "dept");
        DynamicObject away = rec("bos_org", "number", "away");
        // The current user's range covers only dept, so any user reached only through away must
        // drop out of the picker.
        rec("bos_userorgrange", "user", f.user, "org", dept);
        // inDept's main org is away, so it can only qualify through the department row added next.
        DynamicObject inDept = rec("bos_user", "number", "inDept", "mainorg", away);
        inDept.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        // The department row is added after rec created the user, so the user is saved again to
        // store it.
        SaveServiceHelper.save(new DynamicObject[]{inDept});
        rec("bos_user", "number", "mainInDept", "mainorg", dept);
        rec("bos_user", "number", "outside", "mainorg", away);

        Launcher picker = BillFixture.open("pmdc_docborrow", null).showF7("borrowuser", -1, "getLookUpList");
        List<String> users = new ArrayList<>();
        for (DynamicObject user : picker.getListRows()) {
            users.add(user.getString("number"));
        }
        // The list must hold exactly these two users in this order; outside has no link to dept.
        assertEquals(Arrays.asList("inDept", "mainInDept"), users);
    }

    @Test
    public void job11BorrowListComesFromThePassedParams() {
        DynamicObject item1 = rec("pmdc_docitem", "number", "I1");
        DynamicObject item2 = rec("pmdc_docitem", "number", "I2");
        // Each map carries the item pk, the library and directory objects, and the file number
        // under "fileno", which the bill must copy into "docfileno".
        List<Map<String, Object>> params = Arrays.asList(row(item1, "F1"), row(item2, "F2"));
        Launcher bill = BillFixture.open("pmdc_docborrow", null, "paramsList", params,
                "docLibPKBorrowSet", Collections.singleton(f.lib.getPkValue()),
                "docItemPKBorrowSet", new HashSet<>(Arrays.asList(item1.getPkValue(), item2.getPkValue())),
                "docDirectoryPKBorrowSet", Collections.singleton(f.dir.getPkValue()));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("borrowlistentry");
        assertEquals(2, rows.size());
        // Row 1 is the second map (I2, F2), so these checks also show that the order of the passed
        // list is kept.
        assertEquals(item2.getPkValue(), rows.get(1).getDynamicObject("docitemid").getPkValue());
        assertEquals(f.lib.getPkValue(), rows.get(1).getDynamicObject("doclib").getPkValue());
        assertEquals(f.dir.getPkValue(), rows.get(1).getDynamicObject("docdirectory").getPkValue());
        assertEquals("F2", rows.get(1).getString("docfileno"));
        // Without paramsList the borrow list entry starts empty.
        assertTrue(BillFixture.open("pmdc_docborrow", null).getModel().getEntryEntity("borrowlistentry").isEmpty());
    }

    private Map<String, Object> row(DynamicObject item, String fileNo) {
        Map<String, Object> row = new HashMap<>();
        row.put("docitemid", item.getPkValue());
        row.put("doclib", f.lib);
        row.put("docdirectory", f.dir);
        row.put("fileno", fileNo);
        return row;
    }
}
