// Stand-in for the host platform: a control of a form, keeping its listeners and state.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

// One class serves every kind (field, entry grid, toolbar, tab): the code names the kind only by a cast.
public class FormControl implements EntryGrid, Toolbar, Tab {

	private final FormView view;
	private final String key;
	final List<Object> itemClickListeners = new ArrayList<>();
	final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	final List<CellClickListener> cellClickListeners = new ArrayList<>();
	final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private int[] selectRows = new int[0];
	private final Map<Integer, Map<String, String>> foreColors = new TreeMap<>();
	private final Map<String, String> floatButtomData = new LinkedHashMap<>();

	FormControl(FormView view, String key) {
		this.view = view;
		this.key = key;
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	@Override
	public void addItemClickListener(Object listener) {
		itemClickListeners.add(listener);
	}

	@Override
	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	@Override
	public void addCellClickListener(CellClickListener listener) {
		cellClickListeners.add(listener);
	}

	@Override
	public void activeTab(String tabKey) {
	}

	@Override
	public EntryState getEntryState() {
		return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
	}

	// Focuses the row and tells the row click listeners.
	@Override
	public void entryRowClick(int row) {
		view.getModel().setEntryCurrentRowIndex(key, row);
		RowClickEvent e = new RowClickEvent(this);
		new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(e));
	}

	// The selected rows that still exist.
	@Override
	public int[] getSelectRows() {
		int count = view.getModel().getEntryRowCount(key);
		return Arrays.stream(selectRows).filter(r -> r < count).toArray();
	}

	@Override
	public void selectRows(int row) {
		selectRows(new int[] { row });
	}

	public void selectRows(int[] rows) {
		selectRows = rows.clone();
	}

	// Each style colours its cell; other cells keep theirs.
	@Override
	public void setCellStyle(List<CellStyle> styles) {
		styles.forEach(c -> foreColors.computeIfAbsent(c.getRow(), r -> new TreeMap<>()).put(c.getFieldKey(),
				c.getForeColor()));
	}

	// Field -> fore colour of the row's styled cells.
	public Map<String, String> getForeColors(int row) {
		return foreColors.getOrDefault(row, Map.of());
	}

	// Each call sets the footer values it names; the others stay.
	@Override
	public void setFloatButtomData(Map<String, String> data) {
		floatButtomData.putAll(data);
	}

	public Map<String, String> getFloatButtomData() {
		return floatButtomData;
	}
}
