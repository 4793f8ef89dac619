package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener,
		TabSelectListener, ISaleOrderPrivatePlugin {
	// 按子明细行号(父行号_子行号)删除对应的子单据体行
	private void deleteSubEntryCopy(int[] deleteRows) {
		Map<Integer, List<Integer>> needDeleteRow = new HashMap<>();
		if (deleteRows != null && deleteRows.length > 0) {
			for (int row : deleteRows) {
				DynamicObject deleteData =this.getModel().getEntryRowEntity("plane_entry",row);
				if(deleteData != null) {
					String rownum=deleteData.getString("sub_rownumber1");
					int parentRow=Integer.parseInt(rownum.split("_")[0])-1;
					int subRow=Integer.parseInt(rownum.split("_")[1])-1;
					if (needDeleteRow.containsKey(parentRow)) {
						needDeleteRow.get(parentRow).add(subRow);
					}else {
						needDeleteRow.put(parentRow, new ArrayList<Integer>() {
							{
								add(subRow);
							}
						});
					}
				}
			}
		} 
		// subentryentity rows belong to the current itementry row, so deletion is grouped by
		// parent: move the current row to each parent, delete its sub rows, then restore the
		// original current row.
		int oldCurrentRowId = this.getModel().getEntryCurrentRowIndex("itementry");
		if (!CommonUtils.isNull(needDeleteRow)) {
			for (Map.Entry<Integer, List<Integer>> entry : needDeleteRow.entrySet()) {
				this.getModel().setEntryCurrentRowIndex("itementry",entry.getKey());
				this.getModel().deleteEntryRows("subentryentity", entry.getValue().stream().mapToInt(Integer::valueOf).toArray());
			}
		}
		this.getView().updateView("subentryentity");
		this.getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
	}
	

	/** 执行促销匹配
	 * @param  orderId 订单id
	 */
	private void matchPromotion(long orderId) {
		// Matching is keyed by orderId, so pending edits on an order that already has an id are
		// saved first. If that save fails, nothing is matched.
		if (this.getModel().getDataChanged() && this.getModel().getDataEntity().getLong("id") > 0) {
			OperationResult result = autoSave(false);
			if (!result.isSuccess()) {
				return;
			}
		}
		DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
		// 获取符合条件的促销政策结果
		List<DynamicObject> orderPromotionEntryList =
				PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
		if (!CommonUtils.isNull(orderPromotionEntryList)) {
			createPromotionEntry(orderPromotionEntryList);
			// If any result needs the user to pick a present, the item rows wait for the
			// present_select dialog. Otherwise every present row is added at once and discounts
			// are calculated here.
			Object[] selectPresent =  orderPromotionEntryList.stream().filter(obj->obj.getBoolean("selectpresent")).toArray();
			if(!CommonUtils.isNull(selectPresent)){
				// 获取可以选择的赠品明细
				List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
						.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent")).collect(Collectors.toList());
				showPromotionPresentForm(presentDynObjList, "present_select");
			}else{
				//选择赠品
				Set<Long> selectPromEntryIdSet = promotionEntryColl.stream().filter(obj -> obj.getBoolean("promotionispresent")).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
				// 创建商品明细行
				createPresentItemEntry(promotionEntryColl,selectPromEntryIdSet);
				// 计算促销折扣
				calculatePromotionDiscount();
				this.getView().updateView("promotion_entry");
				setPromotionEntityEnable();
			}
		} else {
			this.getView().showTipNotification("无可匹配的促销政策。");
		}
		// Runs on both paths: the update time is stamped only while promotion rows exist and is
		// cleared otherwise.
		int rowCount = this.getModel().getEntryRowCount("promotion_entry");
		this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
	}

	/**
	 * 计算促销折扣
	 */
	private void calculatePromotionDiscount() {
		DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
		// 分摊金额map key:订单单据体id value: 计划抵扣额
		Map<Long, BigDecimal> planeDeductAmountMap = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotionEntryColl);
		DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
		String discountType = ChannelDeployUtil.getPromotionType();
		boolean isSelectPromotionDiscount = false;
		boolean isSelectPriceDiscount = true;
		boolean isTax = this.getBooleanValue("istax");
		// 开始分摊金额
		for (DynamicObject itemEntryObj : itemEntryColl) {
			// Promotion rows and combination child rows never receive a share of the deduction.
			if(itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid")>0){
				//促销行与组合子商品跳过分摊
				continue;
			}
			long entryId = itemEntryObj.getLong("id");
			BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
			planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
			if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
				// 折扣额暂时计算方式:含税 实价*数量 ; 不含 税 实价(税后)*数量
				BigDecimal priceDiscount = BigDecimal.ZERO;
				// priceDiscount stays zero unless the promotion type is a customer or company
				// promotion discount.
				if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
						|| PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
					if (isTax) {
						//实际数量*商品单价=实际金额
						priceDiscount = itemEntryObj.getBigDecimal("approveqty")
								.multiply(itemEntryObj.getBigDecimal("pricediscount")).setScale(10, BigDecimal.ROUND_HALF_UP);
					} else {
						// 税率百分比转为小数
						BigDecimal taxRate = itemEntryObj.getBigDecimal("taxrate");
						// Percent to fraction, two more decimals: 13.00 becomes 0.1300. With
						// pricediscount 100 and approveqty 2, the tax price is 113 and the amount
						// is 226 at scale 10.
						taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
						// 含税单价 = 不含税单价 * (1+税率)
						BigDecimal taxPrice = itemEntryObj.getBigDecimal("pricediscount")
								.multiply(BigDecimalConstants.ONE.add(taxRate));
						// 含税金额 = 数量 * 含税单价
						priceDiscount = itemEntryObj.getBigDecimal("approveqty").multiply(taxPrice).setScale(10, BigDecimal.ROUND_HALF_UP);

					}
				}
				boolean[] selectDiscount = SaleOrderBusinessHelper.getDiscountType(discountType, priceDiscount, planeDeductAmount);
				isSelectPromotionDiscount = selectDiscount[0];
				isSelectPriceDiscount = selectDiscount[1];
			}
			// Row index comes from seq, so seq must be 1-based and contiguous.
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			//当前实际促销折扣
			BigDecimal promotionDiscount = BigDecimal.ZERO;
			if (isSelectPromotionDiscount) {
				//选择使用促销折扣
				BigDecimal taxAmount;
				if (isSelectPriceDiscount) {
					taxAmount = BigDecimalUtil.toBigDecimal(this.getValue("taxamount", rowIndex));
				} else {
					taxAmount = BigDecimalUtil.toBigDecimal(this.getValue("beforetaxamount", rowIndex));
				}
				// Actual discount is the smaller of the row amount and the planned amount: 500
				// against 300 gives 300.
				if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
					// 实际折扣额 = 含税金额/不含税金额和金额与计划抵扣额的小值
					promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
					//促销金额明细设置实际折扣额 --从上往下抵扣
					setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
				}
			}
			//商品促销行设置促销折扣额
			this.setValue("promotiondiscount", promotionDiscount, rowIndex);
			// Clearing the price discount is wrapped in autoedititementry, like the other
			// programmatic item edits here.
			if (!isSelectPriceDiscount) {
				//不使用价格折扣时清空价格折扣
				this.setValue("autoedititementry", true);
				this.setValue("pricediscount", null, rowIndex);
				this.setValue("autoedititementry", false);
			}
		}
	}

	/**
	 * 设置促销金额明细分摊折扣额
	 */
	private void setActualDeductAmount(DynamicObjectCollection promotionEntryColl, long entryId,
			BigDecimal promotionDiscount) {
		// Rows are consumed top-down. Each matching row takes the smaller of its planned amount
		// and what remains, and the remainder drops by the full planned amount. A discount of 250
		// over plans 100, 200 and 50 gives 100 and 150. The remainder is then -50, so the third
		// row is left unchanged.
		int size = promotionEntryColl.size();
		for (int i = 0; i < size; i++) {
			long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
			DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
			BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
			if (orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0
					&& planeAmount.compareTo(BigDecimal.ZERO) > 0) {
				// 实际折扣额 = 折扣额 和 计划抵扣额的小值
				BigDecimal actualAmount = planeAmount.compareTo(promotionDiscount) <= 0 ? planeAmount : promotionDiscount;
				this.getModel().setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq") - 1);
				// 折扣剩余额
				promotionDiscount = promotionDiscount.subtract(planeAmount);
			}
		}
	}

	/**
	 * 创建促销金额明细
	 */
	private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList) {
		// Existing rows are replaced. Each result is copied property by property under the same
		// name, so results must use the promotion_entry type.
		this.getModel().deleteEntryData("promotion_entry");
		int size = orderPromotionEntryList.size();
		this.getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
		DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
		DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = promotionEntryColl.get(i);
			DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
			for (IDataEntityProperty iDataEntityProperty : propertyColl) {
				//先默认 同key赋值
				String key = iDataEntityProperty.getName();
				entryDynObj.set(key, orderPromotionEntry.get(key));
			}
			// Only presents awaiting a manual choice start as status "0". Every other row counts
			// as processed.
			if (orderPromotionEntry.getBoolean("promotionispresent") && orderPromotionEntry.getBoolean("selectpresent")) {
				//赠品 且 手动选择赠品 处理状态待处理
				entryDynObj.set("processstatus", "0");
			} else {
				//组合依附的折扣 以及非组合非手动选择的赠品  处理状态为已处理
				entryDynObj.set("processstatus", "1");
			}
			//设置行号
			entryDynObj.set("seq", i + 1);

		}
		this.getView().updateView("promotion_entry");
	}

	/**
	 * 展示促销赠品选择框
	 */
	private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, String actionId) {
		// An empty or null list opens no dialog. actionId comes back through the close callback.
		if (!CommonUtils.isNull(presentDynObjList)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ocbsoc_promotionpresent");
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("presentDynObjList", presentDynObjList);
			parameter.setCustomParam("amountprecision", getAmtPrecision());
			parameter.setCloseCallBack(new CloseCallBack(this,actionId));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 存在需手动选择的赠品时弹出赠品选择框
	 */
	private void autoShowPromotionPresentForm(String actionId) {
		List<DynamicObject> presentDynObjList = getManuleSelectPresentDynObjList();
		if (!CommonUtils.isNull(presentDynObjList)) {
			showPromotionPresentForm(presentDynObjList, actionId);
		}
	}

	/**
	 * 设置促销政策单据体选择赠品的行状态与手动赠品数量和赠品总金额
	 */
	private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
		Set<Long> selectPromEntryIdSet = new HashSet<>(10);
		// && binds tighter than ||. A row is collected if it is an automatic present (not
		// selectpresent) or the chosen entry. Automatic presents are collected only inside this
		// loop, so an empty jsonArray returns an empty set.
		for (Object object : jsonArray) {
			JSONObject jsonObj = (JSONObject) object;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				long promEntryId = promotionEntryDynObj.getLong("id");
				if (promotionEntryDynObj.getBoolean("promotionispresent")
						&& !promotionEntryDynObj.getBoolean("selectpresent")
						|| promEntryId == jsonObj.getLongValue("promotionentryid")) {
					selectPromEntryIdSet.add(promEntryId);
				}
				// The value is written both to the entity and through the model, so it is seen
				// both by later reads of promotionEntryColl and by the view.
				if (promEntryId == jsonObj.getLongValue("promotionentryid")) {
					int rowIndex = promotionEntryDynObj.getInt("seq") - 1;
					promotionEntryDynObj.set("presentqty", jsonObj.get("presentqty"));
					this.setValue("presentqty", jsonObj.get("presentqty"), rowIndex);
					promotionEntryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
					this.setValue("presentsumamount", jsonObj.get("presentsumamount"), rowIndex);
					this.setValue("processstatus", "1", rowIndex);
				}

			}
		}
		return selectPromEntryIdSet;
	}

	/**
	 * 创建赠品商品明细行
	 */
	private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// Only selected rows with a positive presentqty become item rows. An empty result leaves
		// the item entry untouched.
		List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(
						obj -> selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0)
				.collect(Collectors.toList());
		int entryCount = selectPresentDynObjList.size();
		if (entryCount == 0) {
			return;
		}
		this.setValue("autoedititementry", true);
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(16);
		// 收集选择商品ID
		List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p"))
				.collect(Collectors.toList());
		// 查询组合商品子商品
		DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIdList.toArray());
		if (!CommonUtils.isNull(combineItemDynColl)) {
			combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		// 获取组合子商品数量
		for (Long itemId : itemIdList) {
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
			entryCount += combineItemDynList != null ? combineItemDynList.size() : 0;
		}
		int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", entryCount);
		int index =0;
		for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
			this.setValue("processstatus", "1", promotionEntryDynObj.getInt("seq") - 1);
			long selectItemId= DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
			List<DynamicObject> combineItemDynList =combineItemDynMap.get(selectItemId);
			int rowIndex = addRowIndexs[index];
			this.setValue("ispromotion", true, rowIndex);
			//只有价格为0 的才视为赠品
			BigDecimal presentprice = promotionEntryDynObj.getBigDecimal("presentprice");
			// The row is flagged as a present only when presentprice is exactly zero. Any priced
			// row is still marked ispromotion.
			this.setValue("ispresent", BigDecimal.ZERO.compareTo(presentprice) ==0? Boolean.TRUE:Boolean.FALSE, rowIndex,true);
			if (CommonUtils.isNull(combineItemDynList)) {
				//非组合商品-
				this.setValue("itemid", selectItemId, rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index ++;
			} else {
				// A combination present uses its own row plus one row per child, so the next
				// present starts size + 1 rows later.
				fillSubItemEntryData(combineItemDynList,selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index = index +combineItemDynList.size()+ 1;
			}
		}
		this.setValue("autoedititementry", false);

	}
	
	/**
	 * 赠品商品明细行部分字段赋值
	 */
	private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
		this.setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
		this.setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
		this.setValue("approveqty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
		this.setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);

	}

	/**
	 * 删除商品促销赠品明细费赠品明细行
	 */
	private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		Set<Integer> deleteIndexSet = new HashSet<>(10);
		Set<String> promotionGroupNoSet = new HashSet<>(10);
		// 将不在选择集合里的赠品明细标记为不是赠品并标记需要删除的政策结果
		for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
			// An unchosen manual present is unflagged before the grouping below. That lets its
			// group be seen as having no present left.
			if (promotionEntryDynObj.getBoolean("promotionispresent")
					&& promotionEntryDynObj.getBoolean("selectpresent")
					&& !selectPromEntryIdSet.contains(promotionEntryDynObj.getLong("id"))) {
				deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
				promotionGroupNoSet.add(getPromotionGroupNoKey(promotionEntryDynObj));
				promotionEntryDynObj.set("promotionispresent", false);
			}
		}
		// 将不存在赠品但存在价格赠品依附的折扣政策 标记删除
		Map<String, List<DynamicObject>> promotionEntryMap = promotionEntryColl.stream()
				.collect(Collectors.groupingBy(obj -> getPromotionGroupNoKey(obj)));
		// A group left with no present loses all its rows, so discounts that depend on the removed
		// present go too. deleteIndexSet keeps a row that is marked twice from being deleted
		// twice.
		for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
			if (promotionGroupNoSet.contains(entry.getKey())) {
				List<DynamicObject> promotionDynObjList = entry.getValue();
				List<DynamicObject> presentDynObjList = promotionDynObjList.stream()
						.filter(obj -> obj.getBoolean("promotionispresent")).collect(Collectors.toList());
				if (CommonUtils.isNull(presentDynObjList)) {
					for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
						deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
					}
				}
			}
		}
		// 删除不在选择集合的政策结果
		if (!CommonUtils.isNull(deleteIndexSet)) {
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
			this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
			int rowCount = this.getModel().getEntryRowCount("promotion_entry");
			this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
			promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
			// seq is renumbered 1..n after deletion, because row indexes elsewhere are derived as
			// seq - 1.
			int seq = 1;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				promotionEntryDynObj.set("seq", seq);
				seq++;
			}
		}
	}

	/**
	 * 获取促销政策的分组唯一键
	 */
	private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
		// Groups by policy, group number and result seq: policy 101, group 7, resultseq 2 give
		// "101_7_2".
		return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid")
				+ "_" + DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_"
				+ promotionEntryDynObj.getInt("resultseq");
	}

	/**
	 * 取消促销匹配
	 */
	private void cancelMatchPromotion() {
		// All promotion rows and all ispromotion item rows are removed before the discount pass
		// below.
		DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
		if (!CommonUtils.isNull(promotionEntryColl)) {
			List<Integer> promoEntryRowIndexList =
					promotionEntryColl.stream().map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
			this.getModel().deleteEntryRows("promotion_entry",promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		// 删除促销商品行与还原实价
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<Integer> itemEntryRowIndexList =
					itemEntryColl.stream().filter(obj->obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
			if(!CommonUtils.isNull(itemEntryRowIndexList)) {
				this.getModel().deleteEntryRows("itementry",itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
			}
		}

		this.getModel().setValue("promotionupatetime", null);
		// Every remaining item row that is neither a promotion row nor a combination child gets
		// its promotiondiscount rewritten.
		calculatePromotionDiscount();

		this.setValue("autoedititementry", true);
		for (DynamicObject itemEntryObj : itemEntryColl) {
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			// Restores the price discount saved in oldpricediscount, then recalculates the
			// dependent amount for that row.
			this.setValue("pricediscount", this.getValue("oldpricediscount", rowIndex), rowIndex);
			// 重新计算回收额
			calculateRecBillAmount("taxprice", rowIndex);
		}
		this.setValue("autoedititementry", false);
		cancelPricediscountByPromotion(itemEntryColl);
		autoSave(false);
	}

	/**
	 * 获取金额精度默认保留2位小数
	 */
	private int getAmtPrecision() {
		// Two decimals are used when no settlement currency is set.
		int amountPrecision = 2;
		DynamicObject settleCurrencyDynObj = getF7Value("settlecurrencyid");
		if (settleCurrencyDynObj != null) {
			amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
		}
		return amountPrecision;
	}
}
