// Stand-in for the base module: pass or fail with a message.
package kd.occ.ocbase.common.model;

public class CheckResult {
	private final boolean success;
	private final String msg;

	private CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, "");
	}

	public static CheckResult returnFalse(String msg) {
		return new CheckResult(false, msg);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
