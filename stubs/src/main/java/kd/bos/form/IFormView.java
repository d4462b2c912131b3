/* Stand-in for the host platform: the view of an open form: its model, controls, page cache, and the actions it sends to the client. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentViewNoPlugin();

    /** The control of a field on one row of an entry (each row has its own editor). */
    <T extends Control> T getFlexControl(String key, int row);

    /** Declares keys whose controls the plugins supply through onGetControl. */
    void addCustomControls(String... keys);

    /** The root container of the form's layout. */
    kd.bos.form.control.Control getRootControl();

    void showMessage(String message);

    /** Shows the outcome of an operation: its message and the errors of its rows. */
    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     java.util.Map<Integer, String> buttonCaptions);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    /** Sends a control's client metadata (a grid's columns, say) built at run time. */
    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);


    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    void setStatus(OperationStatus status);

    void download(String url);

    void openUrl(String url);

    /** Makes controls added at run time known to the view by their keys. */
    void createControlIndex(java.util.List<Control> controls);

    /** Asks the client to call the form back (clientCallBack) after the delay. */
    void addClientCallBack(String name, int milliseconds);

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    void sendFormAction(IFormView view);

    /** A service of the view, such as the client proxy (IClientViewProxy). */
    <T> T getService(Class<T> serviceClass);

    void showLoading(kd.bos.dataentity.entity.LocaleString tip);

    void hideLoading();
}
