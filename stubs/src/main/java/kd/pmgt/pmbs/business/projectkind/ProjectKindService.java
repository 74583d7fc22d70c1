// Stand-in for the base module (kd.pmgt.pmbs): project kinds (bd_projectkind records: number, name, parent, enable, useorg).
package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ProjectKindService {
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** The enabled kinds the org may use that pass the filters. */
    public DynamicObject[] getAuthorizedProjectKindList(List<QFilter> filters, long orgId) {
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : filters);
        all.add(new QFilter("enable", "=", "1"));
        all.add(new QFilter("useorg", "=", orgId));
        return ORM.create().load("bd_projectkind", all.toArray(new QFilter[0]), "number");
    }

    /** Tree nodes of the kinds: children under their parents, the others under the root. */
    public List<TreeNode> getNodes(DynamicObject[] kinds) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject kind : kinds) {
            nodes.put(String.valueOf(kind.getPkValue()), new TreeNode(ROOT_ID, String.valueOf(kind.getPkValue()), kind.getString("name")));
        }
        List<TreeNode> top = new ArrayList<>();
        for (DynamicObject kind : kinds) {
            TreeNode node = nodes.get(String.valueOf(kind.getPkValue()));
            TreeNode parent = nodes.get(kind.getString("parent"));
            if (parent == null) {
                top.add(node);
            } else {
                node.setParentid(parent.getId());
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(node);
            }
        }
        return top;
    }
}
