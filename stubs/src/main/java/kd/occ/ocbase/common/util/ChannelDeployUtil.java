// Stand-in for the base module: channel deployment parameters, read from the ocdbd_channeldeploy record.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ChannelDeployUtil {

	public static boolean getOpenAutoPromotion(long saleOrgId) {
		DynamicObject row = orgRow(saleOrgId);
		return row != null && row.getBoolean("openautopromotion");
	}

	public static boolean getOpenPromotion(long saleOrgId) {
		DynamicObject row = orgRow(saleOrgId);
		return row != null && row.getBoolean("openpromotion");
	}

	// A PromotionDiscounTypeEnum value: which discount wins when a row has both.
	public static String getPromotionType() {
		return deploy().getString("promotiontype");
	}

	private static DynamicObject orgRow(long saleOrgId) {
		return deploy().getDynamicObjectCollection("orgentry").stream().filter(r -> r.getLong("org") == saleOrgId)
				.findFirst().orElse(null);
	}

	private static DynamicObject deploy() {
		List<DynamicObject> rows = Store.rows("ocdbd_channeldeploy");
		return rows.isEmpty() ? new DynamicObject(Metadata.type("ocdbd_channeldeploy")) : rows.get(0);
	}
}
