package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 销售订单编辑界面插件
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    // 源数据控制集合 字段
    private static final List<String> subEntryControl = Arrays.asList("sub_itemid", "sub_requestdate", "sub_unitid",
            "sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount", "substandardamount",
            "subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty");

    // 用于直接更新 订单分录
    private static final Map<String, String> entryControl = new HashMap<String, String>() {
        {
            // 用于直接更新 订单分录-商品字段
            put("itemid", "sub_itemid1");
            // 用于直接更新 订单分录-销售属性字段
            put("saleattrid", "sub_saleattrid1");
            // 用于直接更新 订单分录-单位字段
            put("unit", "sub_unitid1");
            put("approvebaseqty", "sub_baseqty1");
        }
    };

    private void setReserveItemEntryVisible() {
        // 预留分录不可见
        setDisVisible("tabpageap");

        // 按销售组织参数控制揉价字段是否显示
        boolean isKneadPrice = CustomerParamsUtil.isKneadPrice(getF7PKValue("saleorgid"));
        // The knead-price columns are shown only when the sales org's parameter allows them.
        getView().setVisible(isKneadPrice, "kneadtaxamount1", "substandardamount1");
    }


    /**
     * 打开交货记录页签
     */
    private void loadDeliveryRecorInnerTbPage() {
        QFilter filter = new QFilter("deliverydetail.mainbillentity", "=", "ocbsoc_saleorder");
        // The bill id must parse as a long.
        filter.and("deliverydetail.mainbillid", "=", Long.parseLong(getId().toString()));

        String id = getPageCache().get("loadtb-deliveryrecordtb");
        String isReflesh = getPageCache().get("refresh");
        // A new form is opened in the container on the first load or when the refresh flag is "1".
        // Otherwise the already opened view is refreshed.
        if (id == null || "1".equals(isReflesh)) {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is taken before showing the form and then cached, so later calls can
            // find the embedded view.
            String pageId = parameter.getPageId();
            parameter.setFormId("ocbsoc_orderdeli_record");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("deliveryrecordtb");
            parameter.setCustomParam("filterStr", filter.toSerializedString());
            getView().showForm(parameter);
            getPageCache().put("loadtb-deliveryrecordtb", pageId);
            // The flag is reset so later tab selections reuse the open view.
            getPageCache().put("refresh", "0");
        } else {
            getView().getView(id).invokeOperation("refresh");
            // This pushes the embedded view's refresh to the client.
            getView().sendFormAction(getView().getView(id));
        }
    }

    /**
     * 页签是否加载过
     */
    private boolean isLoaded(String key) {
        // The key prefix must match the "loadtb-" key written when the tab form is opened.
        return null != getPageCache().get("loadtb-" + key);
    }

    private boolean isCombEntry(DynamicObject itemDynObj) {
        // True only when the item's type id equals the combined-goods value.
        return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString("itemtypeid".concat("_").concat("id")));
    }

    private void checkOrderQuantity(String key, int index) {
        switch (key) {
            case "approveqty":  //订单数量
            case "itemid":      //商品
            case "unit":        //单位
            case "auxptyid":    //辅助属性
                boolean isPromotionEntry = this.getBooleanValue("ispromotion", index);
                if (isPromotionEntry) {
                    return;
                }
                String errorMsg = this.getOrderQuantityMsg(index);
                if (!StringUtils.isEmpty(errorMsg)) {
                    // The message from getOrderQuantityMsg has the form "text&quantity". Part 1 is
                    // the suggested approved quantity and part 0 is the text shown, so the text
                    // itself must not contain '&'.
                    BigDecimal entryqty = new BigDecimal(errorMsg.split("&")[1]);
                    errorMsg = errorMsg.split("&")[0];
                    if (this.isOrderQuantityStrongControl()) {
                        if ("approveqty".equals(key)) {
                            // Writing approveqty from within its own change handling is done with
                            // change events off, so the write does not run this check again. The
                            // flag is turned back on right after.
                            this.triggerChangeEvent = false;
                        }
                        this.setValue("approveqty", entryqty, index);
                        this.triggerChangeEvent = true;
                    }
                    this.getView().showTipNotification(errorMsg);
                    this.focusEntrySelectRow(index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns "" when there is no item, the auxiliary attribute is required but empty, no rule
     * exists, or the quantity passes. Otherwise it returns "row message&suggested quantity".
     */
    private String getOrderQuantityMsg(int index) {

        // 当前行的序号
        int rowindex = index + 1;
        String errorHead = MessageFormat.format("第{0}行商品批准数量需", rowindex);

        DynamicObject item = this.getEntryF7Value("itementry", "itemid", index);
        if (item == null) return "";

        DynamicObject unitDyObj = this.getEntryF7Value("itementry", "unit", index);

        String unitTips = "";
        if (unitDyObj != null) {
            unitTips = "(" + unitDyObj.getString("name") + ")";
        }

        IPageCache pageCache = this.getPageCache();
        DynamicObject auxPtyDynObj = this.getEntryF7Value("itementry", "auxptyid", index);
        //判断当前商品是否启用辅助属性，如果启用且辅助属性为空，不校验
        DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", index);
        if (materialDynObj != null) {
            boolean hasattr = materialDynObj.getBoolean("isuseauxpty");
            // When the material uses auxiliary attributes and none is chosen yet, the check is
            // skipped.
            if (hasattr && auxPtyDynObj == null) {
                return "";
            }
        }
        long itemId = item.getLong("id");
        // A missing unit, attribute, org or channel is passed on as 0.
        long unitId = this.getPkValue(unitDyObj);
        long auxPtyId = this.getPkValue(auxPtyDynObj);
        long saleOrgId = this.getPkValue(this.getF7Value("saleorgid"));
        long orderChannelId = this.getPkValue(this.getF7Value("orderchannelid"));

        Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, pageCache);

        if (orderQuantity == null) return "";
        // 批准数量是否小于最小数量
        boolean isLessThanMinQty = false;
        // 批准数量是否为订货数量的整数倍
        boolean isAccordOrderQuantity = true;
        DynamicObject rowInfo = this.getRowInfo("itementry", index);

        BigDecimal entryqty = rowInfo.getBigDecimal("approveqty");
        // Trailing zeros are stripped so the message shows "5" rather than "5.000".
        BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
        BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();

        StringBuffer errorMessage = new StringBuffer();
        // 判断注释见上
        if (entryqty.compareTo(minqty) < 0) {
            isLessThanMinQty = true;
            // The quantity is raised to the minimum before the multiple check, so the suggestion
            // meets both rules. For example, with minqty 5, qty 4 and approveqty 3, it becomes 5
            // and then rounds up to 8.
            entryqty = minqty;
            errorMessage.append("大于").append(minqty.toPlainString()).append(unitTips).append('。');
        }

        // A qty of zero or less means there is no multiple rule, and it also avoids dividing by
        // zero.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal[] result = entryqty.divideAndRemainder(qty);
            BigDecimal intpart = result[0];
            BigDecimal remainder = result[1];
            // 判断注释见上
            if (remainder.compareTo(BigDecimal.ZERO) > 0) {
                isAccordOrderQuantity = false;
                // This rounds up to the next whole multiple. For example, 10 with qty 4 gives
                // intpart 2 and remainder 2, so (2+1)*4 = 12.
                entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
                if (isLessThanMinQty) errorMessage.append('且');
                errorMessage.append(MessageFormat.format("为{0}{1}的倍数。", qty.toPlainString(), unitTips));
            }
        }
        if (!StringUtils.isEmpty(errorMessage)) {
            if (!isAccordOrderQuantity) {
                // The suggestion is added to the text only when the multiple rule failed. When
                // only the minimum failed, the raised value is still returned after '&'.
                errorMessage.append("当前购买数量建议为").append(entryqty.toPlainString());
            }
            // msg&entrysqty
            StringBuilder str = new StringBuilder();
            str.append(errorHead).append(errorMessage).append('&').append(entryqty);
            return str.toString();
        }
        return "";
    }
    private boolean isOrderQuantityStrongControl() {
        return SysParamsUtil.isOrderQuantityStrongControl();
    }

    /**
     * Returns 0 for a null object.
     */
    private long getPkValue(DynamicObject dynObj) {
        long pkId = 0L;
        if (dynObj != null) {
            pkId = dynObj.getLong("id");
        }
        return pkId;
    }

    /**
     * 赠品时触发
     */
    private void setPriceByPresent(int rowIndex) {
        // Both values are unboxed, so the fields must not be null.
        boolean isPresent = (Boolean) getModel().getValue("ispresent", rowIndex);
        boolean isTax = (Boolean) getValue("istax");
        if (isTax) {// 如果是含税价
            if (isPresent) {// 如果是赠品
                // For a gift row, the discount and the price field chosen by istax are cleared and
                // locked.
                setValue("pricediscount", null, rowIndex);
                setValue("oldpricediscount", null, rowIndex);
                setValue("taxprice", null, rowIndex);
                setUnEnable(rowIndex, "taxprice", "pricediscount");
            } else {// 不是赠品
                setEnable(rowIndex, "taxprice", "pricediscount");
            }
        } else {
            if (isPresent) {// 如果是赠品
                setValue("pricediscount", null, rowIndex);
                setValue("oldpricediscount", null, rowIndex);
                setValue("price", null, rowIndex);
                setUnEnable(rowIndex, "price", "pricediscount");
            } else {
                setEnable(rowIndex, "price", "pricediscount");
            }

        }
        // Non-gift rows get the default line type. Gift rows get a fixed line type that cannot be
        // changed.
        long orderLindeType = this.getDefaultOrderlinetypeId();
        if (isPresent){
            orderLindeType = 1275450424601722880L;
            setUnEnable(rowIndex, "orderlinetypeid");
        }else {
            setEnable(rowIndex, "orderlinetypeid");
        }
        setValue("orderlinetypeid", orderLindeType, rowIndex);
    }

    private void focusEntrySelectRow(int rowIndex) {
        EntryGrid entry = this.getView().getControl("itementry");
        entry.selectRows(rowIndex);
        // Selecting the row and firing the row click moves the focus to the row that broke the
        // rule.
        entry.entryRowClick(rowIndex);
    }


    // 计算辅助批准数量
    private void assistApproveQtyChange(int rowIndex) {
        // Order matters here: quantities come from the auxiliary approved quantity first, then
        // dependent values, then the copy to assistreqqty, then the inventory match.
        this.getAlgorithm().calQtysByAssistApproveQty(rowIndex);
        this.getAlgorithm().calByChange("approveqty", rowIndex);
        setValue("assistreqqty", getValue("approveassistqty", rowIndex), rowIndex);
        this.inventoryMatchByFieldKey("approveqty", rowIndex);

        // Children of a combined parent follow its approved quantity. Only the rows after rowIndex
        // are scanned, and only when the parent id is above 0.
        long entryId = this.getCombineParentId(rowIndex);
        int index = 1;

        // 组合母品的数量改变，需要改变子组合的数量
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        StringBuilder strBuilder = new StringBuilder();
        // The loop covers row indexes rowIndex+1 through size-1.
        int count = entryColl.size() - rowIndex;
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;

            DynamicObject entryDynObj = this.getRowInfo("itementry", index);
            if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                BigDecimal approveQty = BigDecimalUtil.toBigDecimal(getValue("approveqty", rowIndex));
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                // A child's quantity is the parent quantity times subitemqty. For example, 3 × 2
                // gives 6.
                this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
                this.getAlgorithm().calQtysByApproveQty(index);
                this.triggerChangeEvent = true;
                this.getAlgorithm().calByChange("approveqty", index);
                strBuilder.append(this.inventoryMatch(index));
                setValue("reqqty", getValue("approveqty", index), index);
            }
        }
        // Inventory messages from all children are shown together in one dialog.
        if (strBuilder.length() > 0) {
            this.getView().showMessage(strBuilder.toString());
        }

    }

    /**
     * 供货方未填时，按销售组织、订单渠道、销售渠道默认带出供货方、供货关系和销售渠道
     */
    private void setSupplier() {
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
        long suplierId = DynamicObjectUtils.getPkValue(getF7Value("supplierid"));
        // Fills defaults only when a sales org and an order channel are chosen and no supplier is
        // set yet.
        if (orderChannelId == 0 || saleOrgId == 0 || suplierId > 0) {
            return;
        }
        long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));

        String supplyRelation = this.getModel().getDataEntity().getString("supplyrelation");
        // 获取默认渠道授权对应的供货方（有值的条件才参与查询）
        DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(
                saleOrgId > 0 ? saleOrgId : null,
                orderChannelId > 0 ? orderChannelId : null,
                saleChannelId > 0 ? saleChannelId : null,
                supplyRelation);
        if (channelAuthDynObj != null) {
            setValue("supplierid", channelAuthDynObj.getLong("id"));// 供货方
            setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));// 供货关系
            saleChannelId = channelAuthDynObj.getLong("salechannel");
            // A sale channel of 0 is cleared rather than stored.
            setValue("salechannelid", saleChannelId > 0 ? saleChannelId : null);// 销售渠道
        }
    }

    /**
     * 方案内 enty值变更 传递改变到planEntity
     * 根据子单据体和商品单据的值去修改方案内页签信息
     */
    private void editPlanEntity(String propertyName, Object newValue, int parentRowIndex, int rowIndex) {
        // A plan-row field maps to a sub-entry field at the same position in subEntryControl, so
        // that list and subEntryControl_copy must stay in the same order.
        if (subEntryControl_copy.indexOf(propertyName)>-1){
            String rownumber = (String) getModel().getValue("sub_rownumber1", rowIndex);
            // sub_rownumber1 is "itemRow_subRow", 1-based. "2_3" selects item row index 1 and then
            // sets sub-entry row index 2.
            String[] row = rownumber.split("_");
            if (row.length>1){
                getModel().setEntryCurrentRowIndex("itementry",Integer.parseInt(row[0])-1);
                getModel().setValue(subEntryControl.get(subEntryControl_copy.indexOf(propertyName)),newValue,Integer.parseInt(row[1])-1);
            }
        }
        if (subEntryControl.indexOf(propertyName) > -1) {
            //行序。前面是商品单据体的行序，后面是子单据体行序,隔开
            String rowNum = (parentRowIndex + 1) + "_" + (rowIndex + 1);
            DynamicObjectCollection subEntryCopy = getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy)) {
                AtomicInteger index = new AtomicInteger(0);
                for (DynamicObject subCopy : subEntryCopy) {
                    int copyRowId = index.getAndIncrement();
                    if (rowNum.equals(subCopy.getString("sub_rownumber1"))) {
                        getModel().setValue(subEntryControl_copy.get(subEntryControl.indexOf(propertyName)),newValue,copyRowId);
                        // Row numbers are unique within plan rows, so only the first match is
                        // updated.
                        break;
                    }
                }
            }
        }
        if (entryControl.containsKey(propertyName)) {
            DynamicObjectCollection subEntryCopy = getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy)) {
                AtomicInteger index = new AtomicInteger(0);
                for (DynamicObject subCopy : subEntryCopy) {
                    int copyRowId = index.getAndIncrement();
                    // The prefix includes "_", so item row 1 matches "1_2" but not "10_2". Every
                    // plan row of that item gets the new value, so there is no break here.
                    if (subCopy.getString("sub_rownumber1").startsWith((rowIndex + 1) + "_")) {
                        getModel().setValue(entryControl.get(propertyName), newValue, copyRowId);
                    }
                }
            }
        }
    }

    /**
     * 根据子单据体和商品单据的值去修改方案内页签信息
     * @param isClear 是否是清除，清除时,值不写入方案内
     */
    private void updateViewPlanEntity(String[] propertyName, boolean isClear) {
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntry) {
            // seq is 1-based, while the edit works with 0-based indexes.
            int parentRowIndex = entryDynObj.getInt("seq") - 1;
            DynamicObjectCollection subEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subDynObj : subEntryColl) {
                int rowIndex = subDynObj.getInt("seq") - 1;
                for (String name : propertyName) {
                    // When clearing, null is written instead of the sub-entry value.
                    editPlanEntity(name, (isClear ? null : subDynObj.get(name)), parentRowIndex, rowIndex);
                }
            }
        }
    }


    /**
     * 修改planEntry的值
     */
    private void setSubEntryCopy() {
        // 清空方案内分录
        getModel().deleteEntryData("plane_entry");
        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        if (CommonUtils.isNull(itemEntry)) {
            getView().updateView("plane_entry");
            return;
        }
        DynamicObjectCollection subentrycopy = getModel().getEntryEntity("plane_entry");
        AtomicInteger itemIndex = new AtomicInteger(1);
        // 商品行号 -> (子分录行号 -> 方案内分录行索引)
        Map<Integer, Map<Integer, Integer>> copySeqMap = new HashMap<>();
        // 遍历商品分录，按子分录创建方案内分录行
        for (DynamicObject item : itemEntry) {
            // This counts every item row, including those skipped for having no sub-entries, so
            // the numbers match the item row positions.
            int itemRowId = itemIndex.getAndIncrement();
            DynamicObjectCollection subEntry = item.getDynamicObjectCollection("subentryentity");
            if (CommonUtils.isNull(subEntry)) {
                continue;
            }
            // Plan rows are created in one batch per item, one per sub-entry, and are filled in
            // through rowIndexs in the same order.
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("plane_entry", subEntry.size());
            AtomicInteger deleveryIndex = new AtomicInteger(1);
            int index = 0;
            // 遍历子分录，复制值
            for (DynamicObject deliveryEntry : subEntry) {
                int deliveryRowId = deleveryIndex.getAndIncrement();
                DynamicObject subentryCopyData = this.getModel().getEntryRowEntity("plane_entry", rowIndexs[index]);
                if (copySeqMap.containsKey(itemRowId)) {
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                } else {
                    copySeqMap.put(itemRowId, new HashMap<>());
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                }
                // 行号：商品行号_子分录行号
                subentryCopyData.set("sub_rownumber1", itemRowId + "_" + deliveryRowId);
                // 商品
                subentryCopyData.set("sub_itemid1", deliveryEntry.get("sub_itemid"));
                // 物料
                subentryCopyData.set("sub_materialid1", ((DynamicObject) deliveryEntry.getParent()).get("materialid"));
                // 销售属性
                subentryCopyData.set("sub_saleattrid1", deliveryEntry.get("sub_saleattrid"));
                // 希望交货日期
                subentryCopyData.set("sub_requestdate1", deliveryEntry.get("sub_requestdate"));
                // 单位
                subentryCopyData.set("sub_unitid1", deliveryEntry.get("sub_unitid"));
                // 数量
                subentryCopyData.set("sub_qty1", deliveryEntry.getBigDecimal("sub_qty"));
                // 库存组织
                subentryCopyData.set("sub_stockorgid1", deliveryEntry.get("sub_stockorgid"));
                // 仓库
                subentryCopyData.set("sub_warehouseid1", deliveryEntry.get("sub_warehouseid"));
                // 配送方式
                subentryCopyData.set("distributionmodeid1", deliveryEntry.get("distributionmodeid"));
                subentryCopyData.set("kneadtaxamount1", deliveryEntry.get("kneadtaxamount"));
                subentryCopyData.set("substandardamount1", deliveryEntry.get("substandardamount"));
                subentryCopyData.set("subremark1", deliveryEntry.get("subremark"));

                subentryCopyData.set("sub_baseunitid1", deliveryEntry.get("sub_baseunitid"));
                subentryCopyData.set("sub_baseqty1", deliveryEntry.get("sub_baseqty"));
                subentryCopyData.set("sub_assistunitid1", deliveryEntry.get("sub_assistunitid"));
                subentryCopyData.set("sub_assistqty1", deliveryEntry.get("sub_assistqty"));

                subentryCopyData.set("sub_joinorderbaseqty1", deliveryEntry.get("sub_joinorderbaseqty")); //已下单数量
                subentryCopyData.set("sub_joinorderassistqty1", deliveryEntry.get("sub_joinorderassistqty")); //已下单辅助数量
                subentryCopyData.set("sub_totalorderbaseqty1", deliveryEntry.get("sub_totalorderbaseqty")); //累计已下单数量
                subentryCopyData.set("sub_totalorderassistqty1",  deliveryEntry.get("sub_totalorderassistqty")); //累计辅助销售订单数量
                subentryCopyData.set("sub_totaloutstockbaseqty1", deliveryEntry.get("sub_totaloutstockbaseqty")); //累计出库数量
                subentryCopyData.set("sub_totaloutstockassistq1", deliveryEntry.get("sub_totaloutstockassistq")); //累计辅助出库数量
                subentryCopyData.set("sub_signedbaseqty1", deliveryEntry.get("sub_signedbaseqty")); //签收基本数量
                subentryCopyData.set("sub_signedassistqty1", deliveryEntry.get("sub_signedassistqty")); //签收辅助数量
                subentryCopyData.set("sub_totalinstockbaseqty1", deliveryEntry.get("sub_totalinstockbaseqty")); //累计入库基本数量
                subentryCopyData.set("sub_totalinstockassistqt1", deliveryEntry.get("sub_totalinstockassistqt")); //累计入库辅助数量
                subentryCopyData.set("sub_joinreturnbaseqty1", deliveryEntry.get("sub_joinreturnbaseqty")); //已下单退货数量
                subentryCopyData.set("sub_joinreturnassistqty1", deliveryEntry.get("sub_joinreturnassistqty")); //已下单辅助退货数量
                subentryCopyData.set("sub_totalreturnbaseqty1", deliveryEntry.get("sub_totalreturnbaseqty")); //累计退货基本数量
                subentryCopyData.set("sub_totalreturnassistqty1", deliveryEntry.get("sub_totalreturnassistqty")); //累计退货辅助数量
                subentryCopyData.set("sub_joinpickingqty1", deliveryEntry.get("sub_joinpickingqty")); //已拣货数量
                subentryCopyData.set("sub_totalpickingqty1", deliveryEntry.get("sub_totalpickingqty")); //累计拣货数量
                boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
                // This applies only to a bill whose entity name is ocbsoc_xsaleorder.
                if (isChangeBill) { //变更单需要设置方案内分录源分录主键
                    subentryCopyData.set("planentrysrcid1", deliveryEntry.get("planentrysrcid"));
                }
                index++;
            }
        }
        // 更新到前端
        getView().updateView("plane_entry");
        // Each sub-entry gets the index of its plan row written back. Sub-entry values are
        // addressed under the current item row, so that row is switched per item and restored
        // afterward.
        if (copySeqMap.size() > 0) {
            int oldCurrentRowId = getModel().getEntryCurrentRowIndex("itementry");
            for (Map.Entry<Integer, Map<Integer, Integer>> entry : copySeqMap.entrySet()) {
                getModel().setEntryCurrentRowIndex("itementry", entry.getKey() - 1);
                for (Map.Entry<Integer, Integer> entryCopy : entry.getValue().entrySet()) {
                    // For example, item 2, sub 1 copied to plan row index 3 sets sub_rownumber = 3
                    // on item row index 1, sub row index 0.
                    getModel().setValue("sub_rownumber", entryCopy.getValue(), entryCopy.getKey() - 1);
                }
            }
            getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
        }
    }

}
