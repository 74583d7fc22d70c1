// Stand-in for the base module (kd.pmgt.pmbs): the base of bill plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPmgtBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
}
