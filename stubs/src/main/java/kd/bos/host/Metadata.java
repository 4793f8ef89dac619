// Stand-in for the host platform: entity metadata read from metadata/<entity>.json on the classpath.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public final class Metadata {

	private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	private Metadata() {
	}

	// The metadata file; an entity without one has no declared fields.
	public static JSONObject json(String entity) {
		return JSONS.computeIfAbsent(entity, Metadata::read);
	}

	private static JSONObject read(String entity) {
		try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
			return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read metadata of " + entity, e);
		}
	}

	public static DynamicObjectType type(String entity) {
		return TYPES.computeIfAbsent(entity, e -> new DynamicObjectType(e, json(e)));
	}

	// The entry (at any depth) that declares the field; null when none does, and for id and seq.
	public static String entryOf(String entity, String field) {
		return "id".equals(field) || "seq".equals(field) ? null : entryOf(type(entity), field);
	}

	private static String entryOf(DynamicObjectType type, String field) {
		for (EntryType entry : type.entries().values()) {
			if (entry.fieldType(field) != null) {
				return entry.getName();
			}
			String sub = entryOf(entry, field);
			if (sub != null) {
				return sub;
			}
		}
		return null;
	}

	// The entry type of an entry key at any depth, or null.
	public static EntryType entryType(String entity, String entry) {
		for (EntryType t : allEntries(type(entity))) {
			if (t.getName().equals(entry)) {
				return t;
			}
		}
		return null;
	}

	public static String parentEntry(String entity, String entry) {
		for (EntryType t : allEntries(type(entity))) {
			if (t.entries().containsKey(entry)) {
				return t.getName();
			}
		}
		return null;
	}

	private static List<EntryType> allEntries(DynamicObjectType type) {
		List<EntryType> list = new ArrayList<>();
		for (EntryType t : type.entries().values()) {
			list.add(t);
			list.addAll(allEntries(t));
		}
		return list;
	}

	public static JSONObject operation(String entity, String opKey) {
		JSONObject ops = json(entity).getJSONObject("operations");
		return ops == null ? null : ops.getJSONObject(opKey);
	}

	// Looks among the stored entities and the entities already read.
	public static String entityOfTable(String table) {
		List<String> names = new ArrayList<>(Store.entities());
		names.addAll(TYPES.keySet());
		for (String name : names) {
			if (table.equalsIgnoreCase(type(name).getTable())) {
				return name;
			}
		}
		return null;
	}
}
