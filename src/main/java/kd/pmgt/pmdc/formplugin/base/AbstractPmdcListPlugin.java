package kd.pmgt.pmdc.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * 列表插件公共抽象类
 * 
 */
public class AbstractPmdcListPlugin extends AbstractPmgtListPlugin {
	
}
