// Stand-in for the base module: balance check result of one order (made by the rebate service).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

public class OrderRecCheckResult {
	private final long orderId;
	private final RecCheckStatusEnum recCheckStatus;
	private final ControlTimeEnum controlTime;
	private final ControlTypeEnum controlType;
	private final ControlTimeEnum updateMoneyTime;
	private final BigDecimal usedAmount;
	private final BigDecimal availableBalanceAmount;

	public OrderRecCheckResult(long orderId, RecCheckStatusEnum recCheckStatus, ControlTimeEnum controlTime,
			ControlTypeEnum controlType, ControlTimeEnum updateMoneyTime, BigDecimal usedAmount,
			BigDecimal availableBalanceAmount) {
		this.orderId = orderId;
		this.recCheckStatus = recCheckStatus;
		this.controlTime = controlTime;
		this.controlType = controlType;
		this.updateMoneyTime = updateMoneyTime;
		this.usedAmount = usedAmount;
		this.availableBalanceAmount = availableBalanceAmount;
	}

	public long getOrderId() { return orderId; }
	public RecCheckStatusEnum getRecCheckStatus() { return recCheckStatus; }
	public ControlTimeEnum getControlTime() { return controlTime; }
	public ControlTypeEnum getControlType() { return controlType; }
	public ControlTimeEnum getUpdateMoneyTime() { return updateMoneyTime; }
	public BigDecimal getUsedAmount() { return usedAmount; }
	public BigDecimal getAvailableBalanceAmount() { return availableBalanceAmount; }
}
