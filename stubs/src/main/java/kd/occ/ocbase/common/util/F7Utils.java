// Stand-in for the base module: filters for an F7 (base data selection) list.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class F7Utils {
	private F7Utils() {
	}

	/** Adds the filter to those of the list the F7 opens; null is ignored. */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		if (filter != null) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
		}
	}

	public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
		if (filters != null) {
			filters.forEach(f -> addF7Filter(e, f));
		}
	}
}
