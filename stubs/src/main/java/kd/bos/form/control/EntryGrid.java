// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * Entry grid: click listeners, row selection, cell styles, footer data.
 */
public interface EntryGrid extends AbstractGrid {

	void addCellClickListener(CellClickListener listener);

	void addRowClickListener(RowClickEventListener listener);

	void entryRowClick(int row);

	int[] getSelectRows();

	void selectRows(int row);

	void setCellStyle(List<CellStyle> styles);

	void setFloatButtomData(Map<String, String> data);
}
