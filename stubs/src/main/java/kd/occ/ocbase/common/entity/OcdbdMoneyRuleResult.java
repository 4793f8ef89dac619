// Stand-in for the base module: money-use rule of a settle org and channel ("1" enabled, rate in percent, minimum amount).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class OcdbdMoneyRuleResult {
	private String enable;
	private BigDecimal amountRate = BigDecimal.ZERO;
	private BigDecimal amount = BigDecimal.ZERO;

	public String getEnable() { return enable; }
	public void setEnable(String v) { enable = v; }
	public BigDecimal getAmountRate() { return amountRate; }
	public void setAmountRate(BigDecimal v) { amountRate = v; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal v) { amount = v; }
}
