// Stand-in for the base module: one change to a rebate account, sent to the account pool service.
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.List;

public class AccountRecord {
	private String updateType;
	private boolean updateOccupy = true;
	private BigDecimal amount = BigDecimal.ZERO;
	private String billType;
	private String billEntity;
	private String sourceBillNo;
	private long sourceBillId;
	private long sourceEntryId;
	private long accountType;
	private long channelId;
	private long currencyId;
	private long customerId;
	private long orgId;
	private long receiveChannelId;
	private String poolType;
	private List<ItemSup> supList;

	public String getUpdateType() { return updateType; }
	public void setUpdateType(String v) { updateType = v; }
	public boolean isUpdateOccupy() { return updateOccupy; }
	public void setUpdateOccupy(boolean v) { updateOccupy = v; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal v) { amount = v; }
	public void setBillType(String v) { billType = v; }
	public void setBillEntity(String v) { billEntity = v; }
	public String getSourceBillNo() { return sourceBillNo; }
	public void setSourceBillNo(String v) { sourceBillNo = v; }
	public long getSourceBillId() { return sourceBillId; }
	public void setSourceBillId(long v) { sourceBillId = v; }
	public void setSourceEntryId(long v) { sourceEntryId = v; }
	public long getAccountType() { return accountType; }
	public void setAccountType(long v) { accountType = v; }
	public long getChannelId() { return channelId; }
	public void setChannelId(long v) { channelId = v; }
	public long getCurrencyId() { return currencyId; }
	public void setCurrencyId(long v) { currencyId = v; }
	public long getCustomerId() { return customerId; }
	public void setCustomerId(long v) { customerId = v; }
	public long getOrgId() { return orgId; }
	public void setOrgId(long v) { orgId = v; }
	public long getReceiveChannelId() { return receiveChannelId; }
	public void setReceiveChannelId(long v) { receiveChannelId = v; }
	public String getPoolType() { return poolType; }
	public void setPoolType(String v) { poolType = v; }
	public void setSupList(List<ItemSup> v) { supList = v; }
}
