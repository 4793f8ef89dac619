// Stand-in for the host platform: the type of an entry's rows (name = entry key).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	public EntryType(String name, JSONObject def) {
		super(name, def);
	}

	public String getAlias() {
		return getTable() == null ? getName() : getTable();
	}

	@Override
	public String fieldType(String field) {
		return "seq".equals(field) ? "int" : super.fieldType(field);
	}
}
