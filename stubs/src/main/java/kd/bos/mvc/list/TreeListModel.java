// Stand-in for the platform (kd.bos): the tree model of a tree list: root, current node and the tree query's params.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    private final Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root;
    private Object currentNodeId;

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
