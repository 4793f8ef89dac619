// Stand-in for the host platform: a filter over dotted paths, evaluated on the store's objects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Convert;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class QFilter {

	private record Link(boolean and, QFilter filter) {
	}

	private final String property;
	private final String cp;
	private final Object value;
	private QFilter joined;
	private final List<Link> links = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter filter) {
		links.add(new Link(true, filter));
		return this;
	}

	public QFilter or(QFilter filter) {
		links.add(new Link(false, filter));
		return this;
	}

	// Matches when the property's value equals the "entity.field" value of a record of that entity
	// that matches the filter (whose paths start with the entity).
	public static QFilter join(String property, String entityField, QFilter filter) {
		QFilter join = new QFilter(property, "join", entityField);
		join.joined = filter;
		return join;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * Returns the same readable text as toString in this stub, whereas the platform's serialized
	 * form is meant to be turned back into a filter by QFilter.fromSerializedString.
	 */
	public String toSerializedString() {
		return toString();
	}

	@Override
	public String toString() {
		String s = property + " " + cp + " " + (joined == null ? format(value) : value + " (" + joined + ")");
		for (Link link : links) {
			s = "(" + s + ") " + (link.and ? "AND" : "OR") + " (" + link.filter + ")";
		}
		return s;
	}

	private static String format(Object v) {
		if (v instanceof String || v instanceof Date) {
			return "'" + (v instanceof Date d ? new SimpleDateFormat("yyyy-MM-dd").format(d) : v) + "'";
		}
		return !(v instanceof Collection) && (v == null || !v.getClass().isArray()) ? String.valueOf(v)
				: list(v).stream().map(QFilter::format).collect(Collectors.joining(", ", "(", ")"));
	}

	// Host internal: and/or links apply left to right.
	public boolean test(DynamicObject obj) {
		return test(obj, Map.of());
	}

	// rows: the current entry row per entry key (query rows); other entries match on any row.
	public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
		boolean result = matches(values(obj, property, rows));
		for (Link link : links) {
			result = link.and ? result && link.filter.test(obj, rows) : result || link.filter.test(obj, rows);
		}
		return result;
	}

	private boolean matches(List<Object> found) {
		for (Object v : found) {
			if ("join".equals(cp) ? joins(v) : matchOne(v)) {
				return true;
			}
		}
		return false;
	}

	private boolean joins(Object v) {
		String target = value.toString();
		int dot = target.indexOf('.');
		for (DynamicObject rec : Store.rows(target.substring(0, dot))) {
			if (equal(v, rec.get(target.substring(dot + 1))) && joined.test(rec)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchOne(Object v) {
		Integer c = compare(v, value);
		return switch (cp) {
			case "=" -> c != null && c == 0;
			case "!=", "<>" -> c == null || c != 0;
			case ">" -> c != null && c > 0;
			case ">=" -> c != null && c >= 0;
			case "<" -> c != null && c < 0;
			case "<=" -> c != null && c <= 0;
			case "in" -> list(value).stream().anyMatch(x -> equal(v, x));
			case "not in" -> list(value).stream().noneMatch(x -> equal(v, x));
			case "like" -> v != null && like(v.toString());
			case "is null" -> isNull(v);
			case "is not null" -> !isNull(v);
			default -> throw new IllegalArgumentException("Unknown filter operator: " + cp);
		};
	}

	/**
	 * Only % is a wildcard here, and the pattern must match the whole text; unlike SQL LIKE, an
	 * underscore in the value matches only itself, not any one character.
	 */
	private boolean like(String text) {
		String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote)
				.collect(Collectors.joining(".*"));
		return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
	}

	private static boolean isNull(Object v) {
		return v == null || "".equals(v);
	}

	private static boolean equal(Object a, Object b) {
		Integer c = compare(a, b);
		return c != null && c == 0;
	}

	// Null when the values cannot be compared. Basedata compares by id; an empty one equals 0.
	private static Integer compare(Object a, Object b) {
		a = a instanceof DynamicObject obj ? obj.getPkValue() : a;
		b = b instanceof DynamicObject obj ? obj.getPkValue() : b;
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || other instanceof Number n && n.doubleValue() == 0 ? Integer.valueOf(0) : null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(Convert.toBool(a), Convert.toBool(b));
		}
		if (a instanceof Date || b instanceof Date) {
			return Convert.toDate(a).compareTo(Convert.toDate(b));
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return Convert.toDecimal(a).compareTo(Convert.toDecimal(b));
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		return a.toString().compareTo(b.toString());
	}

	private static List<Object> list(Object v) {
		if (v instanceof Collection<?> coll) {
			return new ArrayList<>(coll);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
			return list;
		}
		return v == null ? List.of() : List.of(v);
	}

	// Host internal: the values a dotted path reaches from obj, one per entry row it passes through.
	// The first segment may name the entity itself; entry fields may be named bare or as "entry.field".
	public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
		String[] segs = path.split("\\.");
		String entity = obj.getDataEntityType().getName();
		int i = segs.length > 1 && segs[0].equals(entity) ? 1 : 0;
		List<Object> cur = firstStep(obj, segs[i], rows);
		for (i++; i < segs.length; i++) {
			List<Object> next = new ArrayList<>();
			for (Object o : cur) {
				next.addAll(o instanceof DynamicObject d ? step(d, segs[i]) : Collections.singletonList(null));
			}
			cur = next;
		}
		return cur;
	}

	private static List<Object> firstStep(DynamicObject obj, String seg, Map<String, DynamicObject> rows) {
		DynamicObjectType type = obj.getDataEntityType();
		String entity = type.getName();
		if (obj.getParent() == null && Metadata.entryType(entity, seg) != null) {
			return new ArrayList<>(rowsOf(obj, seg, rows));
		}
		String entry = obj.getParent() == null && type.fieldType(seg) == null ? Metadata.entryOf(entity, seg) : null;
		if (entry == null) {
			return step(obj, seg);
		}
		List<Object> found = new ArrayList<>();
		rowsOf(obj, entry, rows).forEach(row -> found.addAll(step(row, seg)));
		return found;
	}

	private static List<Object> step(DynamicObject obj, String seg) {
		Object v = obj.get(seg);
		return v instanceof DynamicObjectCollection coll ? new ArrayList<>(coll) : Collections.singletonList(v);
	}

	private static List<DynamicObject> rowsOf(DynamicObject head, String entry, Map<String, DynamicObject> rows) {
		if (rows.containsKey(entry)) {
			return List.of(rows.get(entry));
		}
		String parent = Metadata.parentEntry(head.getDataEntityType().getName(), entry);
		List<DynamicObject> owners = parent == null ? List.of(head) : rowsOf(head, parent, rows);
		List<DynamicObject> list = new ArrayList<>();
		owners.forEach(owner -> list.addAll(owner.getDynamicObjectCollection(entry)));
		return list;
	}
}
