// Stand-in for the host platform: the messages all validators of an operation gave so far.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	// Errors and fatal errors, not warnings.
	public int errorSize() {
		return (int) errors.stream().filter(e -> e.getLevel() != ErrorLevel.Warning).count();
	}
}
