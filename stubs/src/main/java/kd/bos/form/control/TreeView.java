// Stand-in for the platform (kd.bos): the tree of a tree list. A node click sets the current node, tells the plug-ins
// and refilters the list.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Launcher;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        ((Launcher) getView()).clickTreeNode(this, parentId, nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void showNode(String nodeId) {
    }
}
