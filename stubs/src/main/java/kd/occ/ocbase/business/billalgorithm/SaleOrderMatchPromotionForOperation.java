// Stand-in for the base module: matches promotions on an order outside the form (before submit).
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;

public class SaleOrderMatchPromotionForOperation {

	// Line fields a present row takes from the line that earned it.
	private static final String[] SOURCE_FIELDS = { "entryreceivechannelid", "entryreceiveaddressid", "entrycontactname",
			"entrytelephone", "entrydetailaddress", "entryaddressid", "entryrequestdate", "invoicechannelid",
			"paychannelid", "taxrateid", "taxrate" };
	private static final String[] PLAN_FIELDS = { "sub_stockorgid", "sub_warehouseid", "distributionmodeid",
			"sub_requestdate" };

	private final DynamicObject bill;

	public SaleOrderMatchPromotionForOperation(DynamicObject bill) {
		this.bill = bill;
	}

	/**
	 * Fills promotion_entry with the matched rows (processstatus "0" for presents left to the user, else "1")
	 * and stamps promotionupatetime. When no present is left to the user, also adds a line per present (with a
	 * plan row like its source line's first one) and sets each line's promotiondiscount to its planned
	 * deductions (at most its taxamount, taken from the rows top-down as actualdeductamount; a combination's
	 * children share it), with the amounts and the bill's receivable less that discount. Otherwise the present
	 * dialog's return does that.
	 */
	public void matchPromotion() {
		DynamicObjectCollection promotions = bill.getDynamicObjectCollection("promotion_entry");
		List<DynamicObject> results = PromotionServiceHelper.matchPolicies(bill, promotions.getDynamicObjectType());
		if (results.isEmpty()) {
			return;
		}
		promotions.clear();
		boolean anyManual = false;
		for (DynamicObject r : results) {
			boolean manual = r.getBoolean("promotionispresent") && r.getBoolean("selectpresent");
			r.set("processstatus", manual ? "0" : "1");
			promotions.add(r);
			anyManual |= manual;
		}
		bill.set("promotionupatetime", TimeServiceHelper.now());
		if (anyManual) {
			return;
		}
		for (DynamicObject r : results) {
			if (r.getBoolean("promotionispresent") && r.getBigDecimal("presentqty").signum() > 0) {
				addPresentLine(r);
			}
		}
		for (DynamicObject line : bill.getDynamicObjectCollection("itementry")) {
			if (!line.getBoolean("ispromotion") && line.getLong("combineparentid") == 0) {
				spreadDiscount(line, promotions);
			}
		}
	}

	private void addPresentLine(DynamicObject r) {
		DynamicObjectCollection lines = bill.getDynamicObjectCollection("itementry");
		DynamicObject source = lines.stream().filter(l -> l.getLong("id") == r.getLong("orderentryid")).findFirst()
				.orElse(null);
		DynamicObject line = lines.addNew();
		BigDecimal qty = r.getBigDecimal("presentqty");
		line.set("ispromotion", true);
		line.set("ispresent", r.getBigDecimal("presentprice").signum() == 0);
		line.set("itemid", r.getLong("itemid_p"));
		line.set("materialid", line.getLong("itemid.material"));
		line.set("unit", r.getLong("unitid_p") > 0 ? r.getLong("unitid_p") : line.getLong("itemid.orderunit"));
		line.set("baseunit", line.getLong("itemid.baseunit"));
		line.set("auxptyid", r.getLong("auxptyid_p"));
		BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, line.getLong("materialid"), line.getLong("unit"),
				line.getLong("baseunit"));
		line.set("approveqty", qty);
		line.set("reqqty", qty);
		line.set("approvebaseqty", baseQty);
		line.set("reqbaseqty", baseQty);
		line.set("taxprice", r.getBigDecimal("presentprice"));
		line.set("taxamount", r.getBigDecimal("presentsumamount"));
		if (source != null) {
			for (String field : SOURCE_FIELDS) {
				line.set(field, source.get(field));
			}
			addPlanRow(line, source.getDynamicObjectCollection("subentryentity"), baseQty);
		}
	}

	private static void addPlanRow(DynamicObject line, DynamicObjectCollection sourcePlan, BigDecimal baseQty) {
		if (sourcePlan.isEmpty()) {
			return;
		}
		DynamicObject plan = line.getDynamicObjectCollection("subentryentity").addNew();
		SaleOrderBusinessHelper.setDeliverPlanEntry(plan, line);
		for (String field : PLAN_FIELDS) {
			plan.set(field, sourcePlan.get(0).get(field));
		}
		plan.set("sub_qty", line.getBigDecimal("approveqty"));
		plan.set("sub_baseqty", baseQty);
	}

	private void spreadDiscount(DynamicObject line, DynamicObjectCollection promotions) {
		BigDecimal left = line.getBigDecimal("taxamount");
		BigDecimal discount = BigDecimal.ZERO;
		for (DynamicObject p : promotions) {
			if (p.getLong("orderentryid") == line.getLong("id") && p.getBigDecimal("planedeductamount").signum() > 0) {
				BigDecimal actual = p.getBigDecimal("planedeductamount").min(left.max(BigDecimal.ZERO));
				p.set("actualdeductamount", actual);
				left = left.subtract(actual);
				discount = discount.add(actual);
			}
		}
		if (discount.signum() > 0) {
			List<DynamicObject> children = bill.getDynamicObjectCollection("itementry").stream()
					.filter(c -> c.getLong("combineparentid") == line.getLong("id")).toList();
			setDiscount(line, discount, children.isEmpty());
			shareDiscount(children, discount);
		}
	}

	// A combination's child lines share its discount weighted by taxprice x approveqty, the last taking the rest.
	private void shareDiscount(List<DynamicObject> children, BigDecimal discount) {
		BigDecimal weight = children.stream().map(SaleOrderMatchPromotionForOperation::weight).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		BigDecimal left = discount;
		for (int i = 0; i < children.size(); i++) {
			DynamicObject child = children.get(i);
			BigDecimal share = i == children.size() - 1 ? left : weight.signum() == 0 ? BigDecimal.ZERO
					: discount.multiply(weight(child)).divide(weight, scale(), RoundingMode.HALF_UP);
			setDiscount(child, share, true);
			left = left.subtract(share);
		}
	}

	private static BigDecimal weight(DynamicObject line) {
		return line.getBigDecimal("taxprice").multiply(line.getBigDecimal("approveqty"));
	}

	private int scale() {
		return bill.getInt("settlecurrencyid.amtprecision");
	}

	// The line's promotiondiscount and its amounts (tax at the line's rate, local amounts at the bill's rate);
	// the bill's receivable too unless the line is a combination's parent (its children carry the amounts).
	private void setDiscount(DynamicObject line, BigDecimal discount, boolean inReceivable) {
		BigDecimal less = discount.subtract(line.getBigDecimal("promotiondiscount"));
		int scale = scale();
		BigDecimal rate = line.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100));
		BigDecimal exRate = bill.getBigDecimal("exchangerate");
		BigDecimal taxAmount = line.getBigDecimal("taxamount").subtract(less);
		BigDecimal tax = taxAmount.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
		BigDecimal localTaxAmount = taxAmount.multiply(exRate).setScale(scale, RoundingMode.HALF_UP);
		BigDecimal localTax = tax.multiply(exRate).setScale(scale, RoundingMode.HALF_UP);
		line.set("promotiondiscount", discount);
		line.set("taxamount", taxAmount);
		line.set("tax", tax);
		line.set("amount", taxAmount.subtract(tax));
		line.set("discountamount", line.getBigDecimal("discountamount").add(less));
		line.set("localtaxamount", localTaxAmount);
		line.set("localtax", localTax);
		line.set("localamount", localTaxAmount.subtract(localTax));
		if (inReceivable) {
			bill.set("sumreceivableamount", bill.getBigDecimal("sumreceivableamount").subtract(less));
			bill.set("sumunrecamount", bill.getBigDecimal("sumunrecamount").subtract(less));
		}
	}
}
