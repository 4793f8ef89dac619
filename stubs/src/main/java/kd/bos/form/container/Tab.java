// Stand-in for the host platform: a tab control.
package kd.bos.form.container;

public interface Tab {

	void activeTab(String tabKey);
}
