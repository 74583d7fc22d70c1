// Stand-in for the platform (kd.bos): the licence service. It always refuses: no licence can be had here.
// The platform's later events of a form it refuses are tried behind the check, never by passing it: the host fires
// them on the refused view with Launcher.fireEventsAfterPreOpenForm().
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
