// Stand-in for the host platform: a row of a list was clicked (source: the list).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

	public ListRowClickEvent(Object list) {
		super(list);
	}
}
