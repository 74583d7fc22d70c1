// Stand-in for the platform (kd.bos): the business apps (bos_devportal_bizapp records).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number", null);
    }
}
