/*
 * Tests the sale order validator by running save, submit and audit through the platform operation
 * service against records in the example data store. Each test loads stored bills, changes fields
 * on them or on parameter records, runs an operation and then checks two things: the joined
 * level:message text of its errors and the bill status and pay status left in the store. Parameter
 * changes are written back to the store, so every later operation in the same test sees them.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The validator on save, submit and audit through the operation; its rules and messages. */
class SaleOrderOpValidatorTest {

	private static final String ORDER = "ocbsoc_saleorder";
	private static final String PARAM = "ocdbd_customerparam";
	/**
	 * Expected text, as messages() formats it, when the current time lies outside the operation's
	 * order time window.
	 */
	private static final String TIME = "Error:当前时间超出下单时间范围，不允许下单，请联系管理员";

	@BeforeEach
	void open() {
		// Reopened before every test; the tests depend on records in this data set, such as bills
		// 1001 and 1003 and parameter record 1001.
		Store.open("../example/data");
	}

	@Test
	void saveSetsAndSavesPayStatus() {
		assertTrue(op("save", bill(1001)).isSuccess());
		assertEquals("A1", status(1001));
		// The payment row's used amount of 340 is written along with pay status 1.
		assertEquals(340, paid(1001));
	}

	@Test
	void submitPassesValidOrder() {
		assertTrue(op("submit", bill(1001)).isSuccess());
		assertEquals("B1", status(1001));
	}

	@Test
	void auditChecksBalanceWhenControlledAtAudit() {
		DynamicObject b = bill(1003);
		// Bill status B is set on the passed object before audit; the stored bill keeps its own
		// status until the audit succeeds.
		b.set("billstatus", "B");
		assertTrue(op("audit", b).isSuccess());
		assertEquals("C1", status(1003));
		assertEquals(30, paid(1003));
	}

	@Test
	void itemRowRules() {
		DynamicObject b = bill(1001);
		b.getDynamicObjectCollection("itementry").clear();
		assertEquals("Error:至少要有一条商品明细分录。", messages(op("save", b)));
		b = bill(1001);
		row(b, 0).set("materialid", null);
		row(b, 0).set("approvebaseqty", 0);
		row(b, 1).set("approveqty", 0);
		assertEquals("Error:第1行商品明细中的物料不能为空。第1行商品明细中的批准基本数量不能为0。第2行商品明细中的批准数量不能为0。",
				messages(op("save", b)));
		b = bill(1001);
		row(b, 0).set("approveqty", 9);
		assertEquals("Error:第1行商品明细中的批准数量必须等于交付计划行中的计划数量。", messages(op("submit", b)));
		// The rejected submit leaves the stored bill unchanged at A0.
		assertEquals("A0", status(1001));
		// Once isorderqtyzero is set, a zero approved quantity on row 2 no longer blocks save.
		param("ocdbd_sysparam", 1001, "isorderqtyzero", true);
		b = bill(1001);
		row(b, 1).set("approveqty", 0);
		assertTrue(op("save", b).isSuccess());
	}

	@Test
	void moneyUseRule() {
		// The receivable is 340, so half is 170: a used amount of 200 breaks the 50 percent rule,
		// and exactly 170 passes.
		assertEquals("Error:使用激励的本次抵扣金额之和不能大于应收金额的百分之50。", save(0, 200, 340));
		assertEquals("Error:订货渠道对应的资金使用规则中设置的订单金额不满足，不允许使用激励。", save(0, 10, 50));
		assertEquals("Error:本次抵扣金额不能大于应收金额。", save(2, 400, 340));
		assertEquals("", save(0, 170, 340));
		param("ocdbd_moneyuserule", 1001, "userebate", "0");
		assertEquals("Error:订货渠道对应的资金使用规则中设置不允许使用激励。", save(0, 10, 340));
		// With isuserebateamount off, 200 of 340 passes even though userebate is still 0.
		param("ocdbd_sysparam", 1001, "isuserebateamount", false);
		assertEquals("", save(0, 200, 340));
	}

	@Test
	void stockShortageFollowsControlTypes() {
		// Each case gives inventorymatch, allotcontroltype, the expected messages and the expected
		// stored bill status.
		String[][] cases = {{"ERROR", "NO_CONTROL", "FatalError:第1行商品即时库存不足，不允许交易。", "A"},
				{"WARNNING", "WARNNING", "Warning:第1,2行商品可销量不足，是否继续提交?|Warning:第1行商品即时库存不足，是否继续提交?", "B"},
				{"NO_CONTROL", "NO_CONTROL", "", "B"}};
		for (String[] c : cases) {
			param(PARAM, 1001, "inventorymatch", c[0]);
			param(PARAM, 1001, "allotcontroltype", c[1]);
			DynamicObject b = bill(1001);
			b.set("billstatus", "A");
			// A base quantity of 200 on row 1 is enough to make stock short for that row.
			row(b, 0).set("approvebaseqty", 200);
			assertEquals(c[2], messages(op("submit", b)));
			// An ERROR match stops the submit and leaves status A, while warnings or no control
			// still store B.
			assertEquals(c[3], Store.find(ORDER, 1001L).getString("billstatus"));
		}
	}

	@Test
	void shortBalanceStopsOrWarnsAndSavesPayStatus() {
		param("occba_rebateaccount", 1004, "balance", 100);
		param(PARAM, 1001, "allotcontroltype", "NO_CONTROL");
		param("ocdbd_moneyusesetting", 1001, "controltype", "CANCEL");
		DynamicObject b = bill(1001);
		// Pay status 1 on the passed bill is not stored after the fatal error, as the A0 check
		// shows.
		b.set("paystatus", "1");
		assertEquals("FatalError:预付款余额不足，不允许交易", messages(op("submit", b)));
		assertEquals("A0", status(1001));
		param("ocdbd_moneyusesetting", 1001, "controltype", "WARNNING");
		assertEquals("Warning:预付款余额不足，是否允许交易？", messages(op("submit", bill(1001))));
		assertEquals("B0", status(1001));
		param("occba_rebateaccount", 1005, "balance", 10);
		b = bill(1003);
		b.set("billstatus", "B");
		assertEquals("FatalError:预付款余额不足，不允许交易", messages(op("audit", b)));
		assertEquals("B0", status(1003));
	}

	// In one batch each short bill follows its own bill type's control: one is stopped, the other warned.
	@Test
	void shortBillsInOneBatchFollowTheirOwnControlType() {
		param("occba_rebateaccount", 1004, "balance", 100);
		param("occba_rebateaccount", 1005, "balance", 10);
		param(PARAM, 1001, "allotcontroltype", "NO_CONTROL");
		param("ocdbd_moneyusesetting", 1002, "controltime", "1");
		// The expected messages follow the order of the bills passed, with bill 1001 first.
		assertEquals("Warning:预付款余额不足，是否允许交易？|FatalError:预付款余额不足，不允许交易",
				messages(op("submit", bill(1001), bill(1003))));
	}

	@Test
	void orderTimeWindowFollowsOperation() {
		// Offsets are in seconds: the save, submit and audit window ran from an hour ago to half
		// an hour ago, and the save-only window spans now, so only save passes.
		windows("save,submit,audit", -3600, -1800, "save", -1800, 1800);
		assertEquals("", messages(op("save", bill(1001))));
		assertEquals(TIME, messages(op("submit", bill(1001))));
		DynamicObject b = bill(1001);
		b.set("billstatus", "B");
		assertEquals(TIME, messages(op("audit", b)));
		// Turning off isbyocbsoc lifts the window check for submit.
		param(PARAM, 1001, "isbyocbsoc", false);
		assertTrue(op("submit", bill(1001)).isSuccess());
	}

	// At audit a bill whose money control is at submit and that is not yet paid is checked.
	@Test
	void auditChecksUnpaidBillControlledAtSubmit() {
		DynamicObject b = bill(1001);
		b.set("billstatus", "B");
		assertTrue(op("audit", b).isSuccess());
		assertEquals("C1", status(1001));
	}

	// A never-saved bill outside its save window gets the error; later bills are still checked.
	@Test
	void unsavedBillOutsideSaveWindowIsRefusedAndLaterBillsChecked() {
		windows("save,submit", -3600, -1800);
		// One error per bill shows that the check goes on after the unsaved bill fails, and bill
		// 1001 stays A0 in the store.
		assertEquals(TIME + "|" + TIME, messages(op("submit", newBill(), bill(1001))));
		assertEquals("A0", status(1001));
	}

	// The submit windows are looked for among all the org's windows.
	@Test
	void unsavedBillIsCheckedAgainstSubmitWindows() {
		windows("save", -1800, 1800, "submit", -3600, -1800);
		assertEquals(TIME, messages(op("submit", newBill())));
	}

	// A window crossing midnight passes on both halves and refuses between its ends.
	@Test
	void windowCrossingMidnightPassesOnBothHalves() {
		// Begin is 10 minutes ahead and end is 5 minutes ahead, so the window wraps past midnight
		// and covers now.
		windows("save", 600, 300);
		assertEquals("", messages(op("save", bill(1001))));
		windows("save", -300, -600);
		assertEquals("", messages(op("save", bill(1001))));
		// This window wraps from 10 minutes ahead to 10 minutes ago, so now falls in the gap
		// between its ends.
		windows("save", 600, -600);
		assertEquals(TIME, messages(op("save", bill(1001))));
	}

	private static DynamicObject bill(long id) {
		return BusinessDataServiceHelper.loadSingle(id, ORDER);
	}

	private static DynamicObject row(DynamicObject bill, int i) {
		return bill.getDynamicObjectCollection("itementry").get(i);
	}

	// A bill never saved: sale org and one complete row.
	private static DynamicObject newBill() {
		// The bill has no stored id, so it is checked as a bill that has never been saved.
		DynamicObject b = BusinessDataServiceHelper.newDynamicObject(ORDER);
		b.set("saleorgid", 1011L);
		DynamicObject r = b.getDynamicObjectCollection("itementry").addNew();
		r.set("itemid", 1001L);
		r.set("materialid", 1001L);
		r.set("approveqty", BigDecimal.ONE);
		r.set("approvebaseqty", BigDecimal.ONE);
		return b;
	}

	private static OperationResult op(String key, DynamicObject... bills) {
		return OperationServiceHelper.executeOperate(key, ORDER, bills, OperateOption.create());
	}

	private static String messages(OperationResult r) {
		// Errors are joined with "|" in the order the result returns them, giving the empty string
		// when there are none.
		return r.getAllErrorInfo().stream().map(e -> e.getLevel() + ":" + e.getMessage())
				.collect(Collectors.joining("|"));
	}

	// Bill 1001 saved with a receipt row's used amount and the receivable.
	private static String save(int rec, int used, int receivable) {
		DynamicObject b = bill(1001);
		// Row index 1 is the payment row that paid() reads; index 0 is the other receipt row.
		b.getDynamicObjectCollection("recentryentity").get(rec).set("usedamount", used);
		b.set("sumreceivableamount", receivable);
		return messages(op("save", b));
	}

	// Stored bill status and pay status, e.g. "B1".
	private static String status(long id) {
		DynamicObject b = Store.find(ORDER, id);
		return b.getString("billstatus") + b.getString("paystatus");
	}

	// Used amount of the stored bill's payment row.
	private static int paid(long id) {
		return Store.find(ORDER, id).getDynamicObjectCollection("recentryentity").get(1).getBigDecimal("usedamount")
				.intValue();
	}

	private static void param(String entity, long id, String field, Object value) {
		// The stored record is copied, one field is changed on the copy, and the copy is put back.
		DynamicObject p = Store.copy(Store.find(entity, id));
		p.set(field, value);
		Store.put(p);
	}

	// Replaces the org's order time windows: operations, begin and end in seconds from now.
	private static void windows(Object... w) {
		// Every existing time row on parameter record 1001 is cleared, so only the windows given
		// here apply.
		DynamicObject p = Store.copy(Store.find(PARAM, 1001L));
		DynamicObjectCollection rows = p.getDynamicObjectCollection("timeentity");
		rows.clear();
		int now = LocalTime.now().toSecondOfDay();
		// Arguments come in triples: an operation list, a begin offset and an end offset.
		for (int i = 0; i < w.length; i += 3) {
			DynamicObject r = rows.addNew();
			r.set("operation", w[i]);
			// Values are seconds of the day, wrapped into 0..86399; for example, at 00:05 (now
			// 300), an offset of -600 gives floorMod(-300, 86400) = 86100.
			r.set("begintimemillis", Math.floorMod(now + (int) w[i + 1], 86400));
			r.set("endtimemillis", Math.floorMod(now + (int) w[i + 2], 86400));
		}
		Store.put(p);
	}
}
