// Stand-in for the base module: money-use rules (ocdbd_moneyuserule) per settle org and order channel.
package kd.occ.ocbase.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class MoneyUseRuleHelper {

	/**
	 * Key "orgId.channelId" -> the enabled rule of the org for that channel, else the org's rule without a
	 * channel; pairs without a rule are left out. enable = the rule's userebate ("1" incentives may be used).
	 */
	public static Map<String, OcdbdMoneyRuleResult> batchQueryUesTypeAndOrderAmountRate(Map<Long, List<Long>> idMap) {
		Map<String, OcdbdMoneyRuleResult> results = new HashMap<>();
		idMap.forEach((orgId, channelIds) -> channelIds.forEach(channelId -> {
			DynamicObject rule = rule(orgId, channelId);
			rule = rule == null ? rule(orgId, 0L) : rule;
			if (rule != null) {
				OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
				result.setEnable(rule.getString("userebate"));
				result.setAmountRate(rule.getBigDecimal("amountrate"));
				result.setAmount(rule.getBigDecimal("amount"));
				results.put(orgId + "." + channelId, result);
			}
		}));
		return results;
	}

	private static DynamicObject rule(long orgId, long channelId) {
		for (DynamicObject rule : Store.rows("ocdbd_moneyuserule")) {
			if ("1".equals(rule.getString("enable")) && rule.getLong("org") == orgId
					&& rule.getLong("channel") == channelId) {
				return rule;
			}
		}
		return null;
	}
}
