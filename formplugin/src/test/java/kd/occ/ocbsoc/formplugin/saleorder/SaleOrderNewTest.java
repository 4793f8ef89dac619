/*
 * Drives the sale order edit plugin through a form runner and checks a freshly opened bill: the
 * header defaults and receipt rows that come from the sale org, and how changes to the settle
 * currency or settle org rework the exchange rate. Each test points the store at the example data,
 * then opens a new bill whose sale org, bill type and order date are given as initial values. The
 * assertions read the header data entity they fetched first, so they rely on later field sets
 * showing up in that same object.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;
import kd.occ.ocbase.common.util.DateUtil;

/** A new sale order takes its defaults; sale org and settle org. */
class SaleOrderNewTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own runner.
	 */
	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		// The path is resolved against the working directory the tests run in.
		Store.open("../example/data");
	}

	/**
	 * Returns the header entity of a new order; the map holds initial field values as strings.
	 */
	private DynamicObject openNew(String saleOrg) {
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(),
				Map.of("saleorgid", saleOrg, "billtypeid", "100000", "orderdate", "2026-12-17"));
		return form.getModel().getDataEntity();
	}

	@Test
	void newOrderTakesDefaults() {
		DynamicObject bill = openNew("1011");
		assertEquals("A", bill.getString("billstatus"));
		assertEquals(1001L, bill.getLong("settleorgid"));
		assertEquals(1001L, bill.getLong("exchangeratetable"));
		assertEquals(1001L, bill.getLong("basecurrencyid"));
		assertEquals(100000L, bill.getLong("billtypedata"));
		// Both dates default to today, so they are compared with getNowDate at run time rather
		// than with a fixed value.
		assertEquals(DateUtil.getNowDate(), bill.get("requestdate"));
		assertEquals(DateUtil.getNowDate(), bill.get("exratedate"));
		// Receipt rows come in this order, one for each account type; the third row carries 0 as
		// its account type id.
		List<DynamicObject> rec = form.getModel().getEntryEntity("recentryentity");
		assertEquals(List.of(1001L, 1176015964144286720L, 0L, 1003L),
				rec.stream().map(r -> r.getLong("accounttypeid")).toList());
	}

	@Test
	void settleOrgBringsItsBooksAndNeedsSaleOrg() {
		DynamicObject bill = openNew("1011");
		// Settle currency 1002 differs from base currency 1001, so the rate 7.1 is looked up and
		// the field stays editable.
		form.set("settlecurrencyid", "1002", -1);
		assertEquals(0, new BigDecimal("7.1").compareTo(bill.getBigDecimal("exchangerate")));
		assertTrue(form.getView().isEnabled("exchangerate", -1));
		// Settle org 1002 brings its own base currency; settle and base currency now match, so the
		// rate drops to 1 and is locked.
		form.set("settleorgid", "1002", -1);
		assertEquals(1002L, bill.getLong("basecurrencyid"));
		assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("exchangerate")));
		assertFalse(form.getView().isEnabled("exchangerate", -1));
		form.set("saleorgid", "", -1);
		// Drains the pending messages so the next take holds only what the f7 call produced.
		form.take();
		// With no sale org the settle org lookup is refused: it returns null and shows a tip.
		assertNull(form.f7("settleorgid", -1));
		assertEquals(List.of("tip: 请先选择销售组织。", "f7 settleorgid: refused"), form.take());
		// Setting sale org 1012 fills settle org 1002 again.
		form.set("saleorgid", "1012", -1);
		assertEquals(1002L, bill.getLong("settleorgid"));
	}
}
