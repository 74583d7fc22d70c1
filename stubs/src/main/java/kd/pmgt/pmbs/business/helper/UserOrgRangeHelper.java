// Stand-in for the base module (kd.pmgt.pmbs): the users within a user's org range (bos_userorgrange records: user, org): the
// users whose main org or a department is one of the orgs of the user's range (of one org, unless 0).
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class UserOrgRangeHelper {
    public static QFilter loadUserOrgRanges(long userId, long orgId) {
        List<Object> orgs = new ArrayList<>();
        for (DynamicObject range : ORM.create().load("bos_userorgrange", new QFilter[]{new QFilter("user", "=", userId),
                orgId == 0L ? null : new QFilter("org", "=", orgId)}, null)) {
            orgs.add(range.get("org_id"));
        }
        return new QFilter("mainorg", "in", orgs).or(new QFilter("entryentity.dpt", "in", orgs));
    }
}
