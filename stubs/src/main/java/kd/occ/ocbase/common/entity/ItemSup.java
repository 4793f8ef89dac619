// Stand-in for the base module: item line carried by an account record (goods supplement).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class ItemSup {
	private long itemId;
	private long materialId;
	private long auxptyId;
	private long unitId;
	private BigDecimal updateQty = BigDecimal.ZERO;

	public long getItemId() { return itemId; }
	public void setItemId(long v) { itemId = v; }
	public long getMaterialId() { return materialId; }
	public void setMaterialId(long v) { materialId = v; }
	public long getAuxptyId() { return auxptyId; }
	public void setAuxptyId(long v) { auxptyId = v; }
	public long getUnitId() { return unitId; }
	public void setUnitId(long v) { unitId = v; }
	public BigDecimal getUpdateQty() { return updateQty; }
	public void setUpdateQty(BigDecimal v) { updateQty = v; }
}
