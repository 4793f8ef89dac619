// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private boolean cancel;
	private boolean showMessage = true;

	public void addErrorInfo(OperateErrorInfo info) {
		errors.add(info);
	}

	// Warnings do not fail an operation.
	public boolean isSuccess() {
		return !cancel && errors.stream().allMatch(e -> e.getLevel() == ErrorLevel.Warning);
	}

	public void mergeOperateResult(OperationResult other) {
		errors.addAll(other.errors);
		cancel |= other.cancel;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	// Host: the form's beforeDoOperation cancelled it.
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
