// Stand-in for the platform (kd.bos): the base of tree-list plug-ins: the tree view and its model.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public ITreeModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }
}
