// Stand-in for the host platform: the view of a form (controls, messages, shown forms, operations).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Declares the form view calls the plug-ins make: model and parameter access, controls, page
 * cache, operations, enabling, messages and shown forms.
 */
public interface IFormView {

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	<T> T getControl(String key);

	IPageCache getPageCache();

	IFormView getView(String pageId);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void sendFormAction(IFormView view);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Object buttonNames, String customValue);

	void showForm(FormShowParameter parameter);

	void showMessage(String message);

	void showTipNotification(String message);

	void updateView(String key);

	void updateView(String key, int row);
}
