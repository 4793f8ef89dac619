// Stand-in for the base module: matches an order's lines to promotion policies (ocdbd_promotionpolicy, ocdbd_promotiongroup).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class PromotionServiceHelper {

	// The promotion rows (of the promotion_entry type) of the stored order; none for an unknown order.
	public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long orderId, DynamicObjectType type) {
		DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_saleorder");
		return order == null ? new ArrayList<>() : matchPolicies(order, type);
	}

	/**
	 * For each line (not a promotion or combination child row) and each group of an enabled policy of the
	 * sale org, order channel and order date whose item is the line's: times = approveqty / minqty (whole,
	 * at least one). A group with a discount rate gives a discount row (planedeductamount = taxamount x rate
	 * / 100); each of its presents gives a present row (presentqty = qty x times), chosen by the user when
	 * the policy's selectpresent is set. Rows carry the policy, the group and the line's seq as resultseq.
	 */
	public static List<DynamicObject> matchPolicies(DynamicObject order, DynamicObjectType type) {
		List<DynamicObject> results = new ArrayList<>();
		List<DynamicObject> policies = policies(order);
		for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
			if (row.getBoolean("ispromotion") || row.getLong("combineparentid") > 0 || row.getLong("itemid") == 0) {
				continue;
			}
			for (DynamicObject policy : policies) {
				for (DynamicObject group : Store.rows("ocdbd_promotiongroup")) {
					if (group.getLong("policy") == policy.getLong("id") && group.getLong("item") == row.getLong("itemid")) {
						addResults(results, type, policy, group, row);
					}
				}
			}
		}
		return results;
	}

	private static List<DynamicObject> policies(DynamicObject order) {
		Date date = DateUtil.dayOf((Date) order.get("orderdate"));
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject p : Store.rows("ocdbd_promotionpolicy")) {
			if ("1".equals(p.getString("enable")) && DynamicObjectUtils.appliesTo(p, "saleorg", order.getLong("saleorgid"))
					&& DynamicObjectUtils.appliesTo(p, "channel", order.getLong("orderchannelid"))
					&& DateUtil.isInRange(date, (Date) p.get("begindate"), (Date) p.get("enddate"))) {
				list.add(p);
			}
		}
		return list;
	}

	private static void addResults(List<DynamicObject> results, DynamicObjectType type, DynamicObject policy,
			DynamicObject group, DynamicObject row) {
		BigDecimal qty = row.getBigDecimal("approveqty");
		BigDecimal minQty = group.getBigDecimal("minqty");
		BigDecimal times = minQty.signum() > 0 ? qty.divideToIntegralValue(minQty) : BigDecimal.ONE;
		if (qty.signum() <= 0 || times.signum() == 0) {
			return;
		}
		BigDecimal rate = group.getBigDecimal("discountrate");
		if (rate.signum() > 0) {
			DynamicObject r = result(results, type, policy, group, row);
			r.set("planedeductamount", row.getBigDecimal("taxamount").multiply(rate)
					.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
		}
		for (DynamicObject present : group.getDynamicObjectCollection("presententry")) {
			DynamicObject r = result(results, type, policy, group, row);
			BigDecimal presentQty = present.getBigDecimal("presentqty").multiply(times);
			r.set("promotionispresent", true);
			r.set("selectpresent", policy.getBoolean("selectpresent"));
			r.set("itemid_p", present.getLong("presentitem"));
			r.set("unitid_p", present.getLong("presentunit"));
			r.set("auxptyid_p", present.getLong("presentauxpty"));
			r.set("presentqty", presentQty);
			r.set("presentprice", present.getBigDecimal("presentprice"));
			r.set("presentsumamount", presentQty.multiply(present.getBigDecimal("presentprice")));
		}
	}

	private static DynamicObject result(List<DynamicObject> results, DynamicObjectType type, DynamicObject policy,
			DynamicObject group, DynamicObject row) {
		DynamicObject r = new DynamicObject(type);
		r.set("id", Store.newId());
		r.set("seq", results.size() + 1);
		r.set("promotionpolicyid", policy.getLong("id"));
		r.set("promotiongroupno", group.getLong("id"));
		r.set("resultseq", row.getInt("seq"));
		r.set("orderentryid", row.getLong("id"));
		results.add(r);
		return r;
	}
}
