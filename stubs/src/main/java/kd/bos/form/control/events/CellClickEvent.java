// Stand-in for the host platform: a cell of an entry grid was clicked.
package kd.bos.form.control.events;

public class CellClickEvent {

	private final String fieldKey;
	private final int row;

	public CellClickEvent(String fieldKey, int row) {
		this.fieldKey = fieldKey;
		this.row = row;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public int getRow() {
		return row;
	}
}
