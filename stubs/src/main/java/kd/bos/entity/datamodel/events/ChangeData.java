// Stand-in for the host platform: one changed value of a field.
package kd.bos.entity.datamodel.events;

public class ChangeData {

	private final int rowIndex;
	private final int parentRowIndex;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, int parentRowIndex, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.parentRowIndex = parentRowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	// -1 for a header field.
	public int getRowIndex() {
		return rowIndex;
	}

	// The parent entry's row of a sub-entry row, else -1.
	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
