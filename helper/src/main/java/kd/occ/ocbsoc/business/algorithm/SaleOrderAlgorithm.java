/*
 * Recalculates a sales order's row quantities, row amounts and header receivable totals.
 * Subclasses say where the bill is read from and how header and row values are written, so the
 * same formulas serve a form and a bare data object. A field change enters through
 * calByEntryChange or one of the calQtys methods. These read the row, compute, and write through
 * setIfChanged, which sends row -1 to setHeaderValue and any other row to setRowValue. The busy
 * flag is state shared with subclasses and is true only while calAmounts writes. calTotalFields
 * reads the rows' finished taxamount and recdiscount, so it belongs after the row amounts are
 * settled.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description: 销售订单数量、金额算法（表单与单据对象共用）
 */
public abstract class SaleOrderAlgorithm {

	private static final String ITEMENTRY = "itementry";

	// Row fields that the row's amounts are calculated from.
	private static final List<String> AMOUNT_KEYS = Arrays.asList("approveqty", "price", "taxprice", "taxrate",
			"pricediscount", "promotiondiscount", "recdiscount");

	// True while a row is being written, so change events raised by those writes do not start the
	// same calculation again.
	protected boolean busy;

	/**
	 * Called again on every access, including once per getRows call, so an implementation may
	 * return a live object that changes between calls.
	 */
	protected abstract DynamicObject getBill();

	/**
	 * Reached only from setIfChanged with row -1, and only when the new value differs from the
	 * stored one.
	 */
	protected abstract void setHeaderValue(String key, Object value);

	/**
	 * The row is a zero-based index into itementry; calQtys and calAmounts check it against the
	 * collection size before any write.
	 */
	protected abstract void setRowValue(String key, Object value, int row);

	protected DynamicObjectCollection getRows() {
		return getBill().getDynamicObjectCollection(ITEMENTRY);
	}

	/**
	 * 分录字段变化后重算该行金额
	 */
	public void calByEntryChange(String key, int row) {
		// Quantity keys such as reqqty or unit changes do nothing here; the matching calQtys
		// method must be called for them.
		if (isAmountKey(key)) {
			calAmounts(key, row);
		}
	}

	protected boolean isAmountKey(String key) {
		return AMOUNT_KEYS.contains(key);
	}

	/**
	 * 核准数量 -> 核准基本数量、辅助核准数量
	 */
	public void calQtysByApproveQty(int row) {
		// The source field is only read, never written: approveqty gives approvebaseqty in
		// baseunit, then approveassistqty in assistunitid.
		calQtys(row, "approveqty", "unit", "approvebaseqty", "approveassistqty", "assistunitid");
	}

	public void calQtysByAssistApproveQty(int row) {
		calQtys(row, "approveassistqty", "assistunitid", "approvebaseqty", "approveqty", "unit");
	}

	public void calQtysByReqQty(int row) {
		calQtys(row, "reqqty", "unit", "reqbaseqty", "assistreqqty", "assistunitid");
	}

	public void calQtysByAssistReqQty(int row) {
		calQtys(row, "assistreqqty", "assistunitid", "reqbaseqty", "reqqty", "unit");
	}

	/**
	 * The quantity in its unit gives the base quantity, and the base quantity the other quantity.
	 */
	private void calQtys(int row, String qtyKey, String unitKey, String baseQtyKey, String otherQtyKey,
			String otherUnitKey) {
		// An out-of-range row returns without reading or writing anything.
		if (row < 0 || row >= getRows().size()) {
			return;
		}
		DynamicObject entry = getRows().get(row);
		long materialId = DynamicObjectUtils.getPkValue(entry, "materialid");
		long baseUnitId = DynamicObjectUtils.getPkValue(entry, "baseunit");
		// The conversion always goes through the base unit. For example, if UnitConvertHelper
		// gives 12 base units per source unit, 2 becomes a base quantity of 24, and that 24 is
		// then converted to the other unit.
		BigDecimal baseQty = convert(entry.getBigDecimal(qtyKey), materialId,
				DynamicObjectUtils.getPkValue(entry, unitKey), baseUnitId);
		setIfChanged(entry, baseQtyKey, baseQty, row);
		// The other quantity is derived from the already converted baseQty, so a missing source
		// unit or base unit makes both results zero.
		setIfChanged(entry, otherQtyKey,
				convert(baseQty, materialId, baseUnitId, DynamicObjectUtils.getPkValue(entry, otherUnitKey)), row);
	}

	/**
	 * 交货明细：下属数量 -> 基本数量、辅助数量（物料取所属订单明细）
	 */
	public void calQtysBySubQty(DynamicObject subEntry) {
		if (subEntry == null) {
			return;
		}
		// The material comes from the order row that owns this delivery row; all units come from
		// the delivery row itself.
		DynamicObject entry = (DynamicObject) subEntry.getParent();
		long materialId = DynamicObjectUtils.getPkValue(entry, "materialid");
		long baseUnitId = DynamicObjectUtils.getPkValue(subEntry, "sub_baseunitid");
		BigDecimal baseQty = convert(subEntry.getBigDecimal("sub_qty"), materialId,
				DynamicObjectUtils.getPkValue(subEntry, "sub_unitid"), baseUnitId);
		// This writes straight to the object with set, not through setRowValue or setIfChanged, so
		// no form change event fires even in the form subclass, and equal values are written
		// again.
		subEntry.set("sub_baseqty", baseQty);
		subEntry.set("sub_assistqty", convert(baseQty, materialId, baseUnitId,
				DynamicObjectUtils.getPkValue(subEntry, "sub_assistunitid")));
	}

	// A missing unit gives zero; the same unit keeps the quantity.
	private static BigDecimal convert(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
		// A unit id of 0 means the unit is not set; for example, a row with no assist unit gets an
		// assist quantity of 0, not the unconverted quantity.
		if (srcUnitId == 0 || destUnitId == 0) {
			return BigDecimal.ZERO;
		}
		return srcUnitId == destUnitId ? qty : UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId,
				destUnitId);
	}

	/**
	 * Row amounts. The changed price is the source, for other keys istax picks taxprice or price; the other
	 * price follows it.
	 * actualtaxprice = taxprice - pricediscount (istax) or (price - pricediscount) * (1 + rate);
	 * taxamount = qty * actualtaxprice - promotiondiscount - recdiscount; tax = taxamount * rate /
	 * (1 + rate); amount = taxamount - tax; beforetaxamount (before tax and discounts) = qty * price;
	 * discountamount = qty * taxprice - taxamount; local amounts = amounts * exchangerate.
	 */
	protected void calAmounts(String key, int row) {
		// When busy is true, a change event raised by this method's own writes would land here
		// again; returning stops that nested recalculation.
		if (busy || row < 0 || row >= getRows().size()) {
			return;
		}
		DynamicObject bill = getBill();
		DynamicObject entry = getRows().get(row);
		int precision = getAmtPrecision();
		// Unit prices fall back to 10 decimals and amounts to 2 when the settlement currency is
		// empty.
		int pricePrecision = getPrecision("settlecurrencyid", "priceprecision", 10);
		// taxrate is stored as a percentage, so 13 becomes 0.13 and onePlusRate becomes 1.13.
		BigDecimal rate = entry.getBigDecimal("taxrate").divide(BigDecimalConstants.ONEHUNDRED);
		BigDecimal onePlusRate = BigDecimal.ONE.add(rate);
		BigDecimal qty = entry.getBigDecimal("approveqty");
		BigDecimal priceDiscount = entry.getBigDecimal("pricediscount");
		boolean isTax = bill.getBoolean("istax");
		// && binds tighter than ||, so the rule is: taxprice always gives true, price always gives
		// false, and any other key follows the bill's istax.
		boolean fromTaxPrice = "taxprice".equals(key) || !"price".equals(key) && isTax;
		BigDecimal taxPrice = entry.getBigDecimal("taxprice");
		BigDecimal price = entry.getBigDecimal("price");
		if (fromTaxPrice) {
			// Example: taxprice 113 with rate 13 gives price 100 at the price precision.
			price = taxPrice.divide(onePlusRate, pricePrecision, RoundingMode.HALF_UP);
		} else {
			// Example: price 100 with rate 13 gives taxprice 113.
			taxPrice = round(price.multiply(onePlusRate), pricePrecision);
		}
		// Example without tax: price 100 and pricediscount 5 give (95 * 1.13) = 107.35. With tax
		// the difference is used unrounded.
		BigDecimal actualTaxPrice = isTax ? taxPrice.subtract(priceDiscount)
				: round(price.subtract(priceDiscount).multiply(onePlusRate), pricePrecision);
		// Example: qty 2, actualtaxprice 113, promotiondiscount 6 and recdiscount 0 give 220.00.
		// The tax on the next line is 220 * 0.13 / 1.13 = 25.3097, rounded to 25.31, and the
		// amount is 194.69.
		BigDecimal taxAmount = round(qty.multiply(actualTaxPrice).subtract(entry.getBigDecimal("promotiondiscount"))
				.subtract(entry.getBigDecimal("recdiscount")), precision);
		BigDecimal tax = taxAmount.multiply(rate).divide(onePlusRate, precision, RoundingMode.HALF_UP);
		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
		// Local amounts use the base currency's amount precision, or the settlement amount
		// precision when no base currency is set.
		int localPrecision = getPrecision("basecurrencyid", "amtprecision", precision);
		BigDecimal localTaxAmount = round(taxAmount.multiply(exchangeRate), localPrecision);
		// localamount is the difference of the two rounded local values, not amount *
		// exchangerate, so localtax + localamount always equals localtaxamount.
		BigDecimal localTax = round(tax.multiply(exchangeRate), localPrecision);

		// Insertion order is the order in which the fields are written, and so the order of any
		// change events they raise.
		Map<String, BigDecimal> values = new LinkedHashMap<>();
		values.put("actualtaxprice", actualTaxPrice);
		// Only the derived price is written; the price the calculation started from stays as
		// entered.
		values.put(fromTaxPrice ? "price" : "taxprice", fromTaxPrice ? price : taxPrice);
		values.put("beforetaxamount", round(qty.multiply(price), precision));
		// Example: qty 2 at taxprice 113 is 226.00; minus a taxamount of 220.00 this gives a
		// discount of 6.00.
		values.put("discountamount", round(qty.multiply(taxPrice), precision).subtract(taxAmount));
		values.put("taxamount", taxAmount);
		values.put("tax", tax);
		values.put("amount", taxAmount.subtract(tax));
		values.put("localtaxamount", localTaxAmount);
		values.put("localtax", localTax);
		values.put("localamount", localTaxAmount.subtract(localTax));
		// busy covers only the writes, and the finally block clears it even if a setter throws, so
		// a failed write does not block later recalculations.
		busy = true;
		try {
			values.forEach((field, value) -> setIfChanged(entry, field, value, row));
		} finally {
			busy = false;
		}
	}

	// Writes only changed values, so the form raises no change event for an unchanged field.
	private void setIfChanged(DynamicObject obj, String key, BigDecimal value, int row) {
		// compareTo ignores scale, so 100 and 100.00 count as unchanged and nothing is written.
		if (obj.getBigDecimal(key).compareTo(value) != 0) {
			if (row < 0) {
				setHeaderValue(key, value);
			} else {
				setRowValue(key, value, row);
			}
		}
	}

	/**
	 * 表头合计：应收合计 = 非组合商品行（价税合计 + 回款折让）之和；未回款 = 应收合计 - 已回款
	 */
	public void calTotalFields() {
		// The recdiscount is added back because calAmounts already took it out of taxamount. For
		// example, a taxamount of 210 with a recdiscount of 10 adds 220.
		BigDecimal receivable = BigDecimal.ZERO;
		for (DynamicObject entry : getRows()) {
			if (!isCombEntry(entry)) {
				receivable = receivable.add(entry.getBigDecimal("taxamount")).add(entry.getBigDecimal("recdiscount"));
			}
		}
		DynamicObject bill = getBill();
		setIfChanged(bill, "sumreceivableamount", receivable, -1);
		// There is no lower limit: if sumrecamount exceeds the receivable, the unreceived amount
		// becomes negative.
		setIfChanged(bill, "sumunrecamount", receivable.subtract(bill.getBigDecimal("sumrecamount")), -1);
	}

	// The parent row of a combined item repeats the amounts of its child rows.
	private static boolean isCombEntry(DynamicObject entry) {
		return Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) == DynamicObjectUtils
				.getPkValue(entry.getDynamicObject("itemid"), "itemtypeid");
	}

	/**
	 * Amount precision comes from the settlement currency, with 2 as the default; it is protected
	 * so subclasses round with the same precision.
	 */
	protected int getAmtPrecision() {
		return getPrecision("settlecurrencyid", "amtprecision", 2);
	}

	private int getPrecision(String currencyKey, String precisionKey, int defaultPrecision) {
		DynamicObject currency = getBill().getDynamicObject(currencyKey);
		// A present currency's precision field is used as stored, without the default.
		return currency == null ? defaultPrecision : currency.getInt(precisionKey);
	}

	/**
	 * HALF_UP rounds a trailing 5 away from zero, so 25.305 at precision 2 becomes 25.31.
	 */
	protected static BigDecimal round(BigDecimal value, int precision) {
		return value.setScale(precision, RoundingMode.HALF_UP);
	}
}
