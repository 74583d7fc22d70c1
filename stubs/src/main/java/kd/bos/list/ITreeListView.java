// Stand-in for the platform (kd.bos): the view of a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void focusRootNode();

    void refresh();

    void refreshTreeNode(String nodeId);

    void refreshTreeView();
}
