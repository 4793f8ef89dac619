// Stand-in for the host platform: one message of an operation, for one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

	private final String errorCode;
	private final ErrorLevel level;
	private final Object pkValue;
	private String message;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getMessage() {
		return message == null ? errorCode : message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
