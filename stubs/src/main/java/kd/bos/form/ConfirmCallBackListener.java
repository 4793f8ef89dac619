// Stand-in for the host platform: who gets the answer of a confirm box, and under which callback id.
package kd.bos.form;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
