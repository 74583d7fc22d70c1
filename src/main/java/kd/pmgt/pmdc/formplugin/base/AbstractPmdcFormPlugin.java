package kd.pmgt.pmdc.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtFormPlugin;

/**
 * 普通表单业务插件公共抽象类
 * 
 */
public class AbstractPmdcFormPlugin extends AbstractPmgtFormPlugin {

}
