// Stand-in for the platform (kd.bos): the base of tree-list plug-ins: the tree view and its model. The tree list view
// a plug-in gets refreshes as a tree list does: refresh() rebuilds the tree (buildTreeListFilter, refreshNode), then
// reloads the list; its other members are the view's own.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    public ITreeListView getTreeListView() {
        if (!(getView() instanceof ITreeListView)) {
            return null;
        }
        ITreeListView view = (ITreeListView) getView();
        return new ITreeListView() {
            @Override
            public ITreeModel getTreeModel() {
                return view.getTreeModel();
            }

            @Override
            public TreeView getTreeView() {
                return view.getTreeView();
            }

            @Override
            public void focusRootNode() {
                view.focusRootNode();
            }

            @Override
            public void refresh() {
                view.refreshTreeView();
                view.refresh();
            }

            @Override
            public void refreshTreeNode(String nodeId) {
                view.refreshTreeNode(nodeId);
            }

            @Override
            public void refreshTreeView() {
                view.refreshTreeView();
            }
        };
    }

    public ITreeModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }
}
