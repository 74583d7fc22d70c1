// Stand-in for the base module (kd.pmgt.pmbs): finds a node of a tree model.
package kd.pmgt.pmbs.common.utils;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class OrgTreeUtils {
    public static TreeNode getNode(String nodeId, ITreeModel treeModel) {
        return treeModel == null || treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
    }
}
