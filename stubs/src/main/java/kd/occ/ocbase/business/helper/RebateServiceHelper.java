// Stand-in for the base module: money-use settings (ocdbd_moneyusesetting) and the balance check of orders.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.occba.service.Occba_RebateAccountPoolService;

public class RebateServiceHelper {

	// Bill type id -> "billtypeid_controltype_controltime" of the bill entity's enabled settings.
	public static Map<Long, String> getMoneyUseSettingDataMap(String billEntity) {
		Map<Long, String> map = new HashMap<>();
		for (DynamicObject s : Store.rows("ocdbd_moneyusesetting")) {
			if ("1".equals(s.getString("enable")) && billEntity.equals(s.getString("billentity"))) {
				map.putIfAbsent(s.getLong("billtype"),
						s.getLong("billtype") + "_" + s.getString("controltype") + "_" + s.getString("controltime"));
			}
		}
		return map;
	}

	// True when the order's pool holds an enabled account of a payment-type ("C") incentive account.
	public static boolean isEnablePaymentRebateAccount(DynamicObject bill) {
		return paymentAccountTypes().anyMatch(a -> account(bill, a.getLong("id")) != null);
	}

	/**
	 * Per order: the amount still to pay (receivable less the deductions of rows that are not payment rows,
	 * manual write-offs, type "3", adding back) against the available balance of the payment account (the
	 * first type-"2" row's account, else the first "C" incentive account). PAYMENT with that amount used when
	 * the balance covers it; control time and type from the bill type's money-use setting (none: NO_CONTROL).
	 */
	public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> bills) {
		List<OrderRecCheckResult> results = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			String[] setting = setting(bill);
			ControlTimeEnum time = setting == null ? ControlTimeEnum.NO_CONTROL : controlTime(setting[2]);
			ControlTypeEnum type = setting == null ? null : ControlTypeEnum.valueOf(setting[1]);
			BigDecimal need = unpaid(bill);
			BigDecimal available = Occba_RebateAccountPoolService.availableBalance(account(bill, paymentAccount(bill)));
			boolean paid = available.compareTo(need) >= 0;
			results.add(new OrderRecCheckResult(bill.getLong("id"),
					paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.NO_PAYMENT, time, type, time,
					paid ? need : BigDecimal.ZERO, available));
		}
		return results;
	}

	private static String[] setting(DynamicObject bill) {
		String value = getMoneyUseSettingDataMap(bill.getDataEntityType().getName()).get(bill.getLong("billtypeid"));
		return value == null ? null : value.split("_");
	}

	private static ControlTimeEnum controlTime(String value) {
		for (ControlTimeEnum time : ControlTimeEnum.values()) {
			if (time.getValue().equals(value)) {
				return time;
			}
		}
		return ControlTimeEnum.NO_CONTROL;
	}

	private static BigDecimal unpaid(DynamicObject bill) {
		BigDecimal need = bill.getBigDecimal("sumreceivableamount");
		for (DynamicObject row : bill.getDynamicObjectCollection("recentryentity")) {
			String type = row.getString("receiptoffsetid.type");
			if ("3".equals(type)) {
				need = need.add(row.getBigDecimal("usedamount"));
			} else if (!"2".equals(type)) {
				need = need.subtract(row.getBigDecimal("usedamount"));
			}
		}
		return need.max(BigDecimal.ZERO);
	}

	private static long paymentAccount(DynamicObject bill) {
		for (DynamicObject row : bill.getDynamicObjectCollection("recentryentity")) {
			if ("2".equals(row.getString("receiptoffsetid.type")) && row.getLong("accounttypeid") > 0) {
				return row.getLong("accounttypeid");
			}
		}
		return paymentAccountTypes().mapToLong(a -> a.getLong("id")).findFirst().orElse(0L);
	}

	private static Stream<DynamicObject> paymentAccountTypes() {
		return Store.rows("ocdbd_incentiveaccount").stream().filter(a -> "C".equals(a.getString("accounttype")));
	}

	// The order's account of the account type: the sale channel's pool, else the settle org and customer's.
	private static DynamicObject account(DynamicObject bill, long accountTypeId) {
		return Occba_RebateAccountPoolService.findAccount(bill.getLong("settleorgid"),
				bill.getLong("balancechannelid.customer"), bill.getLong("balancechannelid"),
				bill.getLong("salechannelid"), bill.getLong("settlecurrencyid"), accountTypeId);
	}
}
