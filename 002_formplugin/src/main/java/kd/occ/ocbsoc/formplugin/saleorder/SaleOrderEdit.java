package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
		CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

	private Map<String, Object> tempCache = new HashMap<String, Object>();
	private SaleOrderAlgorithmForForm orderAlgo = null;

	private static final String SPLITKEY = "&";

	private static final String PLANE_ENTRYPANEL = "plane_entrypanel";

	private static final String PARAM_ISDIRECTSUBMIT = "isdirectsubmit";

	/**
	 * Lists the same fields in the same order as subEntryControl, each key with a trailing 1.
	 */
	private static final List<String> subEntryControl_copy = Arrays.asList("sub_itemid1", "sub_requestdate1",
			"sub_unitid1", "sub_qty1", "sub_stockorgid1", "sub_warehouseid1", "distributionmodeid1", "kneadtaxamount1",
			"substandardamount1", "subremark1", "sub_saleattrid1", "sub_baseqty1", "sub_assistqty1");

	private static final List<String> subEntryControl = Arrays.asList("sub_itemid", "sub_requestdate", "sub_unitid",
			"sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount", "substandardamount",
			"subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty");

	/**
	 * Maps item entry fields to their counterpart fields with the trailing 1.
	 */
	private static final Map<String, String> entryControl = new HashMap<String, String>() {
		{
			put("itemid", "sub_itemid1");

			put("saleattrid", "sub_saleattrid1");

			put("unit", "sub_unitid1");

			put("approvebaseqty", "sub_baseqty1");
		}
	};

	private static final String fieldStrs[] = { "promotiondiscount", "recdiscount", "discountamount", "taxamount",
			"tax", "amount", "amount", "standardamount", "beforetaxamount", "localtaxamount", "localtax", "localamount",

			"reqqty", "approveqty", "reqbaseqty", "approvebaseqty", "assistreqqty", "approveassistqty" };

	private SaleOrderAlgorithmForForm getAlgorithm() {
		// Created on first use with the current view and reused for the rest of this plugin's
		// life.
		if (this.orderAlgo == null) {
			this.orderAlgo = new SaleOrderAlgorithmForForm(this.getView());
		}
		return this.orderAlgo;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Imported bills keep their imported values, so these defaults are set only for bills
		// created in the form.
		if (!isFromImport()) {
			saleOrgChanged();
			this.setValue("exratedate", DateUtil.getNowDate());

			this.setValue("billtypedata", this.getValue(getBillTypeIdKey()));
			this.setValue("requestdate", DateUtil.getNowDate());
		}
	}

	/**
	 * 重写赋回单据值。
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		exChangeRateEnable();

		boolean isCreateNew = isNewCreate();
		if (isCreateNew) {

			// A new bill gets its receipt amounts calculated for every item row that already has
			// an order line type.
			createRecEntityNewEntryRow();

			DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
			int size = itemEntryColl.size();
			for (int i = 0; i < size; i++) {
				long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", i));
				if (orderLineTypeId > 0) {
					calculateRecBillAmount("orderlinetypeid", i);
				}
			}

		}

		DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
		for (DynamicObject recEntryDynObj : recEntityColl) {
			// Flips joinamount when it and usedamount have opposite signs, so both carry the same
			// sign. For example, joinamount -100 with usedamount 30 becomes 100. A zero on either
			// side leaves the row unchanged.
			if ((BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("joinamount")) > 0
					&& BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("usedamount")) < 0)
					|| (BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("joinamount")) < 0
							&& BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("usedamount")) > 0))
				recEntryDynObj.set("joinamount", BigDecimal.ZERO.subtract(recEntryDynObj.getBigDecimal("joinamount")));

			if (!isCreateNew) {
				// seq is 1-based while row indexes are 0-based, so seq 3 maps to row 2.
				setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
			}
		}
		// Balance info is loaded for row 0 only, and only when receipt rows exist.
		if (!CommonUtils.isNull(recEntityColl)) {
			getRebateAccountAmountInfo("orderchannelid", 0);
			this.getView().updateView("recentryentity");
		}

		setReserveItemEntryVisible();
		setSubEntryCopy();
		Object billtypeData = this.getF7Value("billtypedata");
		// When billtypedata is empty, it is filled from billtypeid.
		if (billtypeData == null) {
			Object billtypeId = this.getF7Value("billtypeid");
			this.setValue("billtypedata", billtypeId, false);
		}
		this.triggerChangeEvent = true;

		if (!isCreateNew) {
			// Clears the modified flag so that values set while binding an existing bill, such as
			// the joinamount sign flip above, do not count as user edits.
			this.getModel().setDataChanged(false);
		}
		setPromotionEntityEnable();
		//是否必填
		this.setMustInput("customerid", "A".equals(this.getValue("supplyrelation")));
		setSaleChannelVisible();
		this.setFiledEnableAndVisible();
		setPlaneEntrypanelVisible();
		setOrderLineTypeVisibleBySupplyRelation(this.getValue("supplyrelation"));
		setMustInput("billtypedata", true);
		setBillTypeEnable();

		setItemEntrySumFiled("approveqty");
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		//清空收款分录，营销分录
		getModel().deleteEntryData("recentryentity");
		getModel().deleteEntryData("promotion_entry");

		//根据规则设置默认值
		this.setValue("exratedate", DateUtil.getNowDate());
		// Each channel field below falls back to the order channel when the order channel has no
		// channel of that kind set (pk not above 0).
		Object orderChannelId = this.getF7PKValue("orderchannelid");
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
		long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
		long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
		this.setValue("rebatechannelid", rebateChannelId > 0 ? rebateChannelId : orderChannelId);
		this.setValue("businesschannelid", businessChannelId > 0 ? businessChannelId : orderChannelId);

		long channelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		Object vehicleid = null;
		if (channelId > 0) {
			// The first vehicle of the order channel is used. Delivery way B is set when a vehicle
			// is found and A when none is.
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if (!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		this.setValue("vehicleid", vehicleid);
		this.setValue("deliveryway", vehicleid != null ? "B" : "A");
		Object valetOrder = this.getValue("isvaletorder");
		boolean isValetOrder = "1".equals(valetOrder);

		if (isValetOrder) {
			this.setValue("salechannelid", null);
		}
		long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
		setValueByImport("balancechannelid", balanceChannelId > 0 ? balanceChannelId : orderChannelId);
		long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
		setValueByImport("pricechannelid", priceChannelId > 0 ? priceChannelId : orderChannelId);
		this.setValue("iscontrolorderqty",
				DynamicObjectUtils.getBoolean(orderChannelDynObj, "iscontrolorderqty"));
		setSupplier();

		// 重新计算到货日期
		initDefaultArrivalDate();

		verifySaleControlItemId();

		//明细分录设置值
		int size = this.getModel().getEntryRowCount("itementry");
		DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
		boolean isSale = false;
		boolean isRebate = false;
		boolean isBudget = false;
		setOrderLineTypeBySupplyRelation(this.getValue("supplyrelation"));
		// The three flags are declared outside this loop, so a row without an order line type
		// keeps the flags of the last earlier row that had one.
		for (int i = 0; i < size; i++) {
			this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), i);
			copyCombineEntry(itemEntryColl, i);

			//重新带出价格
			fetchTaxPrice("approveqty", i);
			this.getAlgorithm().calByEntryChange("approveqty", i);

			DynamicObject entryDynObj = (DynamicObject) itemEntryColl.get(i);
			//清空对应的搭赠分录
			entryDynObj.getDynamicObjectCollection("subentryentity").clear();

			//设置三个标识位
			DynamicObject orderLindeTypeDynObj = entryDynObj.getDynamicObject("orderlinetypeid");
			if (orderLindeTypeDynObj != null) {
				isSale = orderLindeTypeDynObj.getBoolean("issale");
				isRebate = orderLindeTypeDynObj.getBoolean("isrebate");
				isBudget = orderLindeTypeDynObj.getBoolean("isbudget");
			}
			this.setValue("issale", isSale, i);
			this.setValue("isrebate", isRebate, i);
			this.setValue("isbudget", isBudget, i);
			setIsKneadPrice(i);
			DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
			if (itemDynObj != null) {
				this.setValue("isspecifykneadprice", itemDynObj.getBoolean("isspecifykneadprice"), i);
				this.setValue("kneadprice", itemDynObj.getBigDecimal("kneadprice"), i);
			}
		}
		// Promotion rows are removed only after the loop, so the index-based calls inside the loop
		// see every row in its original position.
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<DynamicObject> dynObjList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
					.collect(Collectors.toList());
			if (!CommonUtils.isNull(dynObjList)) {
				itemEntryColl.removeAll(dynObjList);
			}
		}

		//刷新搭赠分录
		this.getView().updateView("subentryentity");

		this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// When rows remain, the amounts are recalculated from row 0 through taxprice. When the
		// entry is empty, only the header totals are recalculated.
		switch (key) {
		case "deleteentry":
			int entryRowCount = this.getModel().getEntryRowCount("itementry");
			if (entryRowCount > 0) {
				//删除一行后，重算含税金额
				getAlgorithm().calByChange("taxprice", 0);
			} else {
				//明细分录为空，计算表头整单金额
				getAlgorithm().calTotalFields();
			}
			break;
		case "rec_deleteentry":
			//汇总收款分录使用金额
			BigDecimal sumUsedAmount = this.getAlgorithm().sumRecEntryUsedAmount();
			this.getModel().setValue("sumrecamount", sumUsedAmount);

			getAlgorithm().calTotalFields();
			break;
		case "save":
		case "submit":
			this.getView().updateView("modifier");
			this.getView().updateView("modifytime");
			boolean isSuccess = e.getOperationResult().isSuccess();
			// A failed save or submit returns a SUBMIT status to DRAFT and keeps any other status
			// as it is.
			if (!isSuccess) {
				String billStatus = this.getModel().getDataEntity().getString("billstatus");
				this.getModel().setValue("billstatus",
						(SaleOrderStatus.SUBMIT.getValue().equals(billStatus) ? SaleOrderStatus.DRAFT.getValue() : billStatus));
			}

			DynamicObjectCollection subentrycopy = getModel().getEntryEntity("plane_entry");
			DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
			DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
			DynamicObjectCollection planeEntryColl = getModel().getEntryEntity("plane_entry");
			// After a successful save or submit, the page is refreshed when plane_entry is empty,
			// or when promotion rows exist and the item and plane row counts differ. Otherwise
			// only the rebate balance is reloaded.
			if (isSuccess && (CommonUtils.isNull(subentrycopy) || !(CommonUtils.isNull(promotionEntryColl)
					|| itemEntryColl.size() == planeEntryColl.size()))) {
				getView().invokeOperation("refresh");
			} else if (isSuccess) {
				getRebateAccountAmountInfo("balancechannelid", 0);
			}
			if (("submit".equalsIgnoreCase(key))) {
				updateViewPlanEntity(new String[] { "kneadtaxamount", "substandardamount" },
						("unsubmit".equals(key) || "unaudit".equals(key)));
			}
			if (isSuccess && "save".equalsIgnoreCase(key)) {
				getView().updateView("promotion_entry");
				AbstractOperate operate = (AbstractOperate) e.getSource();
				// The present popup after save is skipped when submit has set ignoreautopromotion
				// on the operation, and also during a direct submit. When the popup is shown, the
				// standard success message is hidden.
				if (isShowPresent()
						&& !operate.getOption().containsVariable("ignoreautopromotion")
						&& CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
					e.getOperationResult().setShowMessage(false);
					autoShowPromotionPresentForm("save");
				}
			}
			break;
		case "unsubmit":
		case "audit":
		case "unaudit":
			updateViewPlanEntity(new String[] { "kneadtaxamount", "substandardamount" },
					("unsubmit".equals(key) || "unaudit".equals(key)));
			getRebateAccountAmountInfo("balancechannelid", 0);
			break;
		case "refresh":
			getRebateAccountAmountInfo("balancechannelid", 0);
			reLoadPage();
			this.getPageCache().put("refresh", "1");

			loadDeliveryRecorInnerTbPage();
			break;
		case "first":
		case "last":
		case "next":
		case "previous":
			if (!CommonUtils.isNull(this.getPageCache().get("loadtb-deliveryrecordtb"))) {
				this.getPageCache().remove("loadtb-deliveryrecordtb");
			}
			Tab tab = this.getView().getControl("tabap1");
			tab.activeTab("tabpageap1");
			break;
		case "invetoryquery":
			invetoryQuery();
			break;
		case "viewaccountbalance":
			showViewAccountBalance();
			break;
		case "viewitembalance":
			showViewItemBalance();
			break;
		case "refreshbalance":
			// Needs a numeric row index cached under operationcolumnap. Integer.parseInt throws
			// NumberFormatException when the key is missing or not a number.
			int rowIndex = Integer.parseInt(getPageCache().get("operationcolumnap"));
			getRebateAccountAmountInfo("orderchannelid", rowIndex);
			break;
		case "bizclose":
		case "bizunclose":
			getRebateAccountAmountInfo("balancechannelid", 0);
			break;
		default:

		}
		// These enable, visibility and sum updates run after every operation, including keys not
		// listed above.
		this.setReserveItemEntryVisible();
		this.setPromotionEntityEnable();
		DynamicObjectCollection recEntityColl = getModel().getEntryEntity("recentryentity");
		setRecentryentityEnable(recEntityColl);
		this.setFiledEnableAndVisible();
		setItemEntrySumFiled("approveqty");

	}

	/**
	 * 注册监听。
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册F7基础资料控件监听
		this.addF7Listener(this,
				new String[] { "salechannelid", "orderchannelid", "salerid", "departmentid", "entryreceiveaddressid",
						"itemid", "unit", "assistunitid", "settleorgid", "entryreceivechannelid", "sub_stockorgid",
						"sub_warehouseid", "sub_warehouseid1", "billtypeid", "accounttypeid", "receiptoffsetid",
						"taxrateid", "sub_stockorgid1", "regionid", "orderlinetypeid", "invoeicetakerid",
						"channelwarehouseid", "billtypedata" });

		Toolbar toolbar = this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}

		Toolbar deliverToolbar = this.getView().getControl("tbdeliverentry");
		if (deliverToolbar != null) {
			deliverToolbar.addItemClickListener(this);
		}

		Toolbar planeDeliverToolbar = this.getView().getControl("plane_tbdeliverentry");
		if (planeDeliverToolbar != null) {
			planeDeliverToolbar.addItemClickListener(this);
		}

		EntryGrid entry = this.getControl("itementry");
		if (entry != null) {
			entry.addRowClickListener(this);//订货明细分录行点击
		}

		EntryGrid recEntry = this.getControl("recentryentity");
		if (recEntry != null) {
			recEntry.addCellClickListener(this);
		}

		this.addTabSelectListener(this, new String[] { "tabap1" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate operate = (AbstractOperate) e.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case "save":
			setSupplier();
			break;
		case "submit":
			//促销分录为空且非直接提交时，先匹配促销
			DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
			// Promotions are matched before submit only when the promotion entry is empty and the
			// submit is not direct.
			if (CommonUtils.isNull(promotionEntryColl)
					&& CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
				SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(
						this.getModel().getDataEntity(true));
				matchPromotion.matchPromotion();
				this.getView().updateView("promotion_entry");
			}
			// The direct-submit flag is used up here, so it applies to a single submit.
			if (!CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
				this.getPageCache().remove(PARAM_ISDIRECTSUBMIT);
			}
			// The submit is cancelled and the present form opens instead. The operation still gets
			// ignoreautopromotion below.
			if (isShowPresent()) {
				e.setCancel(true);
				autoShowPromotionPresentForm("submit");
			}
			//提交操作参数增加不自动弹窗促销赠品
			operate.getOption().setVariableValue("ignoreautopromotion", "true");
			setSupplier();
			break;
		default:

		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Adding gift sub rows can move the focus of the item entry, so the row focused before the
		// add is restored afterwards.
		int oldFocusRow = this.getModel().getEntryCurrentRowIndex("itementry");
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		switch (entryName) {
		case "subentryentity":
			setNewSubRowInfo(rowDataEntities);
			setSubEntryCopy();
			this.getModel().setEntryCurrentRowIndex("itementry", oldFocusRow);
			break;
		case "itementry":
			DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				this.setValue("entryreceivechannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj), rowIndex);
				this.setValue("invoicechannelid", DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid")), rowIndex);
				this.setValue("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), rowIndex);
				this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), rowIndex);
				// Supply relation B always gets this fixed order line type. Every other relation
				// gets the default one.
				if ("B".equals(this.getValue("supplyrelation"))) {
					this.setValue("orderlinetypeid", 1275450144497713152L, rowIndex);
				} else {
					this.setValue("orderlinetypeid", getDefaultOrderlinetypeId(), rowIndex);
				}
			}
			break;
		default:
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		EntryProp prop = e.getEntryProp();
		if ("itementry".equals(prop.getName())) {
			// The first row delete on a bill that has been promotion-matched is cancelled. It sets
			// autodeleterow and asks for confirmation, and that flag lets a later delete pass this
			// check.
			boolean autoDeleteRow = (boolean) getBooleanValue("autodeleterow");
			if (!autoDeleteRow) {
				Date promotionUpateTime = (Date) getDateFieldValue("promotionupatetime");
				if (promotionUpateTime != null) {
					this.setValue("autodeleterow", true);
					e.setCancel(true);
					showCancelmatchPromotionConfirm("");
					return;
				}
			}

			int[] rowIndexs = e.getRowIndexs();
			boolean isCancel = false;
			boolean isContainSubComb = false;
			// The loop stops at the first row that is a combination child or a combination parent,
			// so at most one of the two flags is set.
			for (int rowIndex : rowIndexs) {

				Object obj = this.getValue("combineparentid", rowIndex);
				// A null combineparentid counts as 0, which means the row is not a combination
				// child.
				long combineParentId = (obj != null ? (long) obj : 0);
				if (combineParentId > 0) {
					isContainSubComb = true;
					break;
				}

				DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
				if (isCombEntry(itemDynObj)) {
					isCancel = true;
					break;
				}
			}
			// Both cases cancel the grid delete. Parent combination rows are then removed through
			// removeCombineEntry instead.
			e.setCancel(isCancel || isContainSubComb);
			//提示含有子组合商品行，不能删除
			if (isContainSubComb) {
				this.getView().showMessage(ResManager.loadKDString("请选择组合商品中的父件商品行进行删行操作。",
						"SaleOrderEdit_22", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}

			if (isCancel) {
				removeCombineEntry(rowIndexs, true);
				setSubEntryCopy();
			}
		} else if ("recentryentity".equals(prop.getName())) {
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				DynamicObject offsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
				// A single row whose offset type is "2" cancels the delete of every selected row.
				if ("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))) {
					e.setCancel(true);
					this.getView().showMessage("不能删除收款抵扣类型为预付款的分录行。");
				}
			}
		}
	}

}
