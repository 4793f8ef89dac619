package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    /**
     * Switching a row to another combination re-derives the item fields. It clears every approved
     * and requested quantity, so none carry over from the previous combination.
     */
    private void combineSubItemChange(long combineItemId, int rowIndex) {
        this.setItemEntityFieldInfo(rowIndex);
        this.setValue("combinationid", combineItemId, rowIndex, false);
        setValue("approveqty", null, rowIndex, false);
        setValue("approvebaseqty", null, rowIndex, false);
        setValue("approveassistqty", null, rowIndex, false);
        setValue("reqqty", null, rowIndex, false);
        setValue("reqbaseqty", null, rowIndex, false);
        setValue("assistreqqty", null, rowIndex, false);
        this.triggerChangeEvent = true;
    }

    private void confirmCancelMatchPromotion(MessageBoxClosedEvent e) {
        boolean isYes = e.getResult() == MessageBoxResult.Yes;
        if (isYes) {
            cancelMatchPromotion();
        }
        String customVaule = e.getCustomVaule();
        if (StringUtils.isNotEmpty(customVaule)) {
            // customVaule is read as key_rowIndex_oldValue_newValue, with the literal "null" for a
            // missing value. None of the parts may contain an underscore.
            String[] strs = customVaule.split("_");
            String keyStr = strs[0];
            String rowIndex = strs[1];
            String oldValue = "null".equals(strs[2]) ? null : strs[2];
            String newValue = "null".equals(strs[3]) ? null : strs[3];
            // Yes applies the new value; No restores the old one.
            String value = isYes ? newValue : oldValue;
            DynamicObjectCollection itemEntryColl =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            int editRowIndex = Integer.parseInt(rowIndex);
            int size = itemEntryColl.size();
            // The stored index is clamped to the last row. Example: a stored 5 with four rows
            // writes row 3.
            if (editRowIndex >= size) {
                editRowIndex = size - 1;
            }
            setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
        }
        // This is reset whether the user answered Yes or No.
        setValue("autoedititementry", false);
    }

    private void setItemEntityFieldInfo(int rowIndex) {
        // columns with dependence on itemid
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        Object materialId = null;
        Object unitId = null;
        Object baseUnitId = null;
        Object assitUnitId = null;
        Object orderlineTypeId = null;// item type
        Object entryReceiveChannelId = null;
        Object invoiceChannelId = null;
        Object payChannelId = null;
        Object entryRequestDate = null;
        boolean isSpecifyKneadprice = false;
        BigDecimal kneadPrice = BigDecimal.ZERO;
        // With no item, every field below is written as null, false or zero.
        if (itemDynObj != null) {
            materialId = itemDynObj.getDynamicObject("material") != null
                    ? itemDynObj.getDynamicObject("material").getPkValue()
                    : null;

            unitId = itemDynObj.getDynamicObject("orderunit") != null
                    ? itemDynObj.getDynamicObject("orderunit").getPkValue()
                    : null;
                        
            baseUnitId = itemDynObj.getDynamicObject("baseunit") != null
                    ? itemDynObj.getDynamicObject("baseunit").getPkValue()
                    : null;
            assitUnitId = itemDynObj.getDynamicObject("assistunit") != null
                    ? itemDynObj.getDynamicObject("assistunit").getPkValue()
                    : null;
            // Supply relation B picks a fixed line type; any other value uses the default line
            // type.
            if ("B".equals(this.getValue("supplyrelation"))) {
                orderlineTypeId = 1275450144497713152L;
            } else {
                orderlineTypeId = this.getDefaultOrderlinetypeId();
            }
            DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
            //获取普通销售渠道
            entryReceiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
            invoiceChannelId=DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
            payChannelId=DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel");
            entryRequestDate = getDateFieldValue("requestdate");
            isSpecifyKneadprice = itemDynObj.getBoolean("isspecifykneadprice");
            kneadPrice = itemDynObj.getBigDecimal("kneadprice");
        } else {
            // 如果 materialid 为空，则去除计算后存值的 税率id
            setValue("taxrateid", null, rowIndex, true);
        }
        // 如果是赠品 行类型改为赠品
        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        // A present row always gets the present line type, overriding both choices above.
        if (isPresent) {
            orderlineTypeId = 1275450424601722880L; // 赠品行
        }
        // value setting
        setValueByImport("materialid", materialId, rowIndex, true);
        setValueByImport("unit", unitId, rowIndex, false);
        setValueByImport("isspecifykneadprice", isSpecifyKneadprice, rowIndex, false);
        setValueByImport("kneadprice", kneadPrice, rowIndex, false);
        setValue("baseunit", baseUnitId, rowIndex, false);
        setValueByImport("assistunitid", assitUnitId, rowIndex, false);
        setValueByImport("orderlinetypeid", orderlineTypeId, rowIndex, true);
        setValueByImport("entryreceivechannelid", entryReceiveChannelId, rowIndex, true);
        // 发票渠道，结算渠道
        setValueByImport("invoicechannelid", invoiceChannelId, rowIndex);
        setValueByImport("paychannelid", payChannelId, rowIndex);
        setValueByImport("entryrequestdate", entryRequestDate, rowIndex, true);
        // These row fields are cleared on manual edits; an import keeps the imported values.
        if (!this.isFromImport()) {
            setValue("operationmodeid", null, rowIndex, false);
            setValue("saleattrid", null, rowIndex, false);
            setValue("stocktype", null, rowIndex, false);
        }
        setIsKneadPrice(rowIndex);
        this.triggerChangeEvent = true;
    }

    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // Builds an aliased select column. Example: ("itemdetail", "qty") gives "itemdetail.qty
        // qty".
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    protected DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        String selectFields = String.join(",", "id", "combitemid", getEntityFieldKey("itemdetail", "item"),
                getEntityFieldKey("itemdetail", "qty"), getEntityFieldKey("itemdetail", "pricepercent"),
                getEntityFieldKey("itemdetail", "materialassist"));
        // Only combinations with status C that are on sale are returned.
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }
    
    /**
     * Pushes a change on a combination parent row down to its sub rows. Listed fields are copied
     * as they are; price and discount fields are recalculated.
     */
    private void setCombineSubItemField(String key, int rowIndex) {
        switch (key) {
            case "saleattrid":
            case "operationmodeid":
            case "stocktype":
            case "taxrateid":
            case "entryrequestdate":
            case "entryreceivechannelid":
            case "entryreceiveaddressid":
            case "ispresent":
            case "orderlinetypeid":
            case "channelwarehouseid": {
                int index = 1;
                long entryId = getCombineParentId(rowIndex);
                if (entryId > 0) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                    int count = entryColl.size() - rowIndex;
                    // Only rows below the edited row are scanned, so sub rows are expected to
                    // follow their parent. A parent id of zero or less skips the copy.
                    for (int i = 1; i < count; i++) {
                        index = rowIndex + i;
                        DynamicObject entryDynObj = (DynamicObject) getRowInfo("itementry", index);
                        if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                            setValue(key, this.getValue(key, rowIndex), index);
                        }
                    }
                }
                break;
            }
            case "taxprice": {
                setSubItemTaxPrice(rowIndex);
                break;
            }
            // A change to either the approved quantity or the price discount reallocates the price
            // discount.
            case "approveqty": 
            case "pricediscount":{
                setSubItemPriceDiscount(this.getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            }
            case "promotiondiscount": {
                setSubItemPromotionDiscount(this.getModel().getEntryEntity("itementry"),  getCombineParentId(rowIndex), rowIndex);
                break;
            }
            default:
                break;
        }
    }

    private void setSubItemTaxPrice(int rowIndex) {
        long entryId = getCombineParentId(rowIndex);
        if (entryId > 0) {
            int index = 1;
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
            int count = entryColl.size() - rowIndex;
            for (int i = 1; i < count; i++) {
                index = rowIndex + i;
                DynamicObject entryDynObj = (DynamicObject) getRowInfo("itementry", index);
                if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                    BigDecimal taxPrice = BigDecimalUtil
                            .toBigDecimal(this.getValue("taxprice", rowIndex));
                    BigDecimal pricePercent = BigDecimalUtil
                            .toBigDecimal(this.getValue("pricepercent", index));
                    BigDecimal subItemQty = BigDecimalUtil
                            .toBigDecimal(this.getValue("subitemqty", index));
                    // Sub price = parent taxprice × pricepercent / 100 / subitemqty, at scale 10,
                    // half-up. Example: 100 × 30 / 100 / 2 = 15. Dividing by 100 always
                    // terminates, so the unscaled divide cannot throw.
                    BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                            : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED))
                                    .divide(subItemQty, 10, 4);
                    this.setValue("taxprice", subTaxPrice, index);
                }
            }
            // Price discount shares are weighted by taxprice, so they are reallocated after the
            // sub prices change.
            setSubItemPriceDiscount(entryColl, entryId, rowIndex);
        }
    }

    private void setSubItemPriceDiscount(DynamicObjectCollection entryColl,long combineParentId, int rowIndex) {
        // 首先获取整单优惠金额
        if (combineParentId > 0) {
            BigDecimal priceDiscount = BigDecimalUtil
                    .toBigDecimal(this.getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            // 找到所有明细商品行
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(entryDynObj1 -> combineParentId == DynamicObjectUtils.getLong(entryDynObj1, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            subEntryDynObjList = subEntryDynObjList.stream()
                    .sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice")))
                    .collect(Collectors.toList());
            // Sub rows are visited in ascending taxprice order, so the highest-priced sub row
            // comes last and takes the remainder. Before the per-unit division, the shares then
            // add up exactly to the parent's pricediscount.
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                // seq is one-based, so seq minus one is the row index that getValue and setValue
                // expect.
                int index = entryDynObj.getInt("seq") -1;
                BigDecimal subPriceDiscount;
                // 如果遍历到最后一个，则使用总金额减去前面各明细的金额
                if (count == subEntryDynObjList.size()) {
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    // 明细商品应摊金额
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount,
                            combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                // 单件应摊
                BigDecimal subItemQty = BigDecimalUtil
                        .toBigDecimal(this.getValue("subitemqty", index));
                // The row's share becomes a per-unit amount at scale 10, half-up. A zero
                // subitemqty writes zero instead of dividing by zero.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                        : subPriceDiscount.divide(subItemQty, 10, 4);
                this.setValue("pricediscount", subPriceDiscount, index);
                // oldpricediscount is kept equal to the newly written per-unit value.
                this.setValue("oldpricediscount", subPriceDiscount, index);
                count = count + 1;
            }
        }
    }

    /**
     * Returns one sub row's share of priceDiscount, weighted by taxprice × subitemqty over all
     * rows with the same combineparentid, at scale 10 with half-up rounding (mode 4). It returns
     * zero when that total weight is zero.
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount,
            long combineParentId, int index) {
        BigDecimal sumTaxPrice = entryColl.stream()
        .filter(obj -> combineParentId == obj.getLong("combineparentid"))
        .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 设置金额 = pricediscount * taxprice / sumTaxprice
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index))
                .multiply(subItemQty);
        return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO
                : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, 4);
    }

    /**
     * Spreads the parent's promotiondiscount over its sub rows in collection order. Unlike the
     * price discount, the rows are not sorted first.
     */
    private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        if (combineParentId > 0) {
            // 首先获取整单优惠金额
            BigDecimal promotionDiscount = BigDecimalUtil
                    .toBigDecimal(this.getValue("promotiondiscount", rowIndex));
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            int amountPrecision = getAmtPrecision();
            // 找到所有明细商品行
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(entryDynObj1 -> combineParentId == DynamicObjectUtils.getLong(entryDynObj1, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") -1;
                BigDecimal subPromotionDiscount;
                // 如果遍历到最后一个，则使用总金额减去前面各明细的金额
                if (count == subEntryDynObjList.size()) {
                    subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
                } else {
                    // 明细商品应摊金额
                    subPromotionDiscount = getSubItemAmount(entryColl, promotionDiscount,
                            combineParentId, index, amountPrecision);
                    sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
                }
                this.setValue("promotiondiscount", subPromotionDiscount, index);
                count = count + 1;
            }
        }
    }

    /**
     * The share of parentAmount is weighted by taxprice × approveqty, then divided by subitemqty,
     * both at the amount precision with half-up rounding. Example: weights 6 and 4, parent amount
     * 10 and subitemqty 3 give 6, then 2.
     */
    private BigDecimal getSubItemAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount,
            long combineParentId, int index, int amountPrecision) {
        BigDecimal subAmount;
        BigDecimal sumTaxAmount = entryColl.stream()
                .filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("approveqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 设置金额 = promotiondiscount * taxamount / sumTaxAmount
        BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index))
                .multiply(BigDecimalUtil.toBigDecimal(this.getValue("approveqty", index)));
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        subAmount = BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO
                : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, 4);
        subAmount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                : subAmount.divide(subItemQty, amountPrecision, 4);
        return subAmount;
    }

    /**
     * 本次使用金额 变更
     */
    private void usedAmountChange(Object oldValue, int rowIndex) {
        DynamicObject receiptOffsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
        String typeStr = "";
        if(receiptOffsetDynObj!=null){
         typeStr = receiptOffsetDynObj.getString("type");
        }
        //变更单不校验
        boolean isChangeBill="ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        //如果是手工回款调整，本次使用金额可以为负数
        if (!("3".equals(typeStr)) && !isChangeBill) {
            BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(this.getValue("usedamount", rowIndex));
            // 判断是不是负数
            if (usedAmount.compareTo(BigDecimal.ZERO) < 0) {
                setValue("usedamount", oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。", "SaleOrderEdit_9",
                        "occ-ocbsoc-formplugin", new Object[0]));
                return;
            }
        }
        // 校验 使用金额不大于可用余额
        if ("1".equals(typeStr)) {
            BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(this.getValue("usedamount", rowIndex));
            BigDecimal availableBalanceAmount =
                    BigDecimalUtil.toBigDecimal(this.getValue("availablebalance", rowIndex));
            // 判断是不是变更单，变更单的使用金额都是负数，取绝对值计算
            if (isChangeBill) {
                usedAmount = usedAmount.abs();
            }
            // On either rejection the old value is restored and the totals are not recalculated.
            if (usedAmount.compareTo(availableBalanceAmount) > 0) {
                setValue("usedamount", oldValue, rowIndex, false);
                this.getView().showTipNotification("本次使用金额不能大于当前账户余额。");
                return;
            }
        }
        calcualteSumUnRecAmount();
    }

    private void calcualteSumUnRecAmount() {
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // 首先计算所有 使用金额
        BigDecimal sumUsedAmount = recEntryColl.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
                        || "4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 手工回款调整的本次抵扣 负数要+上，不能抵消销售
        BigDecimal manualUsedAmount = recEntryColl.stream()
                .filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        // Type 3 amounts are negated and added. Example: type 1 at 100 and type 3 at -20 give 120,
        // and a receivable of 500 leaves 380 unreceived.
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumReceivableaAmount =
                new BigDecimal(this.getValue("sumreceivableamount").toString());
        this.setValue("sumrecamount", sumUsedAmount);
        this.setValue("sumunrecamount", sumReceivableaAmount.subtract(sumUsedAmount));
    }

    private void entryReceiveaddressChange(int rowIndex) {
        DynamicObject receiveAddressDynObj =
                this.getEntryF7Value("itementry", "entryreceiveaddressid", rowIndex);
        // Without an address, the text fields become empty and the address id becomes null.
        this.setValue("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"),
                rowIndex);
        this.setValue("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"), rowIndex);
        this.setValue("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"), rowIndex);
        this.setValue("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"),
                rowIndex);
        inventoryMatchByFieldKey("entryreceiveaddressid", rowIndex);
    }

    private void unitChanged(int index, String key, Object oldUnit) {
        DynamicObject rowInfo = getRowInfo("itementry", index);
        DynamicObject unit = rowInfo.getDynamicObject("unit");
        // A cleared unit is put back to the previous one. Otherwise both quantity chains are
        // recalculated for the new unit.
        if (unit==null) {
            setValue(key, oldUnit, index);
        } else {
            getAlgorithm().calQtysByApproveQty(index);
            getAlgorithm().calQtysByReqQty(index);
        }
        //同步修改配送明细中的订购单位
        DynamicObjectCollection deliveryEntryColl = this.getModel().getEntryEntity("subentryentity");
        if(!CommonUtils.isNull(deliveryEntryColl)){
            // Every delivery row gets this unit and this row's approvebaseqty.
            for(DynamicObject entry:deliveryEntryColl){
                entry.set("sub_unitid",unit);
                //审核数量基本单位
                entry.set("sub_baseqty", getValue("approvebaseqty", index));
            }
            this.getView().updateView("subentryentity");
        }
    }

    private void approveQtyChange(int rowIndex) {
        // The flag is off while the derived quantities are computed, and on again before the later
        // writes.
        this.triggerChangeEvent = false;
        getAlgorithm().calQtysByApproveQty(rowIndex);
        this.triggerChangeEvent = true;
        Object valetOrder = this.getValue("isvaletorder");
        // On valet orders, the requested quantity follows the approved one.
        if ("1".equals(valetOrder)) {
            setValueByImport("reqqty", getValue("approveqty", rowIndex), rowIndex);
        }
        setIsKneadPrice(rowIndex);
        inventoryMatchByFieldKey("approveqty", rowIndex);
        long entryId = getCombineParentId(rowIndex);
        int index = 1;
        DynamicObjectCollection entryColl =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        StringBuilder strBuilder = new StringBuilder();
        int count = entryColl.size() - rowIndex;
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;
            DynamicObject entryDynObj = (DynamicObject) getRowInfo("itementry", index);
            if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                BigDecimal approveQty = BigDecimalUtil
                        .toBigDecimal(this.getValue("approveqty", rowIndex));
                BigDecimal subItemQty = BigDecimalUtil
                        .toBigDecimal(this.getValue("subitemqty", index));
                // Sub quantity = parent approveqty × subitemqty. Example: 3 sets × 2 = 6.
                this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
                getAlgorithm().calQtysByApproveQty(index);
                this.triggerChangeEvent = true;
                getAlgorithm().calByChange("approveqty", index);
                this.getView().updateView("taxamount", index);
                this.getView().updateView("tax", index);
                this.getView().updateView("discountamount", index);
                setStandardAmount(index);
                // Inventory messages from all sub rows are collected and shown together in one
                // message.
                strBuilder.append(inventoryMatch(index));
                setValue("reqqty", getValue("approveqty", index), index);
                setIsKneadPrice(index);
            }
        }
        if (strBuilder.length() > 0) {
            this.getView().showMessage(strBuilder.toString());
        }
    }
}
