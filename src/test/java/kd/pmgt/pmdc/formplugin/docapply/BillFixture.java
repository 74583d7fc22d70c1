package kd.pmgt.pmdc.formplugin.docapply;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records for the bill tests (application, archive, borrow, library edit): the host's part. */
public class BillFixture {
    public DynamicObject org;
    public DynamicObject user;
    public DynamicObject lib;
    public DynamicObject dir;
    public DynamicObject rule;

    /** Empty tables; an org, the current user in it, a library and one leaf directory of it, a file-number rule. */
    public BillFixture() {
        ORM.reset();
        org = rec("bos_org", "number", "org1");
        user = rec("bos_user", "number", "u1", "mainorg", org);
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());
        lib = rec("pmdc_doclibname", "number", "LIB", "name", "库", "useorg", org);
        dir = rec("pmdc_docdirectory", "number", "D1", "doclibname", lib);
        rule = rec("bos_coderule", "formid", "pmdc_fileno", "org", org, "fields", "doclibname.number,docdirectory.number", "length", 3);
    }

    /** A saved record of the entity: its defaults, then the given key/value pairs. */
    public static DynamicObject rec(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Grants the current user a permission item on an entity of app pmdc in the org. */
    public DynamicObject grant(String entity, String permItem) {
        return rec("perm_grant", "user", user, "org", org, "app", "pmdc", "entity", entity, "permitem", permItem);
    }

    /** Picks a directory in the directory picker's grid (a row is added when its grid shows none) and runs its OK. */
    public static void pickDirectory(Launcher picker, DynamicObject dir) {
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("outtreeentryentity");
        int index = 0;
        while (index < rows.size() && !String.valueOf(dir.getPkValue()).equals(String.valueOf(rows.get(index).getPkValue()))) {
            index++;
        }
        if (index == rows.size()) {
            DynamicObject row = rows.addNew();
            row.set("id", dir.getPkValue());
            row.set("number", dir);
        }
        ((EntryGrid) picker.getControl("outtreeentryentity")).selectRows(new int[]{index}, index);
        picker.invokeOperation("doreturndata");
    }

    /** Opens a bill form through the launcher: new (pk null) or on a saved record. */
    public static Launcher open(String formId, Object pk, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Launcher.show(parameter);
    }
}
