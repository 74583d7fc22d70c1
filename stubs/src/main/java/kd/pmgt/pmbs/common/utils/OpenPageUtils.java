// Stand-in for the base module (kd.pmgt.pmbs): the show parameter of a bill, to view it in a new tab.
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    public static BillShowParameter buildBillShowParam(Object pk, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
