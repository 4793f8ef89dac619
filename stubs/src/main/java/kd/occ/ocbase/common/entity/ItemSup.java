// Stand-in for the base module: item line carried by an account record (goods supplement).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class ItemSup {
	private long itemId;
	private long materialId;
	private long auxptyId;
	private long unitId;
	private BigDecimal updateQty = BigDecimal.ZERO;

	public void setItemId(long v) { itemId = v; }
	public void setMaterialId(long v) { materialId = v; }
	public void setAuxptyId(long v) { auxptyId = v; }
	public void setUnitId(long v) { unitId = v; }
	public void setUpdateQty(BigDecimal v) { updateQty = v; }
}
