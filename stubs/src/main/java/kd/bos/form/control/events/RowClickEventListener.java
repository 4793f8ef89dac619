// Stand-in for the host platform: listens to row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

	void entryRowClick(RowClickEvent e);
}
