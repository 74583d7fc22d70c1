// Stand-in for the platform (kd.bos): the model of a tree list's tree: its root and its current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    Object getCurrentNodeId();
    void setCurrentNodeId(Object nodeId);
}
