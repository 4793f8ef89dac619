// Stand-in for the host platform: what a list (or an F7 list) is opened with.
package kd.bos.list;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private boolean multiSelect = true;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@Override
	public String toString() {
		List<QFilter> filters = listFilterParameter.getQFilters();
		return super.toString() + " of " + billFormId + (filters.isEmpty() ? "" : " filter " + filters)
				+ (multiSelect ? "" : " single");
	}
}
