// Stand-in for the host platform: one bill's source data is about to be imported.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {

	private final Map<String, Object> sourceData;
	private final List<String> cancelMessages = new ArrayList<>();
	private boolean cancel;
	private boolean fireAfterImportData = true;

	public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
		this.sourceData = sourceData;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	// Messages of the given entry row (0 for the header) and column.
	public void setCancelMessages(int row, int column, List<String> messages) {
		messages.forEach(m -> cancelMessages.add("row " + row + ": " + m));
	}

	public List<String> getCancelMessages() {
		return cancelMessages;
	}

	public boolean isFireAfterImportData() {
		return fireAfterImportData;
	}

	public void setFireAfterImportData(boolean fireAfterImportData) {
		this.fireAfterImportData = fireAfterImportData;
	}
}
