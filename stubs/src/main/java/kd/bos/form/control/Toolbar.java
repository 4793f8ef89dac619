// Stand-in for the host platform: a toolbar; its item clicks go to the listeners.
package kd.bos.form.control;

public interface Toolbar {

	void addItemClickListener(Object listener);
}
