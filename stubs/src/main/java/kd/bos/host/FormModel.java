// Stand-in for the host platform: the data model of a form over one bill; fires the field and row events.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Holds one bill and reads or writes fields by key: entryOf finds the entry that holds a key (an
 * "_id" suffix also tries the basedata field), and an index then picks the header or an entry row.
 * While no beginInit is open and a plug-in is set, writes call beforeSetItemValue and, when the
 * value really changes (references by primary key, decimals by compareTo), propertyChanged; row
 * adds and deletes fire afterAddRow, beforeDeleteRow, which may cancel, and afterDeleteRow.
 * Sub-entry rows follow the parent entry's current row. Current rows are clamped to the entry,
 * giving -1 when it is empty.
 */
public class FormModel implements IDataModel {

	private final String entity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject bill;
	private AbstractBillPlugIn plugin;
	private int init;
	private boolean changed;

	public FormModel(String entity, DynamicObject bill, AbstractBillPlugIn plugin) {
		this.entity = entity;
		this.bill = bill;
		this.plugin = plugin;
	}

	public String getEntity() {
		return entity;
	}

	// Host: the form shows another bill.
	public void setDataEntity(DynamicObject bill) {
		this.bill = bill;
		currentRows.clear();
		changed = false;
	}

	@Override
	public DynamicObject getDataEntity() {
		return bill;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntries) {
		return bill;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return bill.getDataEntityType();
	}

	@Override
	public void beginInit() {
		init++;
	}

	@Override
	public void endInit() {
		init = Math.max(0, init - 1);
	}

	private boolean live() {
		return init == 0 && plugin != null;
	}

	@Override
	public boolean getDataChanged() {
		return changed;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}

	// The entry that holds a field ("x_id" names basedata field x), null for the header.
	public String entryOf(String key) {
		String entry = Metadata.entryOf(entity, key);
		return entry == null && key.endsWith("_id") ? Metadata.entryOf(entity, key.substring(0, key.length() - 3))
				: entry;
	}

	public DynamicObjectType typeOf(String entry) {
		return entry == null ? bill.getDataEntityType() : Metadata.entryType(entity, entry);
	}

	// The row a field is read or written on: the bill, or the entry's row (null when out of range).
	private DynamicObject target(String entry, int row) {
		if (entry == null) {
			return bill;
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	private int currentRow(String entry) {
		return entry == null ? -1 : getEntryCurrentRowIndex(entry);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, currentRow(entryOf(key)));
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject target = target(entryOf(key), row);
		return target == null ? null : target.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, currentRow(entryOf(key)));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		setValue(key, value, row, false);
	}

	// Host: byUser refuses a basedata value that misses the filters of beforeSetItemValue; false when not set.
	public boolean setValue(String key, Object value, int row, boolean byUser) {
		String entry = entryOf(key);
		DynamicObject target = target(entry, row);
		if (target == null) {
			return false;
		}
		String field = fieldName(entry, key);
		Object old = target.get(field);
		if (!live()) {
			target.set(key, value);
			return true;
		}
		BeforeSetItemValueEventArgs before = new BeforeSetItemValueEventArgs(property(entry, field));
		plugin.beforeSetItemValue(before);
		if (byUser && !passes(entry, field, value, before.getQFilters())) {
			return false;
		}
		target.set(key, value);
		Object now = target.get(field);
		if (!same(old, now)) {
			changed = true;
			String parent = entry == null ? null : Metadata.parentEntry(entity, entry);
			ChangeData change = new ChangeData(entry == null ? -1 : row, currentRow(parent), old, now);
			plugin.propertyChanged(new PropertyChangedArgs(property(entry, field), change));
		}
		return true;
	}

	private String fieldName(String entry, String key) {
		boolean idOfRef = key.endsWith("_id") && typeOf(entry).fieldType(key) == null;
		return idOfRef ? key.substring(0, key.length() - 3) : key;
	}

	public IDataEntityProperty property(String entry, String field) {
		return typeOf(entry).property(field);
	}

	private boolean passes(String entry, String field, Object value, List<QFilter> filters) {
		String ref = typeOf(entry).refEntity(field);
		if (ref == null || value == null || filters.isEmpty()) {
			return true;
		}
		DynamicObject obj = value instanceof DynamicObject d ? d : Store.find(ref, value);
		return obj != null && filters.stream().allMatch(f -> f.test(obj));
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject x && b instanceof DynamicObject y) {
			return x.getPkValue().equals(y.getPkValue());
		}
		if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
			return x.compareTo(y) == 0;
		}
		return Objects.equals(a, b);
	}

	// A sub-entry's rows are those of the parent entry's current row.
	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		String parent = Metadata.parentEntry(entity, entry);
		if (parent == null) {
			return bill.getDynamicObjectCollection(entry);
		}
		DynamicObject parentRow = target(parent, getEntryCurrentRowIndex(parent));
		return parentRow == null ? new DynamicObjectCollection(Metadata.entryType(entity, entry), null)
				: parentRow.getDynamicObjectCollection(entry);
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int row) {
		return getEntryEntity(entry).get(row);
	}

	// The row set last (0 at first), kept within the rows; -1 for an empty entry.
	@Override
	public int getEntryCurrentRowIndex(String entry) {
		return Math.min(currentRows.getOrDefault(entry, 0), getEntryRowCount(entry) - 1);
	}

	@Override
	public void setEntryCurrentRowIndex(String entry, int row) {
		currentRows.put(entry, row);
	}

	@Override
	public int createNewEntryRow(String entry) {
		return batchCreateNewEntryRow(entry, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, int count) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int[] added = new int[count];
		for (int i = 0; i < count; i++) {
			added[i] = rows.size();
			rows.getDynamicObjectType().defaults().forEach(rows.addNew()::set);
		}
		afterAdd(entry, added);
		return added;
	}

	@Override
	public void insertEntryRow(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int at = Math.max(0, Math.min(row, rows.size()));
		rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
		renumber(rows);
		afterAdd(entry, new int[] { at });
	}

	// New rows take the focus; afterAddRow goes to the plug-in.
	private void afterAdd(String entry, int[] added) {
		changed = true;
		if (added.length == 0) {
			return;
		}
		setEntryCurrentRowIndex(entry, added[added.length - 1]);
		if (live()) {
			RowDataEntity[] data = Arrays.stream(added).mapToObj(RowDataEntity::new)
					.toArray(RowDataEntity[]::new);
			plugin.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), data));
		}
	}

	// beforeDeleteRow may cancel; afterDeleteRow follows.
	@Override
	public void deleteEntryRows(String entry, int[] rowIndexs) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int[] valid = Arrays.stream(rowIndexs).filter(i -> i >= 0 && i < rows.size()).distinct().sorted().toArray();
		if (valid.length == 0) {
			return;
		}
		EntryProp prop = new EntryProp(entry);
		if (live()) {
			BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, valid);
			plugin.beforeDeleteRow(before);
			if (before.isCancel()) {
				return;
			}
		}
		for (int i = valid.length - 1; i >= 0; i--) {
			rows.remove(valid[i]);
		}
		rowsRemoved(entry, valid);
		afterDelete(rows, prop);
	}

	// Clears the entry without row events (the code clears plane_entry and rebuilds it at once).
	@Override
	public void deleteEntryData(String entry) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		if (!rows.isEmpty()) {
			rowsRemoved(entry, IntStream.range(0, rows.size()).toArray());
			rows.clear();
			changed = true;
		}
	}

	private void rowsRemoved(String entry, int[] rows) {
		if (plugin != null && plugin.getView() instanceof FormView view) {
			view.rowsRemoved(entry, rows);
		}
	}

	private void afterDelete(DynamicObjectCollection rows, EntryProp prop) {
		renumber(rows);
		changed = true;
		if (live()) {
			plugin.afterDeleteRow(new AfterDeleteRowEventArgs(prop));
		}
	}

	private static void renumber(DynamicObjectCollection rows) {
		IntStream.range(0, rows.size()).forEach(i -> rows.get(i).set("seq", i + 1));
	}
}
