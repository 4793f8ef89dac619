// Stand-in for the host platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}
}
