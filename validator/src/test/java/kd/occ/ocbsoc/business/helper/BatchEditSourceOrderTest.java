package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Batch edit of source orders, saved through the validator, with the rebate pool records. */
class BatchEditSourceOrderTest {

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void editsTwoRowsAndUpdatesThePool() {
		assertEquals("", SaleOrderHelper.batchEditSourceOrder(
				Map.of("2601_2621", BigDecimal.valueOf(8), "2601_2622", BigDecimal.ONE), true));
		DynamicObject order = order(2601);
		assertEquals("[8, 1]", values(order, "itementry", "approveqty"));
		// rebate row: its line's 10; payment row: the 80 left to pay
		assertEquals("[10, 80]", values(order, "recentryentity", "usedamount"));
		// 20 -> 10 and 100 -> 80 released
		assertEquals("10/130", use());
	}

	@Test
	void refusalsAndSkippedEntries() {
		// the validator refuses a rebate above 30%: nothing saved, the pool untouched
		assertEquals("使用激励的本次抵扣金额之和不能大于应收金额的百分之30。",
				SaleOrderHelper.batchEditSourceOrder(Map.of("2601_2622", BigDecimal.TEN), true));
		assertEquals("[10, 2]", values(order(2601), "itementry", "approveqty"));
		// an entry not on the order is skipped
		assertEquals("", SaleOrderHelper.batchEditSourceOrder(Map.of("2601_9999", BigDecimal.ONE), true));
		assertEquals("[10, 2]", values(order(2601), "itementry", "approveqty"));
		assertEquals("20/150", use());
		// a combined parent takes its children along
		SaleOrderHelper.batchEditSourceOrder(Map.of("1002_12001", BigDecimal.valueOf(3)), true);
		assertEquals("[3, 6, 3, 20, 1]", values(order(1002), "itementry", "approveqty"));
	}

	private static String values(DynamicObject order, String entry, String field) {
		List<String> list = order.getDynamicObjectCollection(entry).stream()
				.map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString()).toList();
		return list.toString();
	}

	// used amounts of the rebate and the prepayment account
	private static String use() {
		return Store.find("occba_rebateaccount", 2601L).getBigDecimal("useamount").stripTrailingZeros().toPlainString()
				+ "/" + Store.find("occba_rebateaccount", 2602L).getBigDecimal("useamount").stripTrailingZeros()
						.toPlainString();
	}

	private static DynamicObject order(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
	}
}
