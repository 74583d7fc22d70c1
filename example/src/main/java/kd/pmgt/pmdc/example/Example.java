/*
 * Runs the document-application list's new operation twice and prints, after each run, the
 * notifications and the child bills it opened, so the outcome before and after a library and a
 * directory numbered pmdc_docapply are saved can be compared. The current user and org are put on
 * the request context first, before any list is shown or record saved.
 */
package kd.pmgt.pmdc.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part: puts a library and the pmdc_docapply directory in, opens the document-application
 * list through the launcher (kd.bos.mvc.Launcher, the platform stand-in), runs its "new" operation
 * and prints what came back.
 */
public class Example {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1_000_000_000_001L);
        RequestContext.get().setOrgId(1_000_000_000_002L);

        Launcher list = Launcher.show(ShowFormHelper.createShowListForm("pmdc_docapply", false));
        list.invokeOperation("new");
        print("without the pmdc_docapply directory", list);

        // The library is saved before the directory so that the directory's doclibname points at a
        // stored record.
        DynamicObject library = BusinessDataServiceHelper.newDynamicObject("pmdc_doclibname");
        library.set("number", "originaldoclib");
        library.set("name", "原始库");
        SaveServiceHelper.save(new DynamicObject[]{library});
        DynamicObject directory = BusinessDataServiceHelper.newDynamicObject("pmdc_originaldoclibdir");
        directory.set("number", "pmdc_docapply");
        directory.set("name", "资料申请");
        directory.set("doclibname", library);
        SaveServiceHelper.save(new DynamicObject[]{directory});

        // A new list is shown here instead of reusing the first one, so the second print reads the
        // notifications and children of this launcher only.
        list = Launcher.show(ShowFormHelper.createShowListForm("pmdc_docapply", false));
        list.invokeOperation("new");
        print("with it", list);
    }

    private static void print(String title, Launcher list) {
        System.out.println("new, " + title + ":");
        // Each notification is printed as its first element, then its second.
        for (String[] notification : list.getNotifications()) {
            System.out.println("  " + notification[0] + ": " + notification[1]);
        }
        for (Launcher bill : list.getChildren()) {
            System.out.println("  opened " + bill.getFormShowParameter().getFormId() + " (" + bill.getStatus()
                    + "), billstatus " + bill.getModel().getValue("billstatus") + ", date " + bill.getModel().getValue("date"));
        }
        // "nothing" appears only when the run produced neither a notification nor an opened bill.
        if (list.getNotifications().isEmpty() && list.getChildren().isEmpty()) {
            System.out.println("  nothing");
        }
    }
}
