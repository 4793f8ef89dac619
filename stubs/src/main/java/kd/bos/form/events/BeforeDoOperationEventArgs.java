// Stand-in for the host platform: an operation is about to run (source: the operation).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object operate) {
		super(operate);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
