package kd.pmgt.pmdc.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

/**
 * 实体单据插件公共抽象类
 * 
 */
public class AbstractPmdcBillPlugin extends AbstractPmgtBillPlugin {
	
}
