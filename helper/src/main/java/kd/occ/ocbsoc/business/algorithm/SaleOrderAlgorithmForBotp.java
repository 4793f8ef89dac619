/*
 * Applies the sales order formulas straight to a bill data object, for work that runs without a
 * form. Header and row writes are plain set calls on that object, so no change events follow them.
 */
package kd.occ.ocbsoc.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 销售订单算法（直接作用于单据数据对象，用于后台与单据转换）
 */
public class SaleOrderAlgorithmForBotp extends SaleOrderAlgorithm {

	private final DynamicObject bill;

	public SaleOrderAlgorithmForBotp(DynamicObject bill) {
		this.bill = bill;
	}

	@Override
	protected DynamicObject getBill() {
		return bill;
	}

	@Override
	protected void setHeaderValue(String key, Object value) {
		bill.set(key, value);
	}

	@Override
	protected void setRowValue(String key, Object value, int row) {
		getRows().get(row).set(key, value);
	}

	/**
	 * 按核准数量重算行金额
	 */
	public void calByQty(int row) {
		// approveqty is not a price key, so the bill's istax flag decides whether price or
		// taxprice is the source.
		calAmounts("approveqty", row);
	}

	/**
	 * 成交标准金额 = 核准数量 * 标准单价
	 */
	public void calStandardAmount(int row) {
		// The result is written through setRowValue on every call, without the unchanged-value
		// check, and rounded with the settlement currency's amount precision.
		DynamicObject entry = getRows().get(row);
		setRowValue("standardamount", round(entry.getBigDecimal("approveqty")
				.multiply(entry.getBigDecimal("standardprice")), getAmtPrecision()), row);
	}
}
