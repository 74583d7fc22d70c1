/*
 * Checks the document library edit form: the default create org, the department filled in with an
 * authorized user, and the filters on the user, org and create-org pickers. setUp opens a new
 * library form with fresh BillFixture data and adds two orgs, dept and away. offered opens a
 * picker and loads the entity with the picker's QFilters, so the tests compare the numbers of
 * records that pass those filters, not the rows of a shown list.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.docapply.BillFixture.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.formplugin.docapply.BillFixture;

/** Jobs 12-16: the document library edit form (DocLibEditPlugin). */
public class DocLibEditPluginTest {
    private BillFixture f;
    private Launcher lib;
    private DynamicObject dept;
    private DynamicObject away;

    @Before
    public void setUp() {
        f = new BillFixture();
        dept = rec("bos_org", "number", "dept");
        away = rec("bos_org", "number", "away");
        lib = BillFixture.open("pmdc_doclibname", null);
    }

    /** The numbers of the records of the entity that pass the picker's filters. */
    private static List<String> offered(Launcher form, String field, String entity) {
        List<String> numbers = new ArrayList<>();
        ListShowParameter picker = (ListShowParameter) form.showF7(field, 0, "getLookUpList").getFormShowParameter();
        // Loading the entity with the picker's own filters yields exactly the records the picker
        // would offer.
        for (DynamicObject record : ORM.create().load(entity, picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number")) {
            numbers.add(record.getString("number"));
        }
        return numbers;
    }

    @Test
    public void job12NewLibraryDefaultsTheCreateOrg() {
        // A new library takes f.org as its create org.
        assertEquals(f.org.getPkValue(), lib.getModel().getDataEntity().getDynamicObject("createorg").getPkValue());
    }

    @Test
    public void job13AuthorizedUserBringsItsDepartment() {
        DynamicObject other = rec("bos_user", "number", "u2", "mainorg", dept);
        lib.getModel().getEntryEntity("authuserentry").addNew();
        // Choosing a user fills the row's department with that user's main org, and clearing the
        // user clears it.
        lib.getModel().setValue("authuserid", other, 0);
        assertEquals(dept.getPkValue(), lib.getModel().getEntryEntity("authuserentry").get(0).get("authuserdep_id"));
        lib.getModel().setValue("authuserid", null, 0);
        assertNull(lib.getModel().getEntryEntity("authuserentry").get(0).get("authuserdep"));
    }

    @Test
    public void job14UserPickerKeepsToTheOrgRangeWithoutChosenUsers() {
        rec("bos_userorgrange", "user", f.user, "org", dept);
        DynamicObject chosen = rec("bos_user", "number", "chosen", "mainorg", dept);
        rec("bos_user", "number", "free", "mainorg", dept);
        rec("bos_user", "number", "outside", "mainorg", away);
        // chosen is already in the entry and outside lies outside the user's range, so only free
        // remains.
        lib.getModel().getEntryEntity("authuserentry").addNew().set("authuserid", chosen);
        lib.getModel().getEntryEntity("authuserentry").addNew();
        assertEquals(Arrays.asList("free"), offered(lib, "authuserid", "bos_user"));
    }

    @Test
    public void job15OrgPickerKeepsToPermittedOrgsWithoutChosenOrgs() {
        f.grant("pmdc_doclibname", "47150e89000000ac");
        // Only the dept grant matches both app pmdc and entity pmdc_doclibname, but dept is
        // already chosen. The away grants are for another entity or another app.
        rec("perm_grant", "user", f.user, "org", dept, "app", "pmdc", "entity", "pmdc_doclibname", "permitem", "47150e89000000ac");
        rec("perm_grant", "user", f.user, "org", away, "app", "pmdc", "entity", "pmdc_docitem", "permitem", "47150e89000000ac");
        rec("perm_grant", "user", f.user, "org", away, "app", "other", "entity", "pmdc_doclibname", "permitem", "47150e89000000ac");
        lib.getModel().getEntryEntity("authorizedorgentry").addNew().set("authorgid", dept);
        lib.getModel().getEntryEntity("authorizedorgentry").addNew();
        assertEquals(Arrays.asList("org1"), offered(lib, "authorgid", "bos_org"));
    }

    @Test
    public void job16CreateOrgPickerKeepsToTheUsersDepartments() {
        // A department row for dept is added to the current user and saved, so the create-org
        // picker must offer dept only.
        f.user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[]{f.user});
        assertEquals(Arrays.asList("dept"), offered(lib, "createorg", "bos_org"));
    }
}
