// Stand-in for the host platform: a field's value is about to be set; filters limit a basedata value.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeSetItemValueEventArgs {

	private final IDataEntityProperty property;
	private final List<QFilter> qFilters = new ArrayList<>();

	public BeforeSetItemValueEventArgs(IDataEntityProperty property) {
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
