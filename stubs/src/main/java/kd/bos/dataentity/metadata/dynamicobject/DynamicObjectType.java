// Stand-in for the host platform: the type of an entity or entry, built from its metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;

public class DynamicObjectType {

	private static final Set<String> PLAIN = Set.of("text", "decimal", "int", "long", "bool", "date");

	private final String name;
	private final String table;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, String> captions = new LinkedHashMap<>();
	private final Map<String, EntryType> entries = new LinkedHashMap<>();
	private final JSONObject defaults;

	public DynamicObjectType(String name, JSONObject def) {
		this.name = name;
		this.table = def.getString("table");
		JSONObject f = def.getJSONObject("fields");
		JSONObject c = def.getJSONObject("captions");
		JSONObject e = def.getJSONObject("entries");
		JSONObject d = def.getJSONObject("defaults");
		defaults = d == null ? new JSONObject() : d;
		if (f != null) {
			f.forEach((k, v) -> fields.put(k, v.toString()));
		}
		if (c != null) {
			c.forEach((k, v) -> captions.put(k, v.toString()));
		}
		if (e != null) {
			e.forEach((k, v) -> entries.put(k, new EntryType(k, (JSONObject) v)));
		}
	}

	public String getName() {
		return name;
	}

	// The declared fields and the implicit id.
	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection props = new DataEntityPropertyCollection();
		props.add(getProperty("id"));
		fields.keySet().forEach(f -> props.add(getProperty(f)));
		return props;
	}

	// Null for a name that is neither a declared field nor id.
	public IDataEntityProperty getProperty(String field) {
		return fields.containsKey(field) || "id".equals(field) ? property(field) : null;
	}

	// Host internal: a property of any name; an undeclared one is captioned with its name.
	public IDataEntityProperty property(String field) {
		LocaleString caption = new LocaleString(captions.getOrDefault(field, field));
		return new IDataEntityProperty() {
			public String getName() {
				return field;
			}

			public LocaleString getDisplayName() {
				return caption;
			}
		};
	}

	// Host internals below.
	public String getTable() {
		return table;
	}

	public Set<String> fieldNames() {
		return fields.keySet();
	}

	// Declared type of a field ("id" is long), null if not declared.
	public String fieldType(String field) {
		return "id".equals(field) ? "long" : fields.get(field);
	}

	// The referenced entity of a basedata field, null for other fields.
	public String refEntity(String field) {
		String t = fields.get(field);
		return t == null || PLAIN.contains(t) ? null : t;
	}

	public Map<String, EntryType> entries() {
		return entries;
	}

	// Values that rows added on a form start with (the metadata's "defaults").
	public JSONObject defaults() {
		return defaults;
	}
}
