// Stand-in for the platform (kd.bos): the view of an open form (implemented by kd.bos.mvc.Launcher).
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    IPageCache getPageCache();

    String getEntityId();

    void download(String url);

    void setFormTitle(ILocaleString title);

    void addCustomControls(String... keys);

    String getPageId();

    void setStatus(OperationStatus status);
}
