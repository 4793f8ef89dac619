// Stand-in for the base module: reading an operation result.
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationResultUtil {
	private OperationResultUtil() {
	}

	/** The result's messages, one a line. */
	public static String getErrorInfoMsg(OperationResult result) {
		return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
