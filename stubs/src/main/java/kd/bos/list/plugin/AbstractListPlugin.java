// Stand-in for the host platform: the base of a list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin {

	private IFormView view;

	// Host: the list page the plug-in runs in.
	public void setView(IFormView view) {
		this.view = view;
	}

	public void setFilter(SetFilterEvent e) {
	}

	// Host default: a double-clicked row opens its bill.
	public void listRowDoubleClick(ListRowClickEvent e) {
		FormShowParameter bill = new FormShowParameter();
		bill.setFormId(((ListShowParameter) view.getFormShowParameter()).getBillFormId());
		bill.setCustomParam("pkid", e.getPkValue());
		view.showForm(bill);
	}
}
