// Stand-in for the base module (kd.pmgt.pmbs): the base of list plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPmgtListPlugin extends AbstractFormPlugin {
}
