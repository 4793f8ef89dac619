// Stand-in for the host platform: a confirm box was answered.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

/**
 * Carries a confirm box's callback id, answer and custom value.
 */
public class MessageBoxClosedEvent {

	private final String callBackId;
	private final MessageBoxResult result;
	private final String customValue;

	public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customValue) {
		this.callBackId = callBackId;
		this.result = result;
		this.customValue = customValue;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}

	public String getCustomVaule() {
		return customValue;
	}
}
