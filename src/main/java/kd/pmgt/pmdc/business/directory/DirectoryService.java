package kd.pmgt.pmdc.business.directory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 资料库权限服务：当前用户可使用的资料库
 */
public class DirectoryService {

    /**
     * Id of the synthetic root node of the library tree.
     */
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * The pks of the libraries the current user may use.
     */
    public Set<Object> getAuthorizedDocLibNameList() {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject docLibName : getAuthorizedDirectoryList(null)) {
            pks.add(docLibName.getPkValue());
        }
        return pks;
    }

    /**
     * The libraries the current user may use, narrowed by the extra filters (null for none): enabled,
     * and authorized to one of the user's orgs holding permission item 47150e89000000ac on
     * pmdc_doclibname, or to the user, or used by one of those orgs.
     */
    public DynamicObject[] getAuthorizedDirectoryList(List<QFilter> extraFilters) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), "pmdc", "pmdc_doclibname", "47150e89000000ac");
        QFilter authFilter = new QFilter("authorizedorgentry.authorgid", "in", orgs)
                .or(new QFilter("authuserentry.authuserid", "in", userId))
                .or(new QFilter("useorg", "in", orgs));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(authFilter, new QFilter("enable", "=", EnableEnum.ENABLE.getValue())));
        if (extraFilters != null) {
            filters.addAll(extraFilters);
        }
        return BusinessDataServiceHelper.load("pmdc_doclibname", "id, number, name", filters.toArray(new QFilter[0]), "number");
    }

    /**
     * One tree node per library, under the root: id = its pk, text = its name.
     */
    public List<TreeNode> getNodes(DynamicObject[] docLibNames) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject docLibName : docLibNames) {
            nodes.add(new TreeNode(ROOT_ID, docLibName.getPkValue().toString(), docLibName.getLocaleString("name").getLocaleValue()));
        }
        return nodes;
    }
}
