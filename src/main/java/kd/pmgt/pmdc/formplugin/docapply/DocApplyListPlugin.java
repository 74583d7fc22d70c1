/*
 * List-side guard for document applications: the "new" operation is cancelled, with a tip, unless
 * a pmdc_docdirectory record numbered pmdc_docapply exists.
 */
package kd.pmgt.pmdc.formplugin.docapply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcListPlugin;

/**
 * @Description 资料申请列表页
 */
public class DocApplyListPlugin extends AbstractPmdcListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // The check looks for a directory whose number equals the literal pmdc_docapply;
                // if none is found, setCancel keeps the new bill from opening.
                QFilter numberFilter = new QFilter("number", "=", "pmdc_docapply");
                boolean exists = QueryServiceHelper.exists("pmdc_docdirectory", new QFilter[]{numberFilter});
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法新增，由于原始库中未添加项目云下的资料申请单据，请先在基础设置->原始库目录设置中添加后再试。",
                            "DocApplyListPlugin_0", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            // All other operations pass through without a check.
            default:
                break;
        }
    }
}
