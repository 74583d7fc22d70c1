// Stand-in for the base module (kd.pmgt.pmbs): the base of tree-list plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {
}
