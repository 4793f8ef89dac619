/*
 * Exercises the header logic of the sale-order edit plugin on a new order opened with sales org
 * 1011, bill type 100000 and a fixed order date. Tests set fields on the form (row -1 for the
 * header) and read the results back from the header entity, the item rows, the plan rows and the
 * emitted lines. offered() turns an F7 into the list of ids it proposes, and day() turns a date
 * into text. Together they let the checks compare the offered choices and the derived dates as
 * plain lists.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.occ.ocbase.common.util.DateUtil;

/** Order channel, bill type, currency, dates, saler, supplier and invoice. */
class SaleOrderHeaderTest {

	private final FormRunner form = new FormRunner();
	/**
	 * The header entity of the order opened before each test. Later edits show up in it without
	 * reading it again, so each test keeps this one reference.
	 */
	private DynamicObject bill;

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(),
				Map.of("saleorgid", "1011", "billtypeid", "100000", "orderdate", "2026-12-17"));
		bill = form.getModel().getDataEntity();
	}

	private DynamicObject row(int i) {
		return form.getModel().getEntryRowEntity("itementry", i);
	}

	/**
	 * Formats a date as year-month-day text so that dates can be compared as strings.
	 */
	private static String day(Object date) {
		return DateUtil.getDateFormat((Date) date);
	}

	// The ids the F7 offers, or null when it is refused.
	private List<Long> offered(String field, int row) {
		// Clears earlier output so that the first line after the F7 is its own list. The regex
		// removes everything up to the last '[' and the closing ']', so "... -> [1001, 1006]"
		// becomes the ids 1001 and 1006.
		form.take();
		return form.f7(field, row) == null ? null
				: List.of(form.take().get(0).replaceAll(".*\\[|\\]", "").split(", ")).stream().map(Long::valueOf).toList();
	}

	@Test
	void orderChannelFillsHeaderAndRows() {
		// Without a channel the order channel F7 offers 1001 and 1006. Choosing 1001 fills the
		// supplier, currency, customer, saler, department and region, and sets a request date two
		// days after the order date.
		assertEquals(List.of(1001L, 1006L), offered("orderchannelid", -1));
		form.set("orderchannelid", "1001", -1);
		assertEquals(List.of(1001L, 1001L, 1001L, 1002L, 1031L, 1021L), List.of(bill.getLong("supplierid"),
				bill.getLong("settlecurrencyid"), bill.getLong("customerid"), bill.getLong("salerid"),
				bill.getLong("departmentid"), bill.getLong("regionid")));
		assertEquals(List.of("A", "B", "B", "2026-12-19"), List.of(bill.getString("supplyrelation"),
				bill.getString("paytype"), bill.getString("deliveryway"), day(bill.get("requestdate"))));
		assertEquals(List.of(1002L, 1003L, 1001L), List.of(bill.getLong("balancechannelid"),
				bill.getLong("pricechannelid"), bill.getLong("vehicleid")));
		assertEquals(List.of(1001L, 1002L, 1004L, 1001L), List.of(row(0).getLong("entryreceivechannelid"),
				row(0).getLong("invoicechannelid"), row(0).getLong("paychannelid"),
				row(0).getLong("entryreceiveaddressid")));
		// Picking two items from row 0 fills one row each, so the order has two rows before the
		// channel changes.
		form.select("itemid", List.of(1001L, 1003L), 0);
		form.set("approveqty", "12", 0);
		// Changing the channel after items and quantities were entered resets the item rows to one
		// empty row, drops every plan row and takes the new channel's customer.
		form.set("orderchannelid", "1006", -1);
		assertEquals(1, form.getModel().getEntryRowCount("itementry"));
		assertEquals(0, form.getModel().getEntryRowCount("plane_entry"));
		assertEquals(0L, row(0).getLong("itemid"));
		assertEquals(1003L, bill.getLong("customerid"));
	}

	@Test
	void channelOfSupplyRelationB() {
		// Channel 1006 has supply relation B. It brings its supplier, sales channel 1005 and a
		// request date only one day after the order date. The bill type is then locked and the
		// sales channel becomes required.
		form.set("orderchannelid", "1006", -1);
		assertEquals(List.of(1002L, 1005L, 100000L), List.of(bill.getLong("supplierid"),
				bill.getLong("salechannelid"), bill.getLong("billtypedata")));
		assertEquals(List.of("B", "A", "2026-12-18"), List.of(bill.getString("supplyrelation"),
				bill.getString("paytype"), day(bill.get("requestdate"))));
		assertEquals(1275450144497713152L, row(0).getLong("orderlinetypeid"));
		assertFalse(form.getView().isEnabled("billtypeid", -1));
		assertTrue(form.getView().isMustInput("salechannelid"));
	}

	@Test
	void billTypeSetsBusinessTypeAndSupplyRelation() {
		form.set("orderchannelid", "1001", -1);
		// Channel 1001 offers bill types 100000 and 100002. Setting billtypeid 100004 switches to
		// supply relation B and business type 1002, hides the line type and narrows billtypedata
		// to 100004.
		assertEquals(List.of(100000L, 100002L), offered("billtypedata", -1));
		form.set("billtypeid", "100004", -1);
		FormView view = form.getView();
		assertEquals(List.of("B", 1002L), List.of(bill.getString("supplyrelation"), bill.getLong("businesstypeid")));
		assertEquals(1275450144497713152L, row(0).getLong("orderlinetypeid"));
		assertFalse(view.isVisible("orderlinetypeid"));
		assertTrue(view.isMustInput("salechannelid"));
		assertEquals(List.of(100004L), offered("billtypedata", -1));
		form.set("billtypedata", "100002", -1);
		assertEquals(1001L, bill.getLong("businesstypeid"));
		// Returning to supply relation A shows the line type and the plan panel again and moves
		// the required mark from the sales channel to the customer.
		form.set("supplyrelation", "A", -1);
		assertTrue(view.isVisible("orderlinetypeid") && view.isVisible("plane_entrypanel"));
		assertTrue(view.isMustInput("customerid") && !view.isMustInput("salechannelid"));
		// A new valet order opened without a sales org or channel offers only bill type 100000.
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(), Map.of("isvaletorder", "1"));
		assertEquals(List.of(100000L), offered("billtypeid", -1));
	}

	@Test
	void currencyRateFromTheTableOrAMessage() {
		form.set("orderchannelid", "1001", -1);
		// Settlement currency 1002 takes the rate 7.1 from the rate table. A rate date with no
		// table entry clears the rate and shows a message about the missing rate.
		form.set("settlecurrencyid", "1002", -1);
		assertEquals("7.1", bill.getBigDecimal("exchangerate").stripTrailingZeros().toPlainString());
		form.take();
		form.set("exratedate", "2019-01-01", -1);
		assertNull(bill.get("exchangerate"));
		assertEquals(List.of("message: 系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。"), form.take());
		// Switching back to currency 1001, the one the channel filled in, gives a rate of 1 and
		// locks the rate field.
		form.set("settlecurrencyid", "1001", -1);
		assertEquals("1", bill.getBigDecimal("exchangerate").toPlainString());
		assertFalse(form.getView().isEnabled("exchangerate", -1));
	}

	@Test
	void datesFollowTheLeadTime() {
		form.set("orderchannelid", "1001", -1);
		form.select("itemid", List.of(1001L, 1003L), 0);
		form.set("approveqty", "12", 0);
		// With a lead time of two days, moving the order date moves the request date with it. A
		// later header request date is then copied to each item row and to the first plan row.
		form.set("orderdate", "2026-12-20", -1);
		assertEquals("2026-12-22", day(bill.get("requestdate")));
		form.set("requestdate", "2026-12-30", -1);
		assertEquals("2026-12-30", day(row(1).get("entryrequestdate")));
		assertEquals("2026-12-30", day(form.getModel().getEntryRowEntity("plane_entry", 0).get("sub_requestdate1")));
		form.take();
		// Dates earlier than two days after the order date are refused, for the header and for row
		// 2. Each emits a tip and is put back to that earliest date.
		form.set("requestdate", "2026-12-18", -1);
		form.set("entryrequestdate", "2026-12-19", 1);
		assertEquals(List.of("tip: 期望到货日期不能早于2026-12-22。", "tip: 分录序号为“2”中的期望到货日期不能早于2026-12-22。"),
				form.take());
		assertEquals("2026-12-22", day(bill.get("requestdate")));
		assertEquals("2026-12-22", day(row(1).get("entryrequestdate")));
		// A row's date is copied to its plan row. Selecting row 0 sends the sub_requestdate edit
		// to that row's own plans, and a date that is too early there is refused and reset in the
		// same way.
		form.set("entryrequestdate", "2026-12-25", 0);
		assertEquals("2026-12-25", day(form.getModel().getEntryRowEntity("plane_entry", 0).get("sub_requestdate1")));
		form.take();
		form.row("itementry", 0);
		form.set("sub_requestdate", "2026-12-18", 0);
		assertEquals(List.of("tip: 分录序号为“1”中的期望到货日期不能早于2026-12-22。"), form.take());
		assertEquals("2026-12-22", day(form.getModel().getEntryRowEntity("plane_entry", 0).get("sub_requestdate1")));
	}

	@Test
	void salerDepartmentRegionAndTheirLists() {
		// The saler F7 is refused until an order channel is set. Choosing saler 1003 then brings
		// its department and region, and their F7s offer only those.
		assertNull(offered("salerid", -1));
		form.set("orderchannelid", "1001", -1);
		assertEquals(List.of(1002L), offered("salerid", -1));
		form.set("salerid", "1003", -1);
		assertEquals(List.of(1032L, 1021L), List.of(bill.getLong("departmentid"), bill.getLong("regionid")));
		assertEquals(List.of(1032L), offered("departmentid", -1));
		assertEquals(List.of(1021L), offered("regionid", -1));
		// Clearing the saler also empties the department and region. Their F7s are then refused
		// with tips to pick the saler first and then the department.
		form.set("salerid", "", -1);
		assertEquals(List.of(0L, 0L), List.of(bill.getLong("departmentid"), bill.getLong("regionid")));
		form.take();
		assertNull(form.f7("departmentid", -1));
		assertNull(form.f7("regionid", -1));
		assertEquals(List.of("tip: 请先选择业务员。", "f7 departmentid: refused", "tip: 请先选择销售部门。", "f7 regionid: refused"),
				form.take());
	}

	@Test
	void supplierVehicleInvoiceAndBalanceChannel() {
		form.set("orderchannelid", "1001", -1);
		// After supplier 1004 the request date is still two days after the order date. Clearing
		// the vehicle switches the delivery way from B to A.
		form.set("supplierid", "1004", -1);
		assertEquals("2026-12-22", day(bill.get("requestdate")));
		form.set("vehicleid", "", -1);
		assertEquals("A", bill.getString("deliveryway"));
		FormView view = form.getView();
		// Invoice type 1 makes the invoice taker and phone required and the address editable; type
		// 2 drops the phone requirement and locks the address.
		form.set("invoicetype", "1", -1);
		assertTrue(view.isMustInput("invoeicetakerid") && view.isMustInput("invoicephone")
				&& view.isEnabled("invoiceaddress", -1));
		form.set("invoicetype", "2", -1);
		assertFalse(view.isMustInput("invoicephone") || view.isEnabled("invoiceaddress", -1));
		// A balance channel is copied to each row's invoice channel. When it is cleared, the rows
		// fall back to the order channel 1001.
		form.set("balancechannelid", "1005", -1);
		assertEquals(1005L, row(0).getLong("invoicechannelid"));
		form.set("balancechannelid", "", -1);
		assertEquals(1001L, row(0).getLong("invoicechannelid"));
	}
}
