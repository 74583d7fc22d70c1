/*
 * Builds the records that the original-library setup tests share: one library, two clouds, three
 * apps, five form metadata records (four bill forms, one dynamic form) and one app-menu entry. The
 * constructor saves them in an order where each app's cloud and each form's app already exist.
 * Tests then call node or tree to add directory rows of that library. The static helpers open the
 * list or the field-config form through Launcher and read back rows, tree texts and tips.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.Launcher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Records for the original-library setup tests: the original library, two clouds, three apps (one only through
 * a menu), four bill forms and a dynamic form; and directory nodes made directly.
 */
final class OriginalDocLibFixture {
    final DynamicObject lib;
    final DynamicObject pmgt;
    final DynamicObject scm;
    final DynamicObject pmdcApp;
    final DynamicObject pmbsApp;
    final DynamicObject smApp;

    OriginalDocLibFixture() {
        // Runs before any record below is saved, so the saves that follow come after the reset.
        ORM.reset();
        lib = save("pmdc_doclibname", "number", "originaldoclib", "name", "原始库");
        pmgt = save("bos_devportal_bizcloud", "number", "pmgt", "name", "项目云");
        scm = save("bos_devportal_bizcloud", "number", "scm", "name", "供应链云");
        pmdcApp = save("bos_devportal_bizapp", "number", "pmdc", "name", "资料管理", "bizcloud", pmgt);
        pmbsApp = save("bos_devportal_bizapp", "number", "pmbs", "name", "项目基础", "bizcloud", pmgt);
        smApp = save("bos_devportal_bizapp", "number", "sm", "name", "销售管理", "bizcloud", scm);
        form("pmdc_docapply", pmdcApp, "BillFormModel");
        form("pmdc_docborrow", pmdcApp, "BillFormModel");
        // its own app is pmbs, but the sm app's menu opens it: the menu wins
        form("pmdc_collectmanage", pmbsApp, "BillFormModel");
        // The menu row links the sm app to the form by its number, not by a record reference.
        save("bos_devportal_appmenu", "app", smApp, "formid", "pmdc_collectmanage");
        form("pmdc_doclibname", pmbsApp, "BillFormModel");
        form("pmdc_dirfieldconfig", pmdcApp, "DynamicFormModel");
    }

    /**
     * The arguments alternate field name and value, for example "number", "pmgt", "name", "项目云".
     */
    static DynamicObject save(String entity, Object... keyValues) {
        return DocLibFixture.record(entity, keyValues);
    }

    static DynamicObject form(String number, DynamicObject app, String modelType) {
        // The app is stored by its pk as a string, and the name is the number with 单 appended. For
        // example, pmdc_docapply is named pmdc_docapply单.
        return save("bos_formmeta", "number", number, "name", number + "单", "bizappid", app.getPkValue().toString(), "modeltype", modelType);
    }

    static DynamicObject formMeta(String number) {
        // Finds a form by number among the bos_formmeta records the constructor saved.
        return BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
    }

    /** A checked, enabled node of the original library; a bill node's form is the form of its number. */
    DynamicObject node(String number, String billType, DynamicObject parent) {
        // Only the bill type makes a leaf with a form. Clouds and applications have neither.
        boolean bill = "bill".equals(billType);
        // The level comes only from the parent and the type: 1 without a parent, 3 for any bill,
        // and 2 for anything else. The long number chains the parent's long number, so
        // pmdc_docapply under pmdc under pmgt gets pmgt.pmdc.pmdc_docapply. The name is the
        // upper-cased number, which the list shows as PMGT(pmgt).
        return save("pmdc_originaldoclibdir", "number", number, "name", number.toUpperCase(), "billtype", billType, "status", "C",
                "parent", parent == null ? Launcher.ROOT_ID : parent.getPkValue(), "isleaf", bill, "doclibname", lib,
                "level", parent == null ? 1 : bill ? 3 : 2, "formmeta", bill ? formMeta(number) : null,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
    }

    /** pmgt → pmdc → pmdc_docapply, pmdc_docborrow; scm → sm → pmdc_collectmanage. */
    List<DynamicObject> tree() {
        // Each child takes its parent from an earlier index, so the order of adds matters. The
        // tests rely on these positions: 0 pmgt, 1 pmdc, 2 pmdc_docapply, 3 pmdc_docborrow, 4 scm,
        // 5 sm, 6 pmdc_collectmanage.
        List<DynamicObject> nodes = new ArrayList<>();
        nodes.add(node("pmgt", "cloud", null));
        nodes.add(node("pmdc", "application", nodes.get(0)));
        nodes.add(node("pmdc_docapply", "bill", nodes.get(1)));
        nodes.add(node("pmdc_docborrow", "bill", nodes.get(1)));
        nodes.add(node("scm", "cloud", null));
        nodes.add(node("sm", "application", nodes.get(4)));
        nodes.add(node("pmdc_collectmanage", "bill", nodes.get(5)));
        return nodes;
    }

    static Launcher openList() {
        return Launcher.show(ShowFormHelper.createShowListForm("pmdc_originaldoclibdir", false));
    }

    static Launcher openConfig(Object directoryPk) {
        // Opens the field-config form in add-new status with the directory pk under
        // originaldoclibpk.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmdc_dirfieldconfig");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("originaldoclibpk", directoryPk);
        return Launcher.show(parameter);
    }

    static DynamicObject dir(String number) {
        return BusinessDataServiceHelper.loadSingle("pmdc_originaldoclibdir", new QFilter[]{new QFilter("number", "=", number)});
    }

    static List<String> ids(Iterable<DynamicObject> rows) {
        List<String> ids = new ArrayList<>();
        // The pks are turned into strings, so the comparison does not depend on the pk's type.
        rows.forEach(r -> ids.add(r.getPkValue().toString()));
        return ids;
    }

    static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        // Null children give an empty list, so a node without children can still be compared.
        if (nodes != null) {
            nodes.forEach(n -> texts.add(n.getText()));
        }
        return texts;
    }

    static String lastTip(Launcher view) {
        return DocLibFixture.lastTip(view);
    }
}
