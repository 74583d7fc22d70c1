/*
 * Hides the bottom button panel flexpanelap2 when the list is opened with showbottombtn set to
 * "false"; any other or missing value leaves it visible.
 */
package kd.pmgt.pmdc.formplugin.collectmanage;

import java.util.EventObject;

import kd.pmgt.pmdc.formplugin.base.AbstractPmdcListPlugin;

/**
 * 归档记录 F7 列表插件，showbottombtn 为 false 时隐藏底部按钮面板
 */
public class CollectRecordF7ListPlugin extends AbstractPmdcListPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("showbottombtn");
        if(customParam != null && "false".equals(customParam.toString())){
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
        }
    }
}
