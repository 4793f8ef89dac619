/*
 * Tests the saved pay status and the received and unreceived totals of orders checked against
 * their rebate accounts. It also tests how receipt rows are filled from money-use rules. The
 * results are read back as usedamount lists and "received/unreceived" text, both printed without
 * stripping trailing zeros, so scale is part of every expected value.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

/** Received and unreceived totals, the pay status saved, receipt rows from a money-use rule. */
class ReceiptTotalsTest {

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void savesPayStatusOfTwoOrders() {
		List<DynamicObject> orders = List.of(order(2603), order(2604));
		// The verification result for both orders is passed straight into the save.
		SaleOrderHelper.saveSaleOrderPaystatus(orders, RebateServiceHelper.verifySaleOrderRebateAccountAmount(orders));
		DynamicObject saved = order(2603);
		// paystatus and updatemoneytime are both expected to read "1" after the order is reloaded.
		assertEquals("1/1", saved.getString("paystatus") + "/" + saved.getString("updatemoneytime"));
		assertEquals("[10, 170]", used(saved));
		// 10 + 170 = 180 received leaves 0 unreceived.
		assertEquals("180/0", totals(saved));
		// an order without receipt rows gets a payment row
		saved = order(2604);
		assertEquals("[20]", used(saved));
		// The added payment row is expected to carry this account type id.
		assertEquals(1176015964144286720L, saved.getDynamicObjectCollection("recentryentity").get(0)
				.getLong("accounttypeid"));
		assertEquals("20/0", totals(saved));
	}

	@Test
	void receiptRowsFollowTheMoneyRule() {
		// One map key with two second ids is expected to give two rules, at rates 50 and 30.
		Map<String, OcdbdMoneyRuleResult> rules = MoneyUseRuleHelper
				.batchQueryUesTypeAndOrderAmountRate(Map.of(1001L, List.of(1001L, 2601L)));
		assertEquals(50, SaleOrderHelper.getOcdbdMoneyRuleResult(rules, 1001, 1001).getAmountRate().intValue());
		OcdbdMoneyRuleResult rule = SaleOrderHelper.getOcdbdMoneyRuleResult(rules, 1001, 2601);
		assertEquals(30, rule.getAmountRate().intValue());
		// the payment row is cleared, the rebate row takes its lines' amount
		DynamicObject order = order(2601);
		// For order 2601 the first receipt row is expected to be cleared and the second to take
		// 20, leaving 100 unreceived.
		SaleOrderHelper.setRecEntry(order, rule);
		assertEquals("[20, 0]", used(order));
		assertEquals("20/100", totals(order));
		// an incentive over 30% of 180 is cut to 54
		order = order(2603);
		DynamicObjectCollection rows = order.getDynamicObjectCollection("recentryentity");
		// A used amount of 100 exceeds 30% of 180, which is 54.0, so it is expected to be cut to
		// 54.0.
		rows.get(0).set("usedamount", BigDecimal.valueOf(100));
		SaleOrderHelper.setRecEntry(order, rule);
		assertEquals("[54.0, 0]", used(order));
		assertTrue(rows.get(0).getBoolean("isenough"));
		// The unreceived amount is recomputed as 180 - 54.0 = 126.0, keeping one decimal place.
		SaleOrderHelper.calcualteSumUnRecAmount(order);
		assertEquals("54.0/126.0", totals(order));
	}

	private static String used(DynamicObject order) {
		// No stripTrailingZeros here, so 54.0 and 54 would not match.
		return order.getDynamicObjectCollection("recentryentity").stream()
				.map(r -> r.getBigDecimal("usedamount").toPlainString()).toList().toString();
	}

	private static String totals(DynamicObject order) {
		return order.getBigDecimal("sumrecamount").toPlainString() + "/"
				+ order.getBigDecimal("sumunrecamount").toPlainString();
	}

	private static DynamicObject order(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
	}
}
