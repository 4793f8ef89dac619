// Stand-in for the host platform: a validator that an operation runs on its bills before doing its work.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

	private final ValidateResult validateResult = new ValidateResult();
	private ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private OperateOption option;
	private ValidateContext validateContext;

	public abstract void validate();

	// Host: what the operation hands over before validate().
	public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option,
			ValidateContext validateContext) {
		this.dataEntities = dataEntities;
		this.operateKey = operateKey;
		this.option = option;
		this.validateContext = validateContext;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity data, String message) {
		add(data, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity data, String message) {
		add(data, message, ErrorLevel.Warning);
	}

	public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
		add(data, message, ErrorLevel.FatalError);
	}

	private void add(ExtendedDataEntity data, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo(operateKey, level, data.getDataEntity().getPkValue());
		info.setMessage(message);
		validateResult.getAllErrorInfo().add(info);
		validateContext.getValidateResults().getAllErrorInfo().add(info);
	}
}
