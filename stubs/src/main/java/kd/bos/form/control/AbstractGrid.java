// Stand-in for the host platform: a grid control.
package kd.bos.form.control;

public interface AbstractGrid {

	EntryState getEntryState();
}
