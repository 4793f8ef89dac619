// Stand-in for the host platform: the in-memory data store, filled from a data folder.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public final class Store {

	private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
	private static long lastId;
	private static long userId;

	private Store() {
	}

	// Clears the store, then fills it from every <entity>.json file of the folder.
	public static void open(String dataFolder) {
		DATA.clear();
		userId = 0L;
		File[] files = new File(dataFolder).listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IllegalArgumentException("No data folder: " + dataFolder);
		}
		Arrays.sort(files);
		List<DynamicObject> read = new ArrayList<>();
		for (File file : files) {
			String entity = file.getName().substring(0, file.getName().length() - 5);
			for (Object rec : JSON.parseArray(readFile(file))) {
				read.add(fromJson(new DynamicObject(Metadata.type(entity)), (JSONObject) rec));
			}
		}
		read.forEach(obj -> keep(prepare(obj)));
		List<DynamicObject> users = rows("bos_user");
		userId = users.isEmpty() ? 0L : users.get(0).getLong("id");
	}

	private static String readFile(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	private static DynamicObject fromJson(DynamicObject obj, JSONObject rec) {
		for (Map.Entry<String, Object> e : rec.entrySet()) {
			EntryType entry = obj.getDataEntityType().entries().get(e.getKey());
			if (entry != null && e.getValue() instanceof JSONArray rows) {
				DynamicObjectCollection coll = obj.getDynamicObjectCollection(e.getKey());
				rows.forEach(row -> fromJson(coll.addNew(), (JSONObject) row));
			} else {
				obj.set(e.getKey(), e.getValue());
			}
		}
		lastId = Math.max(lastId, obj.getLong("id"));
		return obj;
	}

	public static List<DynamicObject> rows(String entity) {
		return new ArrayList<>(DATA.getOrDefault(entity, Map.of()).values());
	}

	public static DynamicObject find(String entity, Object id) {
		Map<Long, DynamicObject> map = DATA.get(entity);
		return map == null || id == null ? null : map.get(Convert.toLong(id));
	}

	// Gives ids where 0 (on the caller's object too), then stores a deep copy.
	public static void put(DynamicObject obj) {
		keep(copy(prepare(obj)));
	}

	// Gives ids where 0 and marks the object as from the database.
	private static DynamicObject prepare(DynamicObject obj) {
		walk(obj, o -> {
			if (o.getLong("id") == 0L) {
				o.set("id", newId());
			}
			lastId = Math.max(lastId, o.getLong("id"));
		});
		obj.getDataEntityState().setFromDatabase(true);
		return obj;
	}

	private static void keep(DynamicObject obj) {
		DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
				.put(obj.getLong("id"), obj);
	}

	// Host internal: the object, then every row of its entries at any depth.
	public static void walk(DynamicObject obj, Consumer<DynamicObject> action) {
		action.accept(obj);
		for (String entry : obj.getDataEntityType().entries().keySet()) {
			obj.getDynamicObjectCollection(entry).forEach(row -> walk(row, action));
		}
	}

	public static void delete(String entity, Object id) {
		Map<Long, DynamicObject> map = DATA.get(entity);
		if (map != null) {
			map.remove(Convert.toLong(id));
		}
	}

	// Deep copy: entries are copied, stored basedata references are kept as ids.
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject copy = new DynamicObject(src.getDataEntityType());
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection rows) {
				DynamicObjectCollection to = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
				rows.forEach(row -> to.add(copy(row)));
				v = to;
			} else if (v instanceof DynamicObject ref && ref.getLong("id") != 0L
					&& src.getDataEntityType().refEntity(e.getKey()) != null) {
				v = ref.getLong("id");
			}
			copy.values().put(e.getKey(), v);
		}
		copy.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
		return copy;
	}

	public static Set<String> entities() {
		return DATA.keySet();
	}

	public static synchronized long newId() {
		return ++lastId;
	}

	public static long getUserId() {
		return userId;
	}

	public static void setUserId(long id) {
		userId = id;
	}
}
