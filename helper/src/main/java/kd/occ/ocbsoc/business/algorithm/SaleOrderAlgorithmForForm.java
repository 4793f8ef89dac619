/*
 * Runs the sales order formulas through a form's data model, so each write raises the form's
 * property-changed handling and refreshes the view. A change event enters calByChange. A header
 * key recalculates every row, an amount key recalculates its own row, and both then update the
 * header totals. The inherited busy flag turns away the events raised by calAmounts' own writes.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description: 销售订单表单算法（通过模型赋值，触发值改变事件并刷新界面）
 */
public class SaleOrderAlgorithmForForm extends SaleOrderAlgorithm {

	// Header fields that every row's amounts depend on.
	private static final List<String> HEADER_KEYS = Arrays.asList("istax", "exchangerate", "settlecurrencyid");

	/**
	 * The data model and the bill are fetched from this view again on every access.
	 */
	private final IFormView view;

	public SaleOrderAlgorithmForForm(IFormView view) {
		this.view = view;
	}

	private IDataModel getModel() {
		return view.getModel();
	}

	@Override
	protected DynamicObject getBill() {
		return getModel().getDataEntity(true);
	}

	@Override
	protected void setHeaderValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	@Override
	protected void setRowValue(String key, Object value, int row) {
		getModel().setValue(key, value, row);
	}

	public void calByChange(PropertyChangedArgs e) {
		// Only the first entry of the change set supplies the row. For a header key the row index
		// goes unused, because every row is recalculated.
		calByChange(e.getProperty().getName(), e.getChangeSet()[0].getRowIndex());
	}

	/**
	 * 按变更字段重算行金额（表头字段重算所有行），再重算表头合计
	 */
	public void calByChange(String key, int row) {
		// Returning here also skips calTotalFields, so totals are never recomputed in the middle
		// of a row write.
		if (busy) {
			return;
		}
		// For example, switching istax recalculates each row with key istax, so the source price
		// flips to follow the new flag.
		if (HEADER_KEYS.contains(key)) {
			int size = getRows().size();
			for (int i = 0; i < size; i++) {
				calAmounts(key, i);
			}
		} else if (isAmountKey(key)) {
			calAmounts(key, row);
		} else {
			// Keys that are neither header keys nor amount keys return before calTotalFields, so
			// unrelated edits leave the totals alone.
			return;
		}
		calTotalFields();
	}

	/**
	 * 汇总收款分录使用金额：类型 1、4 相加，手工回款调整（类型 3）相减
	 */
	public BigDecimal sumRecEntryUsedAmount() {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject recEntry : getModel().getEntryEntity("recentryentity")) {
			String type = DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type");
			// Types are compared as strings, and any other type or a missing one is skipped.
			// Example: type 1 with 100, type 4 with 20 and type 3 with 30 give 90.
			if ("1".equals(type) || "4".equals(type)) {
				sum = sum.add(recEntry.getBigDecimal("usedamount"));
			} else if ("3".equals(type)) {
				sum = sum.subtract(recEntry.getBigDecimal("usedamount"));
			}
		}
		return sum;
	}
}
