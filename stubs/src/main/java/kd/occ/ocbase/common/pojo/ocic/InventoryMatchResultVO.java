// Stand-in for the base module: inventory match result of one order line (customerKey = the line id as text).
package kd.occ.ocbase.common.pojo.ocic;

import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

public class InventoryMatchResultVO {
	private final String customerKey;
	private final InventoryMatchStatusEnum queryAllotStatus;
	private final InventoryMatchStatusEnum entityInvStatus;

	public InventoryMatchResultVO(String customerKey, InventoryMatchStatusEnum queryAllotStatus,
			InventoryMatchStatusEnum entityInvStatus) {
		this.customerKey = customerKey;
		this.queryAllotStatus = queryAllotStatus;
		this.entityInvStatus = entityInvStatus;
	}

	public String getCustomerKey() {
		return customerKey;
	}

	public InventoryMatchStatusEnum getQueryAllotStatus() {
		return queryAllotStatus;
	}

	public InventoryMatchStatusEnum getEntityInvStatus() {
		return entityInvStatus;
	}
}
