// Stand-in for the base module: channel deployment parameters, read from the ocdbd_channeldeploy record.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class ChannelDeployUtil {

	public static boolean getOpenAutoPromotion(long saleOrgId) {
		return orgFlag(saleOrgId, "openautopromotion");
	}

	public static boolean getOpenPromotion(long saleOrgId) {
		return orgFlag(saleOrgId, "openpromotion");
	}

	// A PromotionDiscounTypeEnum value: which discount wins when a row has both.
	public static String getPromotionType() {
		return deploy().getString("promotiontype");
	}

	// The flag of the sale org's row; false without one.
	private static boolean orgFlag(long saleOrgId, String field) {
		return deploy().getDynamicObjectCollection("orgentry").stream().filter(r -> r.getLong("org") == saleOrgId)
				.findFirst().map(r -> r.getBoolean(field)).orElse(false);
	}

	private static DynamicObject deploy() {
		return DynamicObjectUtils.firstOrEmpty("ocdbd_channeldeploy", r -> true);
	}
}
