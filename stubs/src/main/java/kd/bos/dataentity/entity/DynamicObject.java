// Stand-in for the host platform: a data object (bill, basedata or entry row) of a metadata type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.host.Convert;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DynamicObject {

	private final DynamicObjectType type;
	// Basedata fields hold the object, or its id (Long) read from the Store on each get.
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();
	private DynamicObject parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		values.put("id", 0L);
		if (type instanceof EntryType) {
			values.put("seq", 0);
		}
		for (String field : type.fieldNames()) {
			values.put(field, defaultOf(type.fieldType(field)));
		}
		type.entries().forEach((key, entry) -> values.put(key, new DynamicObjectCollection(entry, this)));
	}

	private static Object defaultOf(String fieldType) {
		return switch (fieldType) {
			case "decimal" -> BigDecimal.ZERO;
			case "bool" -> Boolean.FALSE;
			case "text" -> "";
			case "int" -> 0;
			case "long" -> 0L;
			default -> null;
		};
	}

	/**
	 * A name that is not a field of the type, is not dotted and is not an id alias gives null in
	 * this stub, unlike the platform's DynamicObject, which throws for an unknown property.
	 */
	public Object get(String name) {
		if (values.containsKey(name)) {
			return resolve(name, values.get(name));
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object ref = get(name.substring(0, dot));
			return ref instanceof DynamicObject obj ? obj.get(name.substring(dot + 1)) : null;
		}
		String ref = refOfId(name);
		return ref == null ? null : getLong(ref);
	}

	private Object resolve(String name, Object v) {
		String entity = type.refEntity(name);
		if (entity == null || !(v instanceof Long id)) {
			return v;
		}
		DynamicObject obj = Store.find(entity, id);
		if (obj == null) {
			obj = new DynamicObject(Metadata.type(entity));
			obj.values.put("id", id);
		}
		return obj;
	}

	// "x_id" names the id of basedata field x.
	private String refOfId(String name) {
		if (!name.endsWith("_id") || type.fieldType(name) != null) {
			return null;
		}
		String field = name.substring(0, name.length() - 3);
		return type.refEntity(field) == null ? null : field;
	}

	/**
	 * A name the type does not define is stored anyway in this stub, where the platform's set
	 * throws for an unknown property.
	 */
	public void set(String name, Object value) {
		String ref = refOfId(name);
		if (ref != null) {
			name = ref;
		}
		String fieldType = type.fieldType(name);
		values.put(name, fieldType == null ? value : convert(name, fieldType, value));
	}

	private Object convert(String name, String fieldType, Object v) {
		if (type.refEntity(name) != null) {
			if (v == null || v instanceof DynamicObject) {
				return v;
			}
			long id = Convert.toLong(v);
			return id == 0L ? null : id;
		}
		if (v == null) {
			return "text".equals(fieldType) || "decimal".equals(fieldType) ? v : defaultOf(fieldType);
		}
		return switch (fieldType) {
			case "decimal" -> Convert.toDecimal(v);
			case "bool" -> Convert.toBool(v);
			case "text" -> v.toString();
			case "int" -> Convert.toDecimal(v).intValue();
			case "long" -> Convert.toLong(v);
			case "date" -> Convert.toDate(v);
			default -> v;
		};
	}

	public BigDecimal getBigDecimal(String name) {
		return Convert.toDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		return Convert.toBool(get(name));
	}

	public int getInt(String name) {
		return Convert.toDecimal(get(name)).intValue();
	}

	public long getLong(String name) {
		return Convert.toLong(values.containsKey(name) ? values.get(name) : get(name));
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof DynamicObject obj ? String.valueOf(obj.getPkValue()) : v.toString();
	}

	public DynamicObject getDynamicObject(String name) {
		return get(name) instanceof DynamicObject obj ? obj : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public Object getPkValue() {
		return getLong("id");
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	// Host internal: the raw values (basedata as object or id, entries as collections).
	public Map<String, Object> values() {
		return values;
	}
}
