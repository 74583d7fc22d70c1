/*
 * Builds stored records for the document-library list tests and opens the pmdc_docitem list
 * through Launcher. The constructor resets the ORM, creates one org and one user, and makes them
 * the request's current user and org. It also saves the app, the download permission item, the two
 * bill entity entries and the original library. Every builder saves through record, update or
 * save, so each record exists as soon as it is returned. The remaining helpers read an opened view
 * back as tab pks, row pks, child forms and the last notification.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records for the document-library list tests, and the list driven behind its licence check. */
class DocLibFixture {
    /**
     * Permission item ids used as the permitem of grant records.
     */
    static final String ORIGINAL_DIR_PERM = "47156aff000000ac";
    static final String VIEW_PERM = "47150e89000000ac";
    static final String DOWNLOAD_PERM = "4715download0ac";
    // messages of DocLibListPlugin, as it writes them
    static final String MSG_3 = "\u8bf7\u9009\u5b9a\u660e\u7ec6\u76ee\u5f55\u3002";
    static final String MSG_5 = "\u672a\u9009\u62e9\u8d44\u6599\u6761\u76ee\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u3002";
    /**
     * Holds one %s placeholder that must be filled with a name before comparing.
     */
    static final String MSG_17 = "%s\u5df2\u7ecf\u4e0d\u5b58\u5728\u6216\u4e0d\u4e3a\u5ba1\u6838\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u4e0b\u8f7d\u3002";
    /**
     * The ids of the user and org made by the constructor, read as longs from the saved records.
     */
    final long user;
    final long org;
    final DynamicObject original;

    DocLibFixture() {
        // Runs before any record is saved, so each fixture starts from an empty store.
        ORM.reset();
        org = record("bos_org", "number", "O1", "name", "Org 1").getLong("id");
        user = record("bos_user", "number", "u1", "name", "User 1", "mainorg", org).getLong("id");
        // Code that reads the request context then sees u1 as the current user and O1 as the
        // current org.
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setOrgId(org);
        record("bos_devportal_bizapp", "number", "pmdc", "name", "pmdc");
        record("perm_item", "entity", "pmdc_docitem", "number", "download", "itemid", DOWNLOAD_PERM);
        record("bos_entityobject", "id", "biz_demobill", "number", "biz_demobill", "name", "Demo bill");
        record("bos_entityobject", "id", "pmdc_docapply", "number", "pmdc_docapply", "name", "Apply");
        original = lib("originaldoclib", "Original");
    }

    /** A new record, saved. */
    static DynamicObject record(String entity, Object... values) {
        return update(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    static DynamicObject update(DynamicObject object, Object... values) {
        // values come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return save(object);
    }

    static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    long org(String number) {
        return record("bos_org", "number", number, "name", number).getLong("id");
    }

    void grant(String entity, String permItem, long orgId) {
        // A grant ties the user, one org, the pmdc app, an entity and one permission item.
        record("perm_grant", "user", user, "org", orgId, "app", "pmdc", "entity", entity, "permitem", permItem);
    }

    /** The user may see the original library, and its custom libraries and items in the user's org. */
    void grantAll() {
        grant("pmdc_originaldoclibdir", ORIGINAL_DIR_PERM, org);
        grant("pmdc_doclibname", VIEW_PERM, org);
        grant("pmdc_docitem", VIEW_PERM, org);
        grant("pmdc_docitem", DOWNLOAD_PERM, org);
    }

    DynamicObject lib(String number, String name, Object... more) {
        // The library is saved first and then again with the extra pairs, which may override the
        // earlier fields.
        return update(record("pmdc_doclibname", "number", number, "name", name, "createorg", org), more);
    }

    /** A custom library authorized to the user's org. */
    DynamicObject customLib(String number, String name, Object... more) {
        // The authorization row is added after lib has saved, so authorize saves the library once
        // more.
        return authorize(lib(number, name, more), "authorizedorgentry", "authorgid", org);
    }

    static DynamicObject authorize(DynamicObject lib, String entry, String field, long id) {
        // Adds one entry row whose field holds the given id, then saves the owning library.
        lib.getDynamicObjectCollection(entry).addNew().set(field, id);
        return save(lib);
    }

    DynamicObject dir(DynamicObject lib, DynamicObject parent, String number, String billType) {
        if (parent != null) {
            // The parent is marked non-leaf and saved before the child is created.
            update(parent, "isleaf", false);
        }
        return record("pmdc_originaldoclibdir", "doclibname", lib, "parent", parent, "number", number,
                "name", "D" + number, "billtype", billType, "isleaf", true);
    }

    DynamicObject item(DynamicObject group, String doctype, String name) {
        // Items start audited ("C") and enabled, with a resource path built from the name.
        return record("pmdc_docitem", "group", group, "doctype", doctype, "number", name, "name", name,
                "status", "C", "enable", "1", "createorg", org, "resourcepath", "/files/" + name);
    }

    DynamicObject collect(DynamicObject item, DynamicObject dir, String fileno, long time) {
        // group holds the directory pk, and the library is copied from the directory. createtime
        // comes from the millisecond argument, so callers can set the record order.
        return record("pmdc_collectrecord", "docitem", item, "group", dir.getPkValue(), "doclibname",
                dir.get("doclibname"), "fileno", fileno, "relateobject", "R" + fileno, "status", "C", "enable", "1",
                "createtime", new Date(time));
    }

    DynamicObject bill(String billNo, String status, int amount) {
        return record("biz_demobill", "billno", billNo, "billstatus", status, "amount", amount);
    }

    DynamicObject attachment(DynamicObject bill, String name) {
        return record("bd_attachment", "name", name, "path", "/att/" + name, "billentity", "biz_demobill",
                "billpk", bill.getPkValue(), "uploader", user, "uploadtime", new Date(1000));
    }

    /** An item of a bill of a bill directory, as DocItemService makes it. */
    DynamicObject billItem(DynamicObject billDir, DynamicObject bill, String name) {
        // Links the item to a demo bill through sourcebill and billdataid, with doctype "1".
        return update(item(billDir, "1", name), "sourcebill", "biz_demobill", "billdataid", bill.getPkValue());
    }

    /** An application with one attached row in the directory, submitted and audited: its row is the item. */
    static DynamicObject apply(DynamicObject directory) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmdc_docapply");
        parameter.setCustomParam("docdirectorypk", String.valueOf(directory.getPkValue()));
        Launcher bill = Launcher.show(parameter);
        bill.getModel().setValue("billno", "AP1");
        // Attaches one new bd_attachment record to row 0 before submit and audit, which must run
        // in that order.
        bill.getModel().setValue("attachment", Collections.singletonList(record("bd_attachment", "name", "applied", "path", "/att/applied").getPkValue()), 0);
        bill.invokeOperation("submit");
        bill.invokeOperation("audit");
        // Loads the item whose pk is the first entry row's pk.
        return ORM.create().loadReference("pmdc_docitem", bill.getModel().getEntryEntity("entryentity").get(0).getPkValue());
    }

    static ListShowParameter param(Object... params) {
        // Opens pmdc_docitem as a list form with the multi-select flag set; params come as name,
        // value pairs like update's.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_docitem", true);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    /** Opens the list through the launcher (the licence check refuses) and fires the events that follow it. */
    static Launcher open(ListShowParameter parameter) {
        return Launcher.show(parameter).fireEventsAfterPreOpenForm();
    }

    static Launcher open(Object... params) {
        return open(param(params));
    }

    static List<String> tabPks(Launcher view) {
        // Tab page keys start with the library pk followed by '#', so the text before the first
        // '#' is the pk.
        return ((Tab) view.getControl("tabap")).getPages().stream().map(p -> p.split("#")[0]).collect(Collectors.toList());
    }

    static void activeTab(Launcher view, DynamicObject lib) {
        Tab tab = view.getControl("tabap");
        // Matches the page whose key starts with the library pk and '#'; with no match, null is
        // passed to activeTab.
        tab.activeTab(tab.getPages().stream().filter(p -> p.startsWith(lib.getPkValue() + "#")).findFirst().orElse(null));
    }

    static void click(Launcher view, Object nodeId) {
        ((TreeView) view.getControl("treeview")).treeNodeClick(null, String.valueOf(nodeId));
    }

    static Object[] pks(DynamicObject... records) {
        return Arrays.stream(records).map(DynamicObject::getPkValue).toArray();
    }

    static Set<Object> set(DynamicObject... records) {
        return new HashSet<>(Arrays.asList(pks(records)));
    }

    static Set<Object> rowSet(Launcher view) {
        // Drops order and duplicates, for comparisons that ignore row order.
        return new HashSet<>(rows(view));
    }

    static Launcher child(Launcher view, String formId) {
        // Returns the first child opened with the given form id, or null when none matches.
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId())).findFirst().orElse(null);
    }

    static List<Object> rows(Launcher view) {
        return view.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static String lastTip(Launcher view) {
        List<String[]> shown = view.getNotifications();
        // Joins the first two elements of the latest notification with ':', or returns null when
        // nothing was shown.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1)[0] + ":" + shown.get(shown.size() - 1)[1];
    }
}
