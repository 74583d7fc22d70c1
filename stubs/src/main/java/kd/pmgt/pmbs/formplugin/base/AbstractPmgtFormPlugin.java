// Stand-in for the base module (kd.pmgt.pmbs): the base of dynamic-form plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPmgtFormPlugin extends AbstractFormPlugin {
}
