package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.ValidateUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Sale order edit plugin: property-change dispatch for the form and the item entry,
 * item selection, combination rows and their deletion.
 */
@SuppressWarnings("unchecked")
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

	/**
	 * Runs on every field change. checkOrderQuantity always runs first, then the per-key branch,
	 * then a shared tail (recalculation, tax price, rebate, combination sub-items, plan entries,
	 * receivable amount, sums). A branch that returns skips that whole tail.
	 */
	private void propertyChangedByData(PropertyChangedArgs e, String key, int rowIndex, Object oldValue, Object newValue) {
		checkOrderQuantity(key, rowIndex);
		switch (key) {
            case "saleorgid":
                saleOrgChanged();
                break;
            case "orderchannelid":
                // Changing the order channel clears the item, plan and promotion entries, except
                // during import, so rows built for the previous channel do not remain.
                if (!isFromImport()) {
                    //清空所有关联行
                    getModel().deleteEntryData("itementry");
                    getModel().deleteEntryData("plane_entry");
                    getModel().deleteEntryData("promotion_entry");
                    getModel().setValue("promotionupatetime",null);
                }
                orderChannelChanged();
                // Adds one blank item row back if clearing left the entry empty.
                if(!isFromImport()){
                	if(getModel().getEntryRowCount("itementry") == 0) {
                		getModel().createNewEntryRow("itementry");
                    }
                }
                // 重算合计字段
                getAlgorithm().calTotalFields();
                break;
            case "settlecurrencyid":
                changeExchangeRate();
                break;
            case "exchangeratetable":
            case "exratedate":
                changeExchangeRate();
                break;
            case "billtypeid":
                //修改单据类型
                setBillParameters();
                break;
            case "billtypedata":
                //不改变单据类型
                setDefaultValueByBillTypeData();
                break;
            case "orderdate":
                initDefaultArrivalDate();
                break;
            case "requestdate":
                //需求日期
                requestDateChange(getDateFieldValue("requestdate"), false, -1);
                break;
            case "entryrequestdate":
                //分录需求日期
                requestDateChange((Date) getValue("entryrequestdate", rowIndex), false, rowIndex);
                inventoryMatchByFieldKey("entryrequestdate", rowIndex);
                break;
            case "sub_requestdate":
                //交货明细需求日期
                requestDateChange((Date) getValue("sub_requestdate", rowIndex), true, rowIndex);
                break;
            case "entrytelephone":
                Object tel = getValue("entrytelephone", rowIndex);
                if (!StringUtils.isEmpty(tel)) {
                    // The trimmed value is written back before validation, so the stored phone
                    // never keeps surrounding spaces.
                    String telStr = tel.toString().trim();
                    setValue("entrytelephone", telStr, rowIndex);
                    CheckResult check = ValidateUtils.validPhoneNum(PhoneType.ALL, telStr);
                    if (!check.isSuccess()) {
                        // In auto-edit mode, messages are collected in the page cache, one per
                        // line, instead of showing one tip per row. The autoedititementry branch
                        // shows them later.
                        boolean autoEdit = getBooleanValue("autoedititementry");
                        String msg = MessageFormat.format("分录序号为“{0}”中的电话{1}", rowIndex + 1, check.getMsg());
                        if (!autoEdit) {
                            getView().showTipNotification(msg);
                        } else {
                            String msgStr = getPageCache().get("autoEditEntryTelephone");
                            if (CommonUtils.isNull(msgStr)) {
                                getPageCache().put("autoEditEntryTelephone", msg);
                            } else {
                                getPageCache().put("autoEditEntryTelephone", String.join("\n", msgStr, msg));
                            }
                        }
                        // An invalid phone returns here, so the shared tail below does not run for
                        // this change.
                        return;
                    }
                }
                break;
            case "autoedititementry":
            	// Shows the phone and request-date messages collected during auto-edit in a single
            	// confirm box, then clears both cache keys so they are not shown twice.
            	String msgStr = getPageCache().get("autoEditEntryTelephone");
                StringBuilder titleSb = new StringBuilder();
                StringBuilder contentSb = new StringBuilder();
                if (!CommonUtils.isNull(msgStr)) {
                	titleSb.append("电话校验失败");
                	getPageCache().put("autoEditEntryTelephone", null);
                	contentSb.append(msgStr);
                }
                String requestDateMsgStr = getPageCache().get("autoEditEntryRequestDate");
                if(!CommonUtils.isNull(requestDateMsgStr)){
                	titleSb.append("\n期望到货日期校验失败");
                	contentSb.append("\n").append(requestDateMsgStr);
                	getPageCache().put("autoEditEntryRequestDate", null);
                }
                String titileStr = titleSb.toString();
				if(!CommonUtils.isNull(titileStr)) {
					getView().showConfirm(titileStr, contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
                break;
            case "salerid":
                //业务员
                initDefaultDepartment();
                break;
            case "departmentid":
                //部门
                long departmentId = DynamicObjectUtils.getPkValue(getF7Value("departmentid"));
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
                // A region id of 0 means none was found, and it is stored as null rather than 0.
                setValue("regionid", regionId == 0 ? null : regionId);
                break;
            case "settleorgid":
                //结算组织
                setExRateTable();
                break;
            case "unit":
                unitChanged(rowIndex, key, oldValue);
                break;
            case "approveqty":
                //核准数量
                clearPaymentRecEntry();
                approveQtyChange(rowIndex);
            	setStandardAmount(rowIndex);
                break;
            case "standardprice":
            	setStandardAmount(rowIndex);
                break;
            // Change events are turned off only while the quantities derived from the sales
            // quantity are recalculated, and then turned back on.
            case "reqqty":
                //销售数量
                triggerChangeEvent = false;
                getAlgorithm().calQtysByReqQty(rowIndex);
                triggerChangeEvent = true;
                break;

            case "approveassistqty":
                //辅助单位核准数量
                assistApproveQtyChange(rowIndex);
                break;
            case "assistreqqty":
                //辅助单位销售数量
                getAlgorithm().calQtysByAssistReqQty(rowIndex);
                break;
            case "sub_qty":
                //交货数量
                getAlgorithm().calQtysBySubQty(getModel().getEntryRowEntity("subentryentity", rowIndex));
                // The delivery row is changed on the entity directly, so its base quantity is
                // pushed to the view explicitly.
                updateViewPlanEntity(new String[]{"sub_baseqty"}, false);
                break;
            case "entryreceiveaddressid":
                entryReceiveaddressChange(rowIndex);
                break;
            case "pricediscount":
                //单位折扣
                BigDecimal taxprice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
                // 单位折扣不能大于含税单价。
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    // The old value is restored, for example a discount of 120 against a tax price
                    // of 100. The last argument passes false, and the return below skips the
                    // shared tail.
                    setValue("pricediscount", oldValue, rowIndex, false);
                    getView().showTipNotification(ResManager.loadKDString("单位折扣不能大于含税单价。", "SaleOrderEdit_7", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                clearPaymentRecEntry();
                boolean autoEdit = getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    // oldpricediscount is recorded only for manual edits, never during auto-edit.
                    setValue("oldpricediscount", priceDiscount, rowIndex);
                }
                break;
            case "taxprice":
                //含税单价
                taxprice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
                // 单位折扣不能大于含税单价。
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    // The tax price gets the same check as the discount, seen from the price side:
                    // a price below the current discount is reverted.
                    setValue("taxprice", oldValue, rowIndex, false);
                    getView().showTipNotification(ResManager.loadKDString("含税单价不能小于单位折扣。", "SaleOrderEdit_8", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                break;
            case "entryreceivechannelid":
            	Object receiveChannelId = getEntryF7PKValue("itementry", "entryreceivechannelid", rowIndex);
	            setDefaultChannelAddress(receiveChannelId, rowIndex);
                // 特定单据类型下带出收货渠道默认的渠道仓库
                long channelWarehouseId = 0L ;
                if (100002L
                        == DynamicObjectUtils.getPkValue(getF7Value(getBillTypeIdKey()))) {
                    // The channel's default warehouse is looked up only for the bill type whose id
                    // is 100002.
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(DynamicObjectUtils.getPkValue(
                            getF7Value("entryreceivechannelid", rowIndex)));
                }
                	// An id of 0 or less becomes null, which clears any warehouse left from a
                	// previous channel.
                	setValueByImport("channelwarehouseid", channelWarehouseId > 0L ? channelWarehouseId : null, rowIndex);
                break;
            case "sub_stockorgid":
                //交货明细中的交货组织
                setValue("sub_warehouseid", null, rowIndex);
                break;
            case "sumreceivableamount":
                //应收合计：清空回款信息并重算未回款金额
                clearPaymentRecEntry();
                calcualteSumUnRecAmount();
                break;
            case "usedamount":
                //核销金额变更
                usedAmountChange(oldValue, rowIndex);
                clearPaymentRecEntry();
                break;
            case "itemid":
                itemChange(rowIndex);
                break;
            case "saleattrid":
                // The row's sales attribute is copied to every delivery detail row, not only the
                // ones under this row. Because entity.set bypasses the model, the grid is
                // refreshed by hand.
                DynamicObjectCollection deliveryEntryColl = getModel().getEntryEntity("subentryentity");
                if (!CommonUtils.isNull(deliveryEntryColl)) {
                    Object saleAttrIdObj = getValue("saleattrid", rowIndex);
                    for (DynamicObject entry : deliveryEntryColl) {
                        entry.set("sub_saleattrid", saleAttrIdObj);
                    }
                    getView().updateView("subentryentity");
                }
                break;
            case "receiptoffsetid":
                DynamicObject receiptOffsetDynObj = getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                setValue("accounttypeid", DynamicObjectUtils.getPkValue(receiptOffsetDynObj, "moneyaccountid"), rowIndex);
                // A new offset selection resets the used amount to 0 before the row's editability
                // is recalculated.
                setValue("usedamount", 0, rowIndex);
                setRecentryentityEnable(rowIndex);
                break;
            case "taxrateid":
                DynamicObject taxrateDynObj = getEntryF7Value("itementry", "taxrateid", rowIndex);
                // A cleared tax rate stores a rate of zero, not null.
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                setValue("taxrate", taxrate, rowIndex);
                break;
            case "materialid":
                DynamicObject materialDynObj = getEntryF7Value("itementry", "materialid", rowIndex);
                Object taxrateId = null;
                // The tax rate comes from the material only when its id there is positive.
                // Otherwise it is cleared. The auxiliary property is always cleared.
                if (materialDynObj != null && materialDynObj.getLong("taxrate_id") > 0L) {
                    //物料上维护了税率则默认带出
                    taxrateId = materialDynObj.getLong("taxrate_id");
                }
                setValueByImport("taxrateid", taxrateId, rowIndex);
                // 物料变更，辅助属性清空
                setValueByImport("auxptyid", null, rowIndex);
                break;
            case "stocktype":
                //库存类型
                inventoryMatchByFieldKey("stocktype", rowIndex);
                break;
            case "ispresent":
                setPriceByPresent(rowIndex);
                break;
            case "istax":
				// The tax-inclusive flag is on the header, so the gift-based pricing is reapplied
				// to every item row.
				int size = getModel().getEntryRowCount("itementry");
				for (int i = 0; i < size; i++) {
					setPriceByPresent(i);
				}
				break;
			case "supplyrelation":
                //供货关系
            	Object supplyRelation = getValue("supplyrelation");
                // The customer is mandatory only when the supply relation is "A".
                setMustInput("customerid", "A".equals(supplyRelation));
                setSaleChannelVisible();
                setPlaneEntrypanelVisible();
                setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
                setOrderLineTypeBySupplyRelation(supplyRelation);
                break;
            case "auxptyid":
            case "promotiondiscount":
                clearPaymentRecEntry();
                break;
            case "billamount":
                setTipMsgByBillAmount(rowIndex);
                break;
            case "orderlinetypeid":
                setOrderLineTypeEnable();
                break;
            case "availablebalance":
                setTipMsgByBillAmount(rowIndex);
                setRecentryTipMsgColor(rowIndex);
                break;
            case "isenough":
            	setRecentryTipMsgColor(rowIndex);
            	break;
            case "invoicetype":
                //开票类型
                setFeildMustInputByInvoiceType();
                break;
            case "balancechannelid":
                // 存储开票渠道
                DynamicObjectCollection itemEntryColl = getModel()
                        .getEntryEntity("itementry");
                long balanceChannelId = DynamicObjectUtils.getPkValue(getF7Value(
                        "balancechannelid"));
                long channelId = DynamicObjectUtils.getPkValue(getF7Value(
                        "orderchannelid"));
                int entryCount = itemEntryColl.size();
                // Each row's invoice channel becomes the balance channel when one is set (id > 0).
                // Otherwise it falls back to the order channel.
                for (int index = 0; index < entryCount; index++) {
                    setValue("invoicechannelid",
                            balanceChannelId > 0 ? balanceChannelId : channelId,
                            index);
                }
                break;
            case "vehicleid":
                // 车辆
                long vehicleId = DynamicObjectUtils.getPkValue(getF7Value(
                        "vehicleid"));
                // The delivery way is "B" when a vehicle is chosen and "A" when it is cleared.
                setValue("deliveryway", vehicleId > 0 ? "B" : "A");

                break;
            case "supplierid":
                // 供应商
                initPayType();
                initDefaultArrivalDate();
                break;
            default:
                break;
        }

        // Recalculation and tax price fetching are skipped during import, so imported values are
        // kept.
        if (!isFromImport()) {
			// 按变更字段重算相关数量
			getAlgorithm().calByChange(e);
			// 抓取含税单价
			fetchTaxPrice(key, rowIndex);
		}
        /**
         * ========================
         *  返利逻辑
         * ========================
         */
        getRebateAccountAmountInfo(key, rowIndex);
        // 套餐子项字段处理
        setCombineSubItemField(key, rowIndex);
        if (!isFromImport() && e != null && e.getProperty() != null){
			String propertyName = e.getProperty().getName();
			// Only the first change in the change set gives the parent row index passed to the
			// plan entries.
			int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
			editPlanEntity(propertyName, newValue, parentRowIndex, rowIndex);
		}
        calculateRecBillAmount(key, rowIndex);
        setItemEntrySumFiled(key);
  
    }

	/**
	 * After the normal item handling, combination rows are rebuilt for the row's single item. A
	 * cleared item passes an empty array, which only removes the old sub-item rows.
	 */
	private void itemChange(int rowIndex){
        normalItemChange(rowIndex);
        /**
         * ========================
         *  平台套餐逻辑
         * ========================
         */
        List<Object> itemIdList = new ArrayList<>(1);
        Object itemId = getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId != null) {
            itemIdList.add(itemId);
        }
        combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), rowIndex, true);
        focusEntrySelectRow(rowIndex);
	}

    /**
     * 非套餐/子项物料变化
     */
    private void normalItemChange(int rowIndex) {
        setItemEntityFieldInfo(rowIndex);
        // 套餐ID统一设置为空
        setValue("combinationid", null, rowIndex);
        // The approved quantity is recalculated before the sales quantity, and this order is kept.
        getAlgorithm().calQtysByApproveQty(rowIndex);
        getAlgorithm().calQtysByReqQty(rowIndex);
        /** 匹配库存 */
        inventoryMatchByFieldKey("itemid", rowIndex);
    }

    /**
     * 按所选物料重建套餐子项行
     */
    private void combineItemChange(Long[] selectItemIds, int currentRowIndex, boolean isEditRow) {
        // 删除当前行的套餐子项行
        removeCombineEntry(new int[]{currentRowIndex}, false);
        // Old sub-item rows are removed first. Only rows after the current row are deleted, so
        // currentRowIndex still points to the same row.
        if (CommonUtils.isNull(selectItemIds)) {
            return;
        }
        DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(selectItemIds);
        int size = combineItemDynColl.size();
        Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
        if (!CommonUtils.isNull(combineItemDynColl)) {
            combineItemDynMap = combineItemDynColl.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
        }
        // Rows needed are all sub-items plus one row per selected item, minus the current row,
        // which is reused. Example: two items, the first with 3 sub-items and the second with
        // none, gives 3 + 2 = 5 rows, so 4 are inserted. The layout is then parent, 3 subs, second
        // item.
        int iAddRow = currentRowIndex + 1;
        List<DynamicObject> combineItemDynList = null;
        // 获取新增行数
        int entryCount = size + selectItemIds.length;
        // 批量插入分录
        for (int i = 1; i < entryCount; i++) {
            getModel().insertEntryRow("itementry", iAddRow++);
        }
        // Rows are filled in selection order. Each item advances the index by 1 plus its sub-item
        // count, which matches the insertion count above.
        for (long selectItemId : selectItemIds) {
            combineItemDynList = combineItemDynMap.get(selectItemId);
            if (CommonUtils.isNull(combineItemDynList)) {
                /** 该物料没有套餐子项 */
                if (!isEditRow) {
                    // When the row was edited by hand its item is already set. Only rows added for
                    // a multi-item selection get the item and the normal handling.
                    setValue("itemid", selectItemId, currentRowIndex, false);
                    normalItemChange(currentRowIndex);
                    fetchTaxPrice(currentRowIndex,entryCount);
                }
                currentRowIndex += 1;
            } else {
                /** 填充套餐项物料的套餐子项数据 */
                fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), currentRowIndex);
                fetchTaxPrice(currentRowIndex,entryCount);
                currentRowIndex += combineItemDynList.size() + 1;
            }
        }
    }

    /**
     * 填充套餐项物料的套餐子项数据
     *
     * @param combineItemDynList 套餐子项
     * @param comParentItemId 套餐父项物料
     * @param combinationId 套餐ID
     * @param currentRowIndex 套餐父行行号
     */
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId, long combinationId, int currentRowIndex) {
        // The last argument is false on the parent row's item, so this write does not go through
        // the itemid change branch again.
        setValue("itemid", comParentItemId, currentRowIndex, false);
        // 设置分录物料相关字段
        setItemEntityFieldInfo(currentRowIndex);
        // 套餐子项字段取自套餐父行
        Object operationModeId = getF7PKValue("operationmodeid", currentRowIndex);
        Object saleAttrId = getF7PKValue("saleattrid", currentRowIndex);
        Object stockTypeId = getF7PKValue("stocktype", currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);
        DynamicObject orderLindeTypeDynObj = getF7Value("orderlinetypeid", currentRowIndex);
        // The line type flags are read once from the parent row and copied to every sub-item row.
        boolean isSale = false, isRebate = false, isBudget = false;
        if (orderLindeTypeDynObj != null) {
            isSale = orderLindeTypeDynObj.getBoolean("issale");
            isRebate = orderLindeTypeDynObj.getBoolean("isrebate");
            isBudget = orderLindeTypeDynObj.getBoolean("isbudget");
        }
        // 设置套餐ID
        setValue("combinationid", combinationId, currentRowIndex, false);
        // 套餐项父项核准数量设置为空
        setValueByImport("approveqty", null, currentRowIndex, true);
        // 为套餐父行生成分录ID，供子项关联
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry").addNew();
        // A parent row that is not yet saved has no entry id. One is generated from the entry
        // type's alias and set on the row. Sub-items point to it through combineparentid, and
        // getDeleteIndexSet matches on it.
        long genLongId = DB.genLongId(((EntryType) newEntry.getDataEntityType()).getAlias());
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryRow.set("id", genLongId);
        // 子项沿用父行的赠品、促销标识
        boolean isPresent = getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = getBooleanValue("ispromotion", currentRowIndex);
        // Sub-item rows start right after the parent row and must already exist, inserted by
        // combineItemChange.
        currentRowIndex += 1;
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            setValue("combineparentid", genLongId, currentRowIndex, false);
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex, false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
            setValue("ispresent", isPresent, currentRowIndex, true);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            // 套餐子项字段取自套餐父行
            setValue("operationmodeid", operationModeId, currentRowIndex, false);
            setValue("saleattrid", saleAttrId, currentRowIndex, false);
            setValue("stocktype", stockTypeId, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);
            setValue("issale", isSale, currentRowIndex, false);
            setValue("isrebate", isRebate, currentRowIndex, false);
            setValue("isbudget", isBudget, currentRowIndex, false);
            // Events are switched back on after each sub-item's fields are set, before its
            // quantity is computed.
            triggerChangeEvent = true;
            // 设置套餐子项物料数量
            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);
            long auxptyid = subItemDynObj.getLong("materialassist");
            // The auxiliary property is set again only after loading references, when the sub-item
            // has one (id > 0).
            if (auxptyid > 0) {
                // 设置套餐辅助属性值
                BusinessDataServiceHelper.loadRefence(new Object[]{subItemDynObj}, subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
                triggerChangeEvent = true;
            }
            currentRowIndex += 1;
        }
    }
    
    /**
     * Removes the sub-item rows that belong to the given rows, and the rows themselves when
     * deleteCurrentRow is set.
     */
    private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow) {
        Set<Integer> deleteIndexSet = getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
        if (!CommonUtils.isNull(deleteIndexSet)) {
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(i -> i.intValue()).toArray();
            // The deletion runs between beginInit and endInit, so the grid is refreshed explicitly
            // afterwards.
            getModel().beginInit();
            getModel().deleteEntryRows("itementry", deleteIndexs);
            getModel().endInit();
            getView().updateView("itementry");
        }
    }

    /**
     * 获取被删除的套餐（母）行 或 套餐子项
     */
    private Set<Integer> getDeleteIndexSet(int[] currentRowIndexs, boolean deleteCurrentRow) {
        // A set is used so a row found from several parent indexes is deleted only once.
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for (int currentRowIndex : currentRowIndexs) {
            //找出以当前行为套餐父行的子项行
            DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            if (deleteCurrentRow) {
                deleteIndexSet.add(currentRowIndex);
            }
            // A row without a positive entry id cannot be a combination parent, so nothing after
            // it is scanned.
            if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0) {
                int index = 1;
                DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
                // Scans from the row after the parent to the last row. Example: 6 rows and a
                // parent at 2 give count 4, so rows 3, 4 and 5 are checked.
                int count = entryColl.size() - currentRowIndex;
                for (int i = 1; i < count; i++) {
                    index = currentRowIndex + i;
                    DynamicObject entryDynObj = getRowInfo("itementry", index);
                    // Matching is by parent entry id across all later rows, not only the ones
                    // directly below.
                    if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
                        deleteIndexSet.add(index);

                    }
                }
            }
        }
        return deleteIndexSet;
    }
    
}
