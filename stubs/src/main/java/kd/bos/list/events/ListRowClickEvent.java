// Stand-in for the host platform: a row of a list was clicked (source: the list).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

	private final Object pkValue;

	public ListRowClickEvent(Object list, Object pkValue) {
		super(list);
		this.pkValue = pkValue;
	}

	// Host: the bill of the clicked row.
	public Object getPkValue() {
		return pkValue;
	}
}
