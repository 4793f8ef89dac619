// Stand-in for the host platform: the rows of an entry (or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private final DynamicObjectType type;
	private final DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.setParent(parent);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(row -> row.setParent(parent));
		return super.addAll(rows);
	}
}
