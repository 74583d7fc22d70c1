// Stand-in for the platform (kd.bos): users (bos_user records): the current user, a user's main org and departments.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = ORM.create().loadReference("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg_id");
    }

    /**
     * The includeSub flag is ignored in this stub, which returns only the departments on the
     * user's own rows; the platform also gives sub-departments when it is true.
     */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = ORM.create().loadReference("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                departments.add(row.getLong("dpt_id"));
            }
        }
        return departments;
    }
}
