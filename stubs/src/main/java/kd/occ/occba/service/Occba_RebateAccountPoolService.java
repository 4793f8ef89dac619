// Stand-in for the base module: the rebate application's account pool (occba_rebateaccount balances).
package kd.occ.occba.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

public class Occba_RebateAccountPoolService {

	// Applies each record to its account; a record that would overdraw the account changes nothing and fails.
	public static List<ServiceResult> batchUpdateRebateAccountList(List<AccountRecord> records) {
		List<ServiceResult> results = new ArrayList<>(records.size());
		for (AccountRecord record : records) {
			results.add(update(record));
		}
		return results;
	}

	private static ServiceResult update(AccountRecord r) {
		boolean channelPool = AccountPoolTypeEnum.CHANNEL.getValue().equals(r.getPoolType());
		DynamicObject stored = findAccount(channelPool ? 0 : r.getOrgId(), channelPool ? 0 : r.getCustomerId(),
				r.getChannelId(), channelPool ? r.getReceiveChannelId() : 0, r.getCurrencyId(), r.getAccountType());
		if (stored == null) {
			return new ServiceResult(false, r.getSourceBillId(), MessageFormat.format("单据{0}没有可用的返利账户。", r.getSourceBillNo()));
		}
		DynamicObject account = Store.copy(stored);
		BigDecimal amount = r.getAmount();
		switch (AccountUpdateTypeEnum.valueOf(r.getUpdateType())) {
			case amountOccupy -> add(account, "occupyamount", amount);
			case amountRelease -> add(account, "occupyamount", amount.negate());
			case useAmount -> {
				add(account, "useamount", amount);
				add(account, "occupyamount", r.isUpdateOccupy() ? amount.negate() : BigDecimal.ZERO);
			}
			case useAmountRelease -> {
				add(account, "useamount", amount.negate());
				add(account, "occupyamount", r.isUpdateOccupy() ? amount : BigDecimal.ZERO);
			}
		}
		BigDecimal available = availableBalance(account);
		if (available.signum() < 0 && available.compareTo(availableBalance(stored)) < 0) {
			return new ServiceResult(false, r.getSourceBillId(), MessageFormat.format("单据{0}的返利账户{1}余额不足，可用余额{2}。",
					r.getSourceBillNo(), stored.getString("number"), availableBalance(stored).toPlainString()));
		}
		if (account.getBigDecimal("occupyamount").signum() < 0 || account.getBigDecimal("useamount").signum() < 0) {
			return new ServiceResult(false, r.getSourceBillId(), MessageFormat.format("单据{0}释放的金额大于返利账户{1}已占用或已使用的金额。",
					r.getSourceBillNo(), stored.getString("number")));
		}
		Store.put(account);
		return new ServiceResult(true, r.getSourceBillId(), null);
	}

	private static void add(DynamicObject account, String field, BigDecimal amount) {
		account.set(field, account.getBigDecimal(field).add(amount));
	}

	/**
	 * The enabled account of the account type, currency and channel: with a sale channel (> 0) the channel
	 * pool's account for that receive channel, otherwise the brand pool's account of the org and customer.
	 */
	public static DynamicObject findAccount(long orgId, long customerId, long channelId, long saleChannelId,
			long currencyId, long accountTypeId) {
		for (DynamicObject a : Store.rows("occba_rebateaccount")) {
			if ("1".equals(a.getString("enable")) && a.getLong("accounttype") == accountTypeId
					&& a.getLong("setcurrency") == currencyId && a.getLong("channel") == channelId
					&& a.getLong("receivechannel") == saleChannelId
					&& (saleChannelId > 0 || a.getLong("org") == orgId && a.getLong("customer") == customerId)) {
				return a;
			}
		}
		return null;
	}

	// Balance less the occupied and used amounts; 0 without an account.
	public static BigDecimal availableBalance(DynamicObject account) {
		return account == null ? BigDecimal.ZERO : account.getBigDecimal("balance")
				.subtract(account.getBigDecimal("occupyamount")).subtract(account.getBigDecimal("useamount"));
	}
}
