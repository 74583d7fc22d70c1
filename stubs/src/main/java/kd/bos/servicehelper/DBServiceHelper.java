// Stand-in for the platform (kd.bos): new ids.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ORM.create().genLongIds(null, 1)[0];
    }
}
