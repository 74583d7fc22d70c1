// Stand-in for the platform (kd.bos): the licence service. It always refuses: no licence can be had here.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.form.FormShowParameter;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entity, long userId) {
        FormShowParameter cancelForm = new FormShowParameter();
        cancelForm.setFormId("bos_licensenotice");
        return new LicenseCheckResult(false, "No licence for " + entity + ".", cancelForm);
    }
}
