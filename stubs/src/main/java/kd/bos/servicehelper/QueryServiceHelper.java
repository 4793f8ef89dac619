// Stand-in for the host platform: queries the store; one row per entry row when an entry field is selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	// selectFields: "path alias, path2, ..."; the result rows have the aliases (or paths) as fields,
	// basedata as ids.
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		List<String[]> columns = new ArrayList<>();
		String entry = null;
		for (String column : selectFields.split(",")) {
			String[] parts = column.trim().split("\\s+");
			columns.add(new String[] { parts[0], parts[parts.length - 1] });
			entry = deeper(entity, entry, entryOfPath(entity, parts[0]));
		}
		DynamicObjectType rowType = new DynamicObjectType(entity, new JSONObject());
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (DynamicObject obj : Store.rows(entity)) {
			for (Map<String, DynamicObject> rows : rowsOf(obj, entity, entry)) {
				if (matches(obj, filters, rows)) {
					result.add(row(rowType, obj, columns, rows));
				}
			}
		}
		return result;
	}

	private static DynamicObject row(DynamicObjectType rowType, DynamicObject obj, List<String[]> columns,
			Map<String, DynamicObject> rows) {
		DynamicObject row = new DynamicObject(rowType);
		for (String[] column : columns) {
			List<Object> found = QFilter.values(obj, column[0], rows);
			Object v = found.isEmpty() ? null : found.get(0);
			row.set(column[1], v instanceof DynamicObject ref ? ref.getPkValue() : v);
		}
		return row;
	}

	static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> rows) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(obj, rows)) {
					return false;
				}
			}
		}
		return true;
	}

	private static String entryOfPath(String entity, String path) {
		String[] segs = path.split("\\.");
		String first = segs.length > 1 && segs[0].equals(entity) ? segs[1] : segs[0];
		return Metadata.entryType(entity, first) != null ? first : Metadata.entryOf(entity, first);
	}

	private static String deeper(String entity, String a, String b) {
		return a == null || b != null && depth(entity, b) > depth(entity, a) ? b : a;
	}

	private static int depth(String entity, String entry) {
		return entry == null ? 0 : 1 + depth(entity, Metadata.parentEntry(entity, entry));
	}

	// One map of current rows (entry key -> row, parents included) per row of the entry.
	private static List<Map<String, DynamicObject>> rowsOf(DynamicObject obj, String entity, String entry) {
		if (entry == null) {
			return List.of(Map.of());
		}
		String parent = Metadata.parentEntry(entity, entry);
		List<Map<String, DynamicObject>> list = new ArrayList<>();
		for (Map<String, DynamicObject> rows : rowsOf(obj, entity, parent)) {
			DynamicObject owner = parent == null ? obj : rows.get(parent);
			for (DynamicObject row : owner.getDynamicObjectCollection(entry)) {
				Map<String, DynamicObject> map = new HashMap<>(rows);
				map.put(entry, row);
				list.add(map);
			}
		}
		return list;
	}
}
