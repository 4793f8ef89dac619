/*
 * Runs the sales order edit form by answering its lifecycle, import, property-change, row,
 * toolbar, F7, confirm and close events. It keeps the header, the item rows and their combination
 * child rows, each item row's delivery plan rows, the flat plan copy in plane_entry, the promotion
 * rows and the receipt rows in step with each other. Most edits go through propertyChanged and
 * then propertyChangedByData: a handler for the field, then recalculation, a price fetch, a
 * balance refresh, combination propagation, plan sync and receipt amounts. The inherited
 * triggerChangeEvent flag is switched off around batch writes so they do not run that chain again.
 * Page cache keys carry state between events and dialogs.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.OcocicHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.PhoneType;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.CustomerSalerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.common.util.ValidateUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * Acts as its own listener for F7 pickers, item row clicks, receipt cell clicks and tab switches.
 * registerListener attaches it to each of those controls, and the event methods below get those
 * callbacks as well as the form and model events of the base plugin.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
		CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

	// 导入时查询的基础资料缓存，避免重复查询
	private Map<String, Object> tempCache = new HashMap<String, Object>();
	/**
	 * Created on first use by getAlgorithm and bound to this view, so all quantity, amount and
	 * total calculations share one instance for the life of the plugin.
	 */
	private SaleOrderAlgorithmForForm orderAlgo = null;

	/**
	 * Separates the message text from the suggested quantity in the string built by
	 * getOrderQuantityMsg. checkOrderQuantity splits on it, so a value such as "…&8" yields the
	 * text and 8.
	 */
	private static final String SPLITKEY = "&";

	/**
	 * Container key shown or hidden with the gendeliverplan button by setPlaneEntrypanelVisible.
	 * It is visible only when the supply relation is A.
	 */
	private static final String PLANE_ENTRYPANEL = "plane_entrypanel";

	/**
	 * Page cache key holding "true" while a submit should skip automatic promotion matching and
	 * the present dialog. It is set by bar_submit and by the submit branch of the present
	 * callback, and beforeDoOperation removes it once the submit has read it.
	 */
	private static final String PARAM_ISDIRECTSUBMIT = "isdirectsubmit";

	/**
	 * plane_entry field names paired by position with subEntryControl. editPlanEntity turns a name
	 * into its partner through indexOf, so both lists must keep the same order and length,
	 * thirteen entries each.
	 */
	private static final List<String> subEntryControl_copy = Arrays.asList("sub_itemid1", "sub_requestdate1",
			"sub_unitid1", "sub_qty1", "sub_stockorgid1", "sub_warehouseid1", "distributionmodeid1", "kneadtaxamount1",
			"substandardamount1", "subremark1", "sub_saleattrid1", "sub_baseqty1", "sub_assistqty1");

	// 源数据控制集合 字段
	private static final List<String> subEntryControl = Arrays.asList("sub_itemid", "sub_requestdate", "sub_unitid",
			"sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount", "substandardamount",
			"subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty");

	/**
	 * Maps item entry fields to their counterpart fields with the trailing 1.
	 */
	// 用于直接更新 订单分录
	private static final Map<String, String> entryControl = new HashMap<String, String>() {
		{
			// 用于直接更新 订单分录-商品字段
			put("itemid", "sub_itemid1");
			// 用于直接更新 订单分录-销售属性字段
			put("saleattrid", "sub_saleattrid1");
			// 用于直接更新 订单分录-单位字段
			put("unit", "sub_unitid1");

			// Maps the item row's approved base quantity onto sub_baseqty1 of every plan copy row
			// whose row number starts with that item row's number.
			put("approvebaseqty", "sub_baseqty1");
		}
	};

	/**
	 * Fields whose footer sums setItemEntrySumFiled rewrites. A change to any listed key refreshes
	 * the sums of all of them, and a change to any other key is ignored.
	 */
	private static final String fieldStrs[] = { "promotiondiscount", "recdiscount", "discountamount", "taxamount",
			"tax", "amount", "amount", "standardamount", "beforetaxamount", "localtaxamount", "localtax", "localamount",

			"reqqty", "approveqty", "reqbaseqty", "approvebaseqty", "assistreqqty", "approveassistqty" };

	/**
	 * Builds the shared algorithm object on first call, so callers never see null even when they
	 * run before any event has touched it.
	 */
	private SaleOrderAlgorithmForForm getAlgorithm() {
		if (this.orderAlgo == null) {
			this.orderAlgo = new SaleOrderAlgorithmForForm(this.getView());
		}
		return this.orderAlgo;
	}

	/**
	 * A new bill that is not an import gets its settlement org, today as exchange rate date and
	 * request date, and its bill type copied into billtypedata. afterImportData sets these
	 * defaults itself for imports.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (!isFromImport()) {
			saleOrgChanged();
			this.setValue("exratedate", DateUtil.getNowDate());

			// billtypedata mirrors the bill type field whose key the base plugin reports; the F7
			// filter and the defaulting code work on the mirror.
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

	/**
	 * Runs once the model is bound to the view: it sets up the receipt rows, fixes their signs,
	 * refreshes balances and then applies every visibility, enable and mandatory rule.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		exChangeRateEnable();

		boolean isCreateNew = isNewCreate();
		if (isCreateNew) {

			// A new bill gets one receipt row per offset type. Every item row that already has a
			// line type then has its receipt bill amount computed, which fills billamount on the
			// matching receipt rows.
			createRecEntityNewEntryRow();

			DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
			int size = itemEntryColl.size();
			for (int i = 0; i < size; i++) {
				// A missing line type gives pk 0, so only rows with a real line type are
				// processed.
				long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", i));
				if (orderLineTypeId > 0) {
					calculateRecBillAmount("orderlinetypeid", i);
				}
			}

		}

		DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
		// Each receipt row whose join amount and used amount have opposite signs gets the join
		// amount negated. For example joinamount -50 with usedamount 30 becomes 50. A zero on
		// either side leaves the row unchanged.
		for (DynamicObject recEntryDynObj : recEntityColl) {
			if ((BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("joinamount")) > 0
					&& BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("usedamount")) < 0)
					|| (BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("joinamount")) < 0
							&& BigDecimal.ZERO.compareTo(recEntryDynObj.getBigDecimal("usedamount")) > 0))
				recEntryDynObj.set("joinamount", BigDecimal.ZERO.subtract(recEntryDynObj.getBigDecimal("joinamount")));

			// Rows on a loaded bill get their per-row enable state here; a new bill gets it inside
			// calculateRecBillAmount.
			if (!isCreateNew) {
				setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
			}
		}
		// The key orderchannelid makes getRebateAccountAmountInfo refresh the available balance of
		// every receipt row instead of a single one.
		if (!CommonUtils.isNull(recEntityColl)) {
			getRebateAccountAmountInfo("orderchannelid", 0);
			this.getView().updateView("recentryentity");
		}

		setReserveItemEntryVisible();
		setSubEntryCopy();
		Object billtypeData = this.getF7Value("billtypedata");
		if (billtypeData == null) {
			Object billtypeId = this.getF7Value("billtypeid");
			this.setValue("billtypedata", billtypeId, false);
		}
		// Turns change handling back on after binding so later user edits reach propertyChanged.
		this.triggerChangeEvent = true;

		// Existing bills are marked unchanged, so the defaulting writes above do not count as
		// edits that need saving.
		if (!isCreateNew) {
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

		// approveqty is in fieldStrs, so this recomputes every footer sum when the bill has
		// combination parent rows.
		setItemEntrySumFiled("approveqty");
	}

	/**
	 * A copied bill drops its receipt and promotion rows and takes its channel-derived header
	 * values again. Each row is then re-priced, the promotion-added rows are removed and the
	 * totals are recalculated.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		//清空收款分录，营销分录
		getModel().deleteEntryData("recentryentity");
		// Promotion rows belong to the copied bill's promotion run and are cleared with the
		// receipt rows.
		getModel().deleteEntryData("promotion_entry");

		//根据规则设置默认值
		this.setValue("exratedate", DateUtil.getNowDate());
		Object orderChannelId = this.getF7PKValue("orderchannelid");
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
		long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
		long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
		// A channel without its own rebate or business channel (pk 0) falls back to the order
		// channel itself.
		this.setValue("rebatechannelid", rebateChannelId > 0 ? rebateChannelId : orderChannelId);
		this.setValue("businesschannelid", businessChannelId > 0 ? businessChannelId : orderChannelId);

		long channelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		Object vehicleid = null;
		// The first vehicle registered for the channel is taken. deliveryway becomes B when a
		// vehicle is found and A otherwise.
		if (channelId > 0) {
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if (!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		this.setValue("vehicleid", vehicleid);
		this.setValue("deliveryway", vehicleid != null ? "B" : "A");
		Object valetOrder = this.getValue("isvaletorder");
		boolean isValetOrder = "1".equals(valetOrder);

		// isvaletorder "1" clears the sales channel copied from the source bill.
		if (isValetOrder) {
			this.setValue("salechannelid", null);
		}
		long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
		// setValueByImport turns "0" into null. Outside import it is a plain write, so a zero pk
		// clears the field.
		setValueByImport("balancechannelid", balanceChannelId > 0 ? balanceChannelId : orderChannelId);
		long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
		setValueByImport("pricechannelid", priceChannelId > 0 ? priceChannelId : orderChannelId);
		this.setValue("iscontrolorderqty",
				DynamicObjectUtils.getBoolean(orderChannelDynObj, "iscontrolorderqty"));
		// supplierid is copied along with the bill, so setSupplier only fills it when it is empty.
		setSupplier();

		// 重新计算到货日期
		initDefaultArrivalDate();

		// Rows whose item fails the sales control check are deleted here, before the loop below
		// counts the remaining rows.
		verifySaleControlItemId();

		//明细分录设置值
		int size = this.getModel().getEntryRowCount("itementry");
		// The count is taken once. Rows marked ispromotion are removed only after the loop, so the
		// indexes stay valid while it runs.
		DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
		// For supply relation B every row is forced onto the fixed line type before pricing runs.
		setOrderLineTypeBySupplyRelation(this.getValue("supplyrelation"));
		for (int i = 0; i < size; i++) {
			boolean isSale = false;
			boolean isRebate = false;
			boolean isBudget = false;
			this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), i);
			// A combination parent row gets a new entry id and the following rows of the same
			// combination are linked to it again, because the ids from the copy source do not
			// apply to the new bill.
			copyCombineEntry(itemEntryColl, i);

			//重新带出价格
			fetchTaxPrice("approveqty", i);
			// The price fetch above may change taxprice, so the amounts are recalculated from
			// approveqty and the standard amount follows.
			this.getAlgorithm().calByEntryChange("approveqty", i);
			setStandardAmount(i);

			// The delivery plan of the copied row is discarded; new plans come from inventory
			// matching.
			DynamicObject entryDynObj = itemEntryColl.get(i);
			//清空对应的搭赠分录
			entryDynObj.getDynamicObjectCollection("subentryentity").clear();

			//设置三个标识位
			DynamicObject orderLineTypeDynObj = entryDynObj.getDynamicObject("orderlinetypeid");
			// Without a line type all three flags stay false.
			if (orderLineTypeDynObj != null) {
				isSale = orderLineTypeDynObj.getBoolean("issale");
				isRebate = orderLineTypeDynObj.getBoolean("isrebate");
				isBudget = orderLineTypeDynObj.getBoolean("isbudget");
			}
			this.setValue("issale", isSale, i);
			this.setValue("isrebate", isRebate, i);
			this.setValue("isbudget", isBudget, i);
			// The knead price flag needs both the sales org parameter and the item flag, so it is
			// recomputed for the new org context.
			setIsKneadPrice(i);
			DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
			if (itemDynObj != null) {
				this.setValue("isspecifykneadprice", itemDynObj.getBoolean("isspecifykneadprice"), i);
				this.setValue("kneadprice", itemDynObj.getBigDecimal("kneadprice"), i);
			}
		}
		// Rows that a promotion added are removed because the copy has no promotion rows left to
		// back them.
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<DynamicObject> dynObjList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
					.collect(Collectors.toList());
			if (!CommonUtils.isNull(dynObjList)) {
				itemEntryColl.removeAll(dynObjList);
			}
		}

		// The header totals follow the re-priced rows once the promotion rows are gone.
		getAlgorithm().calTotalFields();
		//刷新搭赠分录
		this.getView().updateView("subentryentity");

		// Passing false writes the mirror without running the billtypedata handler, which would
		// otherwise reset the business type.
		this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);
	}

	/**
	 * Refreshes amounts, balances, embedded pages and control states after each operation, and for
	 * a successful save may open the present dialog.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key) {
		// After deleting item rows the remaining rows are recalculated through a taxprice change
		// on row 0; with no rows left only the header totals are reset.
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
		// The receipt total is summed again from the remaining rows before the header totals are
		// recalculated.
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
			// A failed save or submit puts a SUBMIT status on the model back to DRAFT, so the form
			// does not show an order as submitted when it was not stored.
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (!isSuccess) {
				String billStatus = this.getModel().getDataEntity().getString("billstatus");
				this.getModel().setValue("billstatus",
						(SaleOrderStatus.SUBMIT.getValue().equals(billStatus) ? SaleOrderStatus.DRAFT.getValue() : billStatus));
			}

			DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
			DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
			DynamicObjectCollection planeEntryColl = getModel().getEntryEntity("plane_entry");
			// The bill is refreshed from storage when the plan copy is empty, or when promotion
			// rows exist and the item row count differs from the plan copy row count. Otherwise
			// only balances are refreshed.
			if (isSuccess && (CommonUtils.isNull(planeEntryColl) || !(CommonUtils.isNull(promotionEntryColl)
					|| itemEntryColl.size() == planeEntryColl.size()))) {
				getView().invokeOperation("refresh");
			} else if (isSuccess) {
				getRebateAccountAmountInfo("balancechannelid", 0);
			}
			// The key here is submit, so isClear is false and the current knead and standard
			// amounts are copied into the plan copy.
			if (("submit".equalsIgnoreCase(key))) {
				updateViewPlanEntity(new String[] { "kneadtaxamount", "substandardamount" },
						("unsubmit".equals(key) || "unaudit".equals(key)));
			}
			// After a successful save with manual presents still pending, the save message is
			// hidden and the present dialog opens. This does not happen when the save came from a
			// plugin call with ignoreautopromotion or from a direct submit.
			if (isSuccess && "save".equalsIgnoreCase(key)) {
				getView().updateView("promotion_entry");
				AbstractOperate operate = (AbstractOperate) e.getSource();
				// ignoreautopromotion marks saves started by this plugin's own callbacks, which
				// prevents the dialog from opening again in a loop.
				if (isShowPresent()
						&& !operate.getOption().containsVariable("ignoreautopromotion")
						&& CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
					e.getOperationResult().setShowMessage(false);
					autoShowPromotionPresentForm("save");
				}
			}
			break;
		// unsubmit and unaudit clear the knead and standard amounts in the plan copy; audit copies
		// them.
		case "unsubmit":
		case "audit":
		case "unaudit":
			updateViewPlanEntity(new String[] { "kneadtaxamount", "substandardamount" },
					("unsubmit".equals(key) || "unaudit".equals(key)));
			getRebateAccountAmountInfo("balancechannelid", 0);
			break;
		// After refresh the flag "1" makes loadDeliveryRecordInnerTbPage open the delivery record
		// page anew instead of refreshing the cached one.
		case "refresh":
			getRebateAccountAmountInfo("balancechannelid", 0);
			reLoadPage();
			this.getPageCache().put("refresh", "1");

			loadDeliveryRecordInnerTbPage();
			break;
		case "first":
		case "last":
		case "next":
		case "previous":
			// Moving to another bill drops the cached page id so the delivery record tab loads for
			// the new bill, and the first tab is shown.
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
			// The receipt row index comes from cellClick, which stores it when the operation
			// column is clicked.
			int rowIndex = Integer.parseInt(getPageCache().get("operationcolumnap"));
			getRebateAccountAmountInfo("orderchannelid", rowIndex);
			break;
		case "bizclose":
		case "bizunclose":
			getRebateAccountAmountInfo("balancechannelid", 0);
			break;
		default:

		}
		// These states depend on the data an operation may have changed, so they are applied again
		// after every operation.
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

		// Each toolbar and grid is looked up by key and registered only when the control exists,
		// so a missing control is skipped rather than failing.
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

		// Row clicks on the item grid are called on themselves by focusEntrySelectRow, so the view
		// follows the focused item row.
		EntryGrid entry = this.getControl("itementry");
		if (entry != null) {
			entry.addRowClickListener(this);//订货明细分录行点击
		}

		// Cell clicks on the receipt grid let cellClick record which row's operation column was
		// used.
		EntryGrid recEntry = this.getControl("recentryentity");
		if (recEntry != null) {
			recEntry.addCellClickListener(this);
		}

		// Switching tabs in tabap1 lets tabSelected load the delivery record page only when it is
		// first opened.
		this.addTabSelectListener(this, new String[] { "tabap1" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate operate = (AbstractOperate) e.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		// Before saving, the supplier is defaulted from the channel authorization if it is still
		// empty.
		case "save":
			setSupplier();
			break;
		case "submit":
			//促销分录为空且非直接提交时，先匹配促销
			DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
			// A submit with no promotion rows and no direct-submit flag matches promotions on the
			// in-memory bill first, so the submitted order carries them.
			if (CommonUtils.isNull(promotionEntryColl)
					&& CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
				SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(
						this.getModel().getDataEntity(true));
				matchPromotion.matchPromotion();
				this.getView().updateView("promotion_entry");
			}
			// The direct-submit flag applies to one submit only, so it is removed once read.
			if (!CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
				this.getPageCache().remove(PARAM_ISDIRECTSUBMIT);
			}
			// Pending manual presents cancel this submit and open the present dialog.
			// closedCallBack with action submit runs the submit again once presents are chosen.
			if (isShowPresent()) {
				e.setCancel(true);
				autoShowPromotionPresentForm("submit");
			}
			//提交操作参数增加不自动弹窗促销赠品
			operate.getOption().setVariableValue("ignoreautopromotion", "true");
			// The supplier default is applied again because promotion matching may have run just
			// before.
			setSupplier();
			break;
		default:

		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Adding plan rows can move the item grid's current row, so the old index is kept and
		// restored.
		int oldFocusRow = this.getModel().getEntryCurrentRowIndex("itementry");
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		switch (entryName) {
		// A new plan row is filled from the focused item row, the plan copy is rebuilt so row
		// numbers match, and item focus is restored.
		case "subentryentity":
			setNewSubRowInfo(rowDataEntities);
			setSubEntryCopy();
			this.getModel().setEntryCurrentRowIndex("itementry", oldFocusRow);
			break;
		// New item rows get the order channel as receive channel, the balance channel as invoice
		// channel, the order channel's pay channel and the header request date.
		case "itementry":
			DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				this.setValue("entryreceivechannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj), rowIndex);
				this.setValue("invoicechannelid", DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid")), rowIndex);
				this.setValue("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), rowIndex);
				this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), rowIndex);
				// Supply relation B uses one fixed line type id. Every other relation takes the
				// default line type from the helper.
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

	/**
	 * Guards deletions. Item rows may need promotion cancellation and combination handling, and
	 * receipt rows of offset type 2 cannot be deleted.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		EntryProp prop = e.getEntryProp();
		if ("itementry".equals(prop.getName())) {
			// autodeleterow false means the user has not yet confirmed. With a promotion already
			// executed the delete is cancelled and the cancel-promotion confirm is shown, with an
			// empty custom value so only the cancellation runs.
			boolean autoDeleteRow = getBooleanValue("autodeleterow");
			if (!autoDeleteRow) {
				Date promotionUpateTime = getDateFieldValue("promotionupatetime");
				if (promotionUpateTime != null) {
					// Setting the flag lets the next delete attempt pass without asking again; the
					// deleterow2 button sets it back to false.
					this.setValue("autodeleterow", true);
					e.setCancel(true);
					showCancelmatchPromotionConfirm("");
					return;
				}
			}

			// The scan stops at the first row that is a combination child or a combination parent.
			int[] rowIndexs = e.getRowIndexs();
			boolean isCancel = false;
			boolean isContainSubComb = false;
			for (int rowIndex : rowIndexs) {

				// combineparentid is read from the model as a boxed long and treated as 0 when
				// absent.
				Object obj = this.getValue("combineparentid", rowIndex);
				long combineParentId = (obj != null ? (long) obj : 0);
				if (combineParentId > 0) {
					isContainSubComb = true;
					break;
				}

				// A combination parent cannot go through the platform delete because its children
				// would remain. The delete is cancelled and removeCombineEntry removes the parent
				// and its children together.
				DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
				if (isCombEntry(itemDynObj)) {
					isCancel = true;
					break;
				}
			}
			// Child rows block deletion outright; only the parent row can remove a combination.
			e.setCancel(isCancel || isContainSubComb);
			//提示含有子组合商品行，不能删除
			if (isContainSubComb) {
				this.getView().showMessage(ResManager.loadKDString("请选择组合商品中的父件商品行进行删行操作。",
						"SaleOrderEdit_22", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}

			if (isCancel) {
				// true also deletes the selected rows themselves, and the plan copy is rebuilt to
				// match the remaining rows.
				removeCombineEntry(rowIndexs, true);
				setSubEntryCopy();
			}
		} else if ("recentryentity".equals(prop.getName())) {
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				DynamicObject offsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
				// A receipt row with offset type 2 blocks the delete for the whole selection, but
				// every selected row is still checked, so one message can appear per such row.
				if ("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))) {
					e.setCancel(true);
					this.getView().showMessage("不能删除收款抵扣类型为预付款的分录行。");
				}
			}
		}
	}


	/**
	 * Rebuilds the plan copy after item or plan copy deletions and recalculates receipt amounts.
	 * Index -1 skips the per-row step and only redistributes the bill amounts.
	 */
	@Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    	super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
			case "itementry":
				setSubEntryCopy();
				calculateRecBillAmount("approveqty", -1);
				break;
			case "plane_entry":
				setSubEntryCopy();
				break;
			case "recentryentity":
				calculateRecBillAmount("approveqty", -1);
				break;
		}
	}
    
    /**
     * Description: 分录单击事件，由实现RowClickEventListener接口获得
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
    }

	/**
	 * Records which receipt row's operation column was clicked. refreshbalance,
	 * showViewAccountBalance and showViewItemBalance read it back from the page cache.
	 */
	public void cellClick(CellClickEvent evt) {
		int index = evt.getRow();
		String key = evt.getFieldKey();
		if ("operationcolumnap".equals(key)) {
			this.getPageCache().put("operationcolumnap", String.valueOf(index));
		}
	}

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
    
    /**
     * Description: 点击按钮事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
		// deleterow2 resets the confirmation flag so beforeDeleteRow asks about the promotion
		// again.
		case "deleterow2":
			this.setValue("autodeleterow", false);
			break;
		// New plan rows need an item row with item, unit and a non-zero quantity;
		// verifyParentEntity shows the reason when it refuses.
		case "plan_addrow":
			if (!this.verifyParentEntity()) {
				e.setCancel(true);
			}
			break;
		// Rows that already have plans trigger a confirm before they are regenerated; otherwise
		// plans are built at once.
		case "gendeliverplan":
			if (verifyParentEntity()) {
				autoGendeliverplan();
			} else {
				e.setCancel(true);
			}
			break;
		// For a new bill, or when both promotion and auto promotion are on for the sales org, the
		// bill is saved with auto promotion allowed before the submit runs. A failed save cancels
		// the submit.
		case "bar_submit":
			long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
			boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
			boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
			if (isNewCreate() || (isOpenPromotion && isOpenAutoPromotion)) {
				// The flag makes the coming submit skip its own promotion matching and present
				// dialog because the save just handled them.
				this.getPageCache().put(PARAM_ISDIRECTSUBMIT, String.valueOf(Boolean.TRUE));
				OperationResult operationResult = autoSave(true);
				if (!operationResult.isSuccess()) {
					e.setCancel(true);
				}
			}
			break;
		// Adding a plan row from the plan copy toolbar needs exactly one valid item row, since the
		// new row attaches to a single parent.
		case "plan_addrow_e":
			if (!this.verifyParentEntity()) {
				e.setCancel(true);
			} else {
				int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
				if (selectMaterialRows != null && selectMaterialRows.length > 1) {
					this.getView().showTipNotification("请选择一行商品明细。");
					e.setCancel(true);
				}
			}
			break;
		case "plan_deleterow_e":
			// The selected plan copy rows are mapped back to their source plan rows, which are
			// then deleted.
			int[] selectPlanRows = ((EntryGrid) this.getControl("plane_entry")).getSelectRows();
			if(selectPlanRows != null && selectPlanRows.length > 0) {
				deleteSubEntryCopy(selectPlanRows);
			}
			break;
		// Promotion matching needs a stored order id. An order with a recorded promotion time asks
		// first, and the Yes answer cancels the old promotion and matches again.
		case "bar_promotion":
			long orderId = getModel().getDataEntity().getLong("id");
			if (orderId > 0) {
				Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
				if (promotionUpateTime != null) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
					this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？",
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
					e.setCancel(true);
				} else {
					// Matching runs as a background task; taskCallBack finishes it when the task
					// reports that it has ended.
					this.matchPromotionTask();
				}
			} else {
				this.getView().showTipNotification("当前单据未保存，无法执行促销，请先保存单据。");
				e.setCancel(true);
			}
			break;
		// Cancelling a promotion needs a recorded promotion time, which matchPromotion sets
		// whenever promotion rows exist.
		case "bar_cancelpromotion":
			Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
			if (promotionUpateTime == null) {
				this.getView().showTipNotification("订单未执行任何促销， 无法撤消促销。");
				e.setCancel(true);
			} else {
				this.cancelMatchPromotion();
			}
			break;
		case "additemsupplement":
			this.showItemSupplementForm();
			break;
		default:
			break;
		}
    }

	/**
	 * Dispatches F7 opening by field: each branch either adds filters to the picker or cancels it
	 * with a tip when a field it depends on is still empty.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
    	String key = e.getProperty().getName();
		int rowIndex = e.getRow();
    	switch (key) {
			case "orderchannelid":
				setOrderChannelIdF7Select(e);
				break;
			case "salerid":
				setSalerIdF7Select(e);
				break;
			case "departmentid":
				setDepartmentIdF7Select(e);
				break;
			case "regionid":
				setRegionIdF7Select(e);
				break;
			case "itemid":
				setItemIdEntryF7Select(e);
				break;
			case "unit":
				setUnitIdEntryF7Select(e, rowIndex);
				break;
			case "assistunitid":
				setAssistUnitIdEntryF7Select(e, rowIndex);
				break;
			case "settleorgid":
				if(!verifySaleOrg()){
					e.setCancel(true);
				}
				break;
			// The stock org picker in the plan copy allows one value per row.
			case "sub_stockorgid1":
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setMultiSelect(false);
				break;
			case "sub_warehouseid":
			case "sub_warehouseid1":
				setWarehouseIdEntryF7Select(e, key, rowIndex);
				break;
			// Receive channels are limited to channels related to the order channel, so an order
			// channel must be chosen first.
			case "entryreceivechannelid":
				DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
				if (orderChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。",
							"SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[0]));
					return;
				}
				F7Utils.addF7Filter(e, getReceiveChannelFilter(orderChannelDynObj));
				break;
			// Receive addresses are limited to addresses of the row's receive channel.
			case "entryreceiveaddressid":
				DynamicObject receiveChannelDynObj = this.getEntryF7Value("itementry", "entryreceivechannelid", e.getRow());
				if (receiveChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收货渠道。",
							"SaleOrderEdit_5", "occ-ocbsoc-formplugin", new Object[0]));
					return;
				}
				F7Utils.addF7Filter(e,new QFilter("orderchannel", "=", receiveChannelDynObj.getPkValue()));
				break;
			case "billtypeid":
				setBillTypeIdF7Select(e);
				break;
			case "accounttypeid":
				F7Utils.addF7Filter(e,new QFilter("accounttype", "in", new String[]{"A","B"}));
				break;
			case "receiptoffsetid":
				setReceiptOffsetIdEntryF7Select(e);
				break;
			case "taxrateid":
				setTaxRateIdEntryF7Select(e);
				break;
			case "orderlinetypeid":
				setOrderLineTypeIdEntryF7Select(e);
				break;
			case "invoeicetakerid":
				e.getFormShowParameter().setCustomParam("externalUserType", "all");
				break;
			// Channel warehouses are limited to those owned by the row's receive channel. Bill
			// type id 100002 also requires a positive ERP stock org and ERP warehouse.
			case "channelwarehouseid":
				F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
						DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", e.getRow()))));
				if(100002L == DynamicObjectUtils.getPkValue(this.getF7Value(getBillTypeIdKey()))){
					QFilter erpWarehouseFilter=new QFilter("erpstockorgid", ">", 0);
					erpWarehouseFilter.and(new QFilter("erpwarehouseid", ">", 0));
					F7Utils.addF7Filter(e, erpWarehouseFilter);
				}
				break;
			case "billtypedata":
				setBillTypeDataF7Select(e);
				break;
			default:
				break;
		}
    }

    /**
     * Handles the Yes/No answers for plan regeneration, promotion re-matching and promotion
     * cancellation, matching each confirm by its callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    	super.confirmCallBack(e);
        String key = e.getCallBackId();
        switch (key) {
		case "gendeliverplan":
			if(e.getResult() == MessageBoxResult.Yes){
				createDeliverPlanEntry();
			}
			break;
		// Yes removes the executed promotion before a new matching task starts, so the two runs do
		// not mix.
		case "matchPromotion":
			if (e.getResult() == MessageBoxResult.Yes) {
				this.cancelMatchPromotion();
				this.matchPromotionTask();
			}
			break;
		case "cancelmatchPromotion":
			this.confirmCancelMatchPromotion(e);
			break;
		default:
			break;
		}
    }
    
	/**
	 * Entry point for field edits. Nothing happens while triggerChangeEvent is off, and only the
	 * first element of the change set is read.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent) {
			return;
		}
    	String key = e.getProperty().getName();
    	Object oldValue = e.getChangeSet()[0].getOldValue();
    	Object newValue = e.getChangeSet()[0].getNewValue();
    	int rowIndex = getRowIndex(e);
    	// When an executed promotion would be affected, the edit is undone without events and a
    	// confirm is shown; confirmCancelMatchPromotion writes the chosen value afterwards.
    	if (this.cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
    		this.setValue(key, oldValue, rowIndex,false);
    		return;
    	}
    	// All other edits run the full handler chain.
    	this.propertyChangedByData(e, key, rowIndex, oldValue, newValue);
    }
    

	/**
	 * Adds the receive channel filter when the value is set without the picker, such as by pasting
	 * or typing a number.
	 */
	@Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
    	super.beforeSetItemValue(e);
		String key = e.getProperty().getName();
		if ("entryreceivechannelid".equalsIgnoreCase(key)) {
			DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
			e.getQFilters().add(getReceiveChannelFilter(orderChannelDynObj));
		}
    }

	/**
	 * Loads the delivery record page the first time its tab opens; later selections reuse the
	 * cached page.
	 */
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		if ("deliveryrecordtb".equalsIgnoreCase(key)) {
			if (isLoaded(key)) {
				return;
			}
			loadDeliveryRecordInnerTbPage();
		}
	}
    
    /**
     * Handles the values returned by dialogs and background tasks opened by this plugin, matched
     * by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
		// Selected items are expanded from the current row downward. isEditRow false makes
		// combineItemChange write itemid itself and insert any combination child rows.
		case "item_select":
			ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
			if(!CollectionUtils.isEmpty(selectRowColl)){
				// Primary keys of the list selection are parsed as longs in selection order.
				List<Long> itemIdList = selectRowColl.stream().map(obj -> Long.parseLong(obj.getPrimaryKeyValue().toString())).collect(Collectors.toList());
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("itementry");
				combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), currentRowIndex, false);
			}
			break;
		// Present dialog result for the save, submit and direct matching paths. The dialog returns
		// a JSON array of chosen promotion entries with quantities and sum amounts.
		case "save":
		case "submit":
		case "present_select":
			JSONArray jsonArray = (JSONArray) e.getReturnData();
			DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
			DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
			// Rows added by an earlier promotion are deleted first so the present rows can be
			// rebuilt from the new choice without duplicates.
			if (!CommonUtils.isNull(itemEntryColl) && !CollectionUtils.isEmpty(jsonArray)) {
				List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
						.map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
				if (!CommonUtils.isNull(itemEntryRowIndexList)) {
					this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
				}
			}

			// With choices, selected presents get item rows and unselected manual presents are
			// removed. An empty result from save keeps manual presents pending so the dialog
			// returns later.
			if (!CollectionUtils.isEmpty(jsonArray)) {
				Set<Long> selectPromEntryIdSet = this.setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
				this.createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
				this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
			} else {
				if ("save".equals(actionId)) {
					List<DynamicObject> presentDynObjList = promotionEntryColl.stream()
							.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
							.collect(Collectors.toList());
					for (DynamicObject dynObj : presentDynObjList) {
						dynObj.set("processstatus", "0");
					}
				} else {
					// An empty set means no manual present was chosen, so for submit and direct
					// matching every manual present row and any discount tied to it is dropped.
					Set<Long> selectPromEntryIdSet = new HashSet<>(0);
					this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
				}
				// Closing the dialog during submit without choices still submits, and skips
				// matching because the flag is set.
				if ("submit".equals(actionId)) {
					this.getPageCache().put(PARAM_ISDIRECTSUBMIT, String.valueOf(Boolean.TRUE));
				}
			}
			this.getView().updateView("promotion_entry");

			// autodeleterow true lets the promotion recalculation delete rows without the
			// cancel-promotion confirm.
			this.setValue("autodeleterow", true);
			this.calculatePromotionDiscount();
			this.setPromotionEntityEnable();

			// The interrupted save (when item rows exist) or submit is run again with
			// ignoreautopromotion, so afterDoOperation does not reopen the dialog. hasRight is set
			// only for that call.
			if ((!CommonUtils.isNull(itemEntryColl) && "save".equals(actionId)) || "submit".equals(actionId)) {
				this.getView().getPageCache().put("hasRight", "true");
				OperateOption paramOperateOption = OperateOption.create();
				paramOperateOption.setVariableValue("ignoreautopromotion", "true");
				paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
				this.getView().invokeOperation(actionId, paramOperateOption);
				this.getView().getPageCache().remove("hasRight");
			}
			break;
		// The background promotion task reports here when its progress dialog closes.
		case "taskcloseback":
			this.taskCallBack(e.getReturnData());
			break;
		// Each returned supplement line becomes a new item row with item, material, unit, aux
		// property, the available quantity as approved quantity, and line type.
		case "itemsupplement_select":
			DynamicObjectCollection dynObjColl = (DynamicObjectCollection) e.getReturnData();
			if (!CommonUtils.isNull(dynObjColl)) {
				// Rows are created in one batch and filled in the order of the returned
				// collection.
				int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", dynObjColl.size());
				int index = 0;
				for (DynamicObject dynObj : dynObjColl) {
					int rowIndex = addRowIndexs[index];
					this.setValue("itemid", dynObj.getLong("item"), rowIndex);
					this.setValue("materialid", dynObj.getLong("material"), rowIndex);
					this.setValue("unit", dynObj.getLong("unitid"), rowIndex);
					this.setValue("auxptyid", dynObj.getLong("auxpty"), rowIndex);
					this.setValue("approveqty", dynObj.getBigDecimal("availableqty"), rowIndex);
					// The line type is written last so its handler sees the item and quantity
					// already in place.
					this.setValue("orderlinetypeid", dynObj.getLong("orderlinetypeid"), rowIndex);
					index++;
				}
			}
			break;
		default:
			break;
		}
    }

	/**
	 * Finishes an imported bill. Header defaults, item-driven fields, channel defaults, receipt
	 * rows and per-row recalculation run in this order, and setValueByImport keeps values present
	 * in the file.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 汇率日期取当前日期
		this.setValueByImport("exratedate", DateUtil.getNowDate());
		// Fills the settlement org and exchange rate table from the imported sales org.
		this.saleOrgChanged();
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
		int size = entryColl.size();
		// Writing itemid with events may insert combination child rows, so the loop adjusts its
		// bounds as it goes.
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = entryColl.get(i);
			this.setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
			// After a combination item with two children, size 3 becomes count 5 and i moves from
			// 0 to 2, so the next pass handles the second imported row, now at index 3.
			int count = entryColl.size();
			if (count > size) {
				i += (count - size);
				size = count;
			}
		}
		// Runs after the items so the channel defaults can fill the rows that now exist.
		this.orderChannelChanged();
		boolean isCreateNew = this.isNewCreate();
		// A new imported bill gets its receipt rows and balances here, and their amounts at the
		// end.
		if (isCreateNew) {
			this.createRecEntityNewEntryRow();
			this.getRebateAccountAmountInfo("orderchannelid", 0);
		}
		
		int rowIndex = 0;
		// Each row is matched against inventory and recalculated. Then taxprice and approveqty
		// from the file are written again only where empty or zero, and their handlers run.
		for (DynamicObject entryDynObj : entryColl) {
			inventoryMatchByFieldKey("approveqty", rowIndex);
			this.getAlgorithm().calByChange("approveqty", rowIndex);

			// On import setValueByImport always runs the handler for the current value, even when
			// it writes nothing.
			this.setValueByImport("taxprice", entryDynObj.getBigDecimal("taxprice"), rowIndex);
			this.setValueByImport("approveqty", entryDynObj.getBigDecimal("approveqty"), rowIndex);
			rowIndex++;
		}
		
		this.setValueByImport("departmentid", this.getF7PKValue("departmentid"));
		// Receipt bill amounts need final row amounts, so they are computed last.
		if (isCreateNew) {
			this.setUseAmountByRecEntity();
		}
	}

	/**
	 * Checks imported rows before they are applied and cancels a row whose order channel or
	 * supplement line type is not allowed.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// 校验引入的订货渠道是否支持（自动下单、人工下单）
		Map<String, Object> sourceDataMap = e.getSourceData();
		// The channel check runs only when the file names an order channel.
		if (CommonUtils.isNotEmptyByImport(sourceDataMap, "orderchannelid")) {
			Object valetOrder = sourceDataMap.get("isvaletorder");
			// isvaletorder "0" checks the channel against the user's authorized channels. Any
			// other value needs a sales org and a matching channel authorization, and with no
			// sales org the row is rejected.
			boolean isAuto = "0".equals(valetOrder);
			DynamicObject dataDynObj = null;
			if (isAuto) {
				dataDynObj = this.verifyOrderChannelByAutoOrder(sourceDataMap);
			} else {
				if (CommonUtils.isNotEmptyByImport(sourceDataMap, "saleorgid")) {
					dataDynObj = this.verifyOrderChannelByManualOrder(sourceDataMap);
				}
			}
			// A null lookup cancels the row, places the message at row 0, column 0, and skips
			// afterImportData for it.
			if (dataDynObj == null) {
				e.setCancel(true);
				List<String> msgList = new ArrayList<>(1);
				msgList.add("暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。");
				e.setCancelMessages(0, 0, msgList);
				e.setFireAfterImportData(false);
			}
		}
		// 校验商品明细中的商品是否支持（货补明细）
		Object itemEntry = sourceDataMap.get("itementry");
		int entryRowIndex = 0;
		// Item entries arrive either as an ArrayList or as a JSON array. Both are checked row by
		// row with an index that places each error on its entry row.
		if (itemEntry instanceof ArrayList) {
			List<Object> itemEntryList = (List<Object>) itemEntry;
			for (Object sourceData : itemEntryList) {
				this.itemEntryVerify(sourceData, entryRowIndex, e);
				entryRowIndex++;
			}
		} else {
			// 订单明细
			JSONArray entryJsonArray = (JSONArray) sourceDataMap.get("itementry");
			if (!CommonUtils.isNull(entryJsonArray)) {
				for (Object sourceData : entryJsonArray) {
					this.itemEntryVerify(sourceData, entryRowIndex, e);
					entryRowIndex++;
				}
			}
		}
	}

	/**
	 * Only entries with an order line type are checked. A line type that the supplement filter
	 * rejects cancels the import with a message on that entry row.
	 */
	private void itemEntryVerify(Object sourceData, int entryRowIndex, BeforeImportDataEventArgs e) {
		Map<String, Object> itemEntryMap = CommonUtils.format4ImportAndApi(sourceData);
		if (CommonUtils.isNotEmptyByImport(itemEntryMap, "orderlinetypeid")) {
			DynamicObject dataDynObj = this.verifySupplementItem(itemEntryMap);
			if (dataDynObj == null) {
				e.setCancel(true);
				List<String> msgList = new ArrayList<>(1);
				msgList.add("货补池中的商品不允许引入。");
				e.setCancelMessages(entryRowIndex, 0, msgList);
				e.setFireAfterImportData(false);
			}
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}

	/**
	 * Shared handler chain. propertyChanged calls it with its event, and the import helpers call
	 * it with a null event. Those null-event calls come only from the import path, so the block
	 * that reads the event is then skipped.
	 */
	private void propertyChangedByData(PropertyChangedArgs e, String key, int rowIndex, Object oldValue, Object newValue) {
		// Order quantity rules run first so a corrected approved quantity is in place before the
		// field handlers below use it.
		checkOrderQuantity(key, rowIndex);
		switch (key) {
            case "saleorgid":
                saleOrgChanged();
                break;
            // A user change of order channel empties item, plan copy and promotion rows and clears
            // the promotion time before the channel defaults are applied; an import keeps its
            // rows.
            case "orderchannelid":
                if (!isFromImport()) {
                    //清空所有关联行
                    getModel().deleteEntryData("itementry");
                    getModel().deleteEntryData("plane_entry");
                    getModel().deleteEntryData("promotion_entry");
                    getModel().setValue("promotionupatetime",null);
                }
                orderChannelChanged();
                // A user change leaves one empty item row to enter into.
                if(!isFromImport()){
                	if(getModel().getEntryRowCount("itementry") == 0) {
                		getModel().createNewEntryRow("itementry");
                    }
                }
                // 重算合计字段
                getAlgorithm().calTotalFields();
                break;
            // Settlement currency, rate table and rate date all lead to a new exchange rate
            // lookup.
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
            // Picking a billtypedata value only resets the business type; the supply relation
            // stays as it is.
            case "billtypedata":
                //不改变单据类型
                setDefaultValueByBillTypeData();
                break;
            // A new order date moves the default arrival date, since that date is the order date
            // plus the lead time.
            case "orderdate":
                initDefaultArrivalDate();
                break;
            // A header request date change uses index -1, which checks the date and then writes it
            // to the header and to every item and plan row.
            case "requestdate":
                //需求日期
                requestDateChange(getDateFieldValue("requestdate"), false, -1);
                break;
            // A row date is checked, written to that row's plan rows, and then drives inventory
            // matching.
            case "entryrequestdate":
                //分录需求日期
                requestDateChange((Date) getValue("entryrequestdate", rowIndex), false, rowIndex);
                inventoryMatchByFieldKey("entryrequestdate", rowIndex);
                break;
            case "sub_requestdate":
                //交货明细需求日期
                requestDateChange((Date) getValue("sub_requestdate", rowIndex), true, rowIndex);
                break;
            // The phone number is trimmed and validated. Outside auto-edit it shows at once.
            // During auto-edit messages pile up in the page cache, and the autoedititementry
            // handler shows them together.
            case "entrytelephone":
                Object tel = getValue("entrytelephone", rowIndex);
                if (!StringUtils.isEmpty(tel)) {
                    String telStr = tel.toString().trim();
                    setValue("entrytelephone", telStr, rowIndex);
                    CheckResult check = ValidateUtils.validPhoneNum(PhoneType.ALL, telStr);
                    if (!check.isSuccess()) {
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
                        // An invalid phone number skips the shared recalculation tail.
                        return;
                    }
                }
                break;
            // Whenever the auto-edit flag changes, the phone and request date messages gathered
            // during the batch are shown in one dialog and cleared.
            case "autoedititementry":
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
                String titleStr = titleSb.toString();
				if(!CommonUtils.isNull(titleStr)) {
					getView().showConfirm(titleStr, contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
                break;
            case "salerid":
                //业务员
                initDefaultDepartment();
                break;
            // The region comes from the department, and 0 is stored as null.
            case "departmentid":
                //部门
                long departmentId = DynamicObjectUtils.getPkValue(getF7Value("departmentid"));
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
                setValue("regionid", regionId == 0 ? null : regionId);
                break;
            case "settleorgid":
                //结算组织
                setExRateTable();
                break;
            // unitChanged restores a cleared unit or recalculates quantities, then copies the unit
            // to the focused row's plan rows.
            case "unit":
                unitChanged(rowIndex, key, oldValue);
                break;
            // A new approved quantity invalidates the receipt usage, so usage is cleared before
            // the quantities, children and standard amount are updated.
            case "approveqty":
                //核准数量
                clearPaymentRecEntry();
                approveQtyChange(rowIndex);
            	setStandardAmount(rowIndex);
                break;
            case "standardprice":
            	setStandardAmount(rowIndex);
                break;
            case "reqqty":
                //销售数量
                triggerChangeEvent = false;
                // Events stay off while the other quantities are derived from reqqty, so those
                // writes do not start this chain again.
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
            // The plan row's other quantities follow its quantity, and the new base quantity is
            // pushed to the plan copy.
            case "sub_qty":
                //交货数量
                getAlgorithm().calQtysBySubQty(getModel().getEntryRowEntity("subentryentity", rowIndex));
                updateViewPlanEntity(new String[]{"sub_baseqty"}, false);
                break;
            case "entryreceiveaddressid":
                entryReceiveaddressChange(rowIndex);
                break;
            // A unit discount above the tax price is reverted without events. For example taxprice
            // 10 with discount 12 goes back to its old value. When no tax price is set,
            // toBigDecimal decides what is compared.
            case "pricediscount":
                //单位折扣
                BigDecimal taxprice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
                // 单位折扣不能大于含税单价。
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    setValue("pricediscount", oldValue, rowIndex, false);
                    getView().showTipNotification(ResManager.loadKDString("单位折扣不能大于含税单价。", "SaleOrderEdit_7", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                clearPaymentRecEntry();
                // Only manual edits save the discount as oldpricediscount. Promotion writes run in
                // auto-edit mode, and cancelling a promotion restores the saved value.
                boolean autoEdit = getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    setValue("oldpricediscount", priceDiscount, rowIndex);
                }
                break;
            // Same rule as the discount branch, enforced from the price side: the old price is
            // restored without events.
            case "taxprice":
                //含税单价
                taxprice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
                // 单位折扣不能大于含税单价。
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    setValue("taxprice", oldValue, rowIndex, false);
                    getView().showTipNotification(ResManager.loadKDString("含税单价不能小于单位折扣。", "SaleOrderEdit_8", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                break;
            // A new receive channel brings its default address. Bill type id 100002 also brings
            // the channel's default ERP channel warehouse, and otherwise the warehouse is cleared,
            // because 0 becomes null.
            case "entryreceivechannelid":
            	Object receiveChannelId = getEntryF7PKValue("itementry", "entryreceivechannelid", rowIndex);
	            setDefaultChannelAddress(receiveChannelId, rowIndex);
                // 特定单据类型下带出收货渠道默认的渠道仓库
                long channelWarehouseId = 0L ;
                if (100002L
                        == DynamicObjectUtils.getPkValue(getF7Value(getBillTypeIdKey()))) {
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(DynamicObjectUtils.getPkValue(
                            getF7Value("entryreceivechannelid", rowIndex)));
                }
                	setValueByImport("channelwarehouseid", channelWarehouseId > 0L ? channelWarehouseId : null, rowIndex);
                break;
            // The warehouse must belong to the delivery stock org, so changing the org clears it.
            case "sub_stockorgid":
                //交货明细中的交货组织
                setValue("sub_warehouseid", null, rowIndex);
                break;
            // A new receivable total clears receipt usage and recalculates the received and
            // unreceived totals.
            case "sumreceivableamount":
                //应收合计：清空回款信息并重算未回款金额
                clearPaymentRecEntry();
                calcualteSumUnRecAmount();
                break;
            // The used amount is checked against the sign and balance rules before receipt usage
            // is cleared.
            case "usedamount":
                //核销金额变更
                usedAmountChange(oldValue, rowIndex);
                clearPaymentRecEntry();
                break;
            // Rewrites item-dependent fields and rebuilds any combination children for the row.
            case "itemid":
                itemChange(rowIndex);
                break;
            // The loop writes every plan row of the focused item row, which is the row the handler
            // assumes was edited.
            case "saleattrid":
                // The row's sales attribute is copied to the delivery detail rows of the focused
                // item row. Because entity.set bypasses the model, the grid is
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
            // The account type follows the offset's money account and the used amount restarts at
            // 0. The row's enable state depends on the offset type.
            case "receiptoffsetid":
                DynamicObject receiptOffsetDynObj = getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                setValue("accounttypeid", DynamicObjectUtils.getPkValue(receiptOffsetDynObj, "moneyaccountid"), rowIndex);
                setValue("usedamount", 0, rowIndex);
                setRecentryentityEnable(rowIndex);
                break;
            // The numeric tax rate follows the picked tax rate record, or becomes 0 when it is
            // cleared.
            case "taxrateid":
                DynamicObject taxrateDynObj = getEntryF7Value("itementry", "taxrateid", rowIndex);
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                setValue("taxrate", taxrate, rowIndex);
                break;
            // A material with a maintained tax rate fills it; the aux property is always cleared
            // because it belongs to the old material.
            case "materialid":
                DynamicObject materialDynObj = getEntryF7Value("itementry", "materialid", rowIndex);
                Object taxrateId = null;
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
            // Marking a row as present clears and locks its price and discount and switches it to
            // the present line type.
            case "ispresent":
                setPriceByPresent(rowIndex);
                break;
            // Changing the tax mode swaps which price field is locked for presents, so every row
            // is processed again.
            case "istax":
				int size = getModel().getEntryRowCount("itementry");
				for (int i = 0; i < size; i++) {
					setPriceByPresent(i);
				}
				break;
			// The supply relation decides whether a customer is mandatory, whether the sales
			// channel and plan panel show, and whether line types are fixed.
			case "supplyrelation":
                //供货关系
            	Object supplyRelation = getValue("supplyrelation");
                setMustInput("customerid", "A".equals(supplyRelation));
                setSaleChannelVisible();
                setPlaneEntrypanelVisible();
                setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
                setOrderLineTypeBySupplyRelation(supplyRelation);
                break;
            // These edits change amounts that receipt usage was based on, so the usage is cleared.
            case "auxptyid":
            case "promotiondiscount":
                clearPaymentRecEntry();
                break;
            // A new bill amount on a receipt row decides its used amount and tip against the
            // available balance.
            case "billamount":
                setTipMsgByBillAmount(rowIndex);
                break;
            // Line type editability depends on the line types now in use, so it is applied again
            // for all rows.
            case "orderlinetypeid":
                setOrderLineTypeEnable();
                break;
            // A new balance is compared with the bill amount again, and the tip colour is updated.
            case "availablebalance":
                setTipMsgByBillAmount(rowIndex);
                setRecentryTipMsgColor(rowIndex);
                break;
            case "isenough":
            	setRecentryTipMsgColor(rowIndex);
            	break;
            // Invoice taker, phone and address become mandatory for invoice types other than empty
            // and "2".
            case "invoicetype":
                //开票类型
                setFeildMustInputByInvoiceType();
                break;
            // Every item row takes the balance channel as its invoice channel, or the order
            // channel when no balance channel is set.
            case "balancechannelid":
                // 存储开票渠道
                DynamicObjectCollection itemEntryColl = getModel()
                        .getEntryEntity("itementry");
                long balanceChannelId = DynamicObjectUtils.getPkValue(getF7Value(
                        "balancechannelid"));
                long channelId = DynamicObjectUtils.getPkValue(getF7Value(
                        "orderchannelid"));
                int entryCount = itemEntryColl.size();
                for (int index = 0; index < entryCount; index++) {
                    setValue("invoicechannelid",
                            balanceChannelId > 0 ? balanceChannelId : channelId,
                            index);
                }
                break;
            // A chosen vehicle means delivery way B and none means A.
            case "vehicleid":
                // 车辆
                long vehicleId = DynamicObjectUtils.getPkValue(getF7Value(
                        "vehicleid"));
                setValue("deliveryway", vehicleId > 0 ? "B" : "A");

                break;
            // The supplier authorization decides the pay type and the lead time used for the
            // arrival date.
            case "supplierid":
                // 供应商
                initPayType();
                initDefaultArrivalDate();
                break;
            default:
                break;
        }

        // Shared tail for every key. Recalculation and price fetch run only for user edits;
        // balance refresh, combination propagation, receipt amounts and footer sums always run.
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
        // Only user edits carry a real event, and that event supplies the parent row index for
        // plan sync.
        if (!isFromImport() && e != null && e.getProperty() != null){
			String propertyName = e.getProperty().getName();
			// Only the first change in the change set gives the parent row index passed to the
			// plan entries. The field's current value is passed, so a value that the handling above
			// put back reaches the plan entries.
			int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
			editPlanEntity(propertyName, getValue(propertyName, rowIndex), parentRowIndex, rowIndex);
		}
        // Keys that affect receipts redistribute bill amounts; calculateRecBillAmount returns at
        // once for all other keys.
        calculateRecBillAmount(key, rowIndex);
        // Footer sums are refreshed only for keys listed in fieldStrs.
        setItemEntrySumFiled(key);
  
    }

	/**
	 * Handles an item change on one row: the plain item defaults first, then the combination
	 * expansion, then focus so the row's plan grid shows.
	 */
	private void itemChange(int rowIndex){
        normalItemChange(rowIndex);
        /**
         * ========================
         *  平台套餐逻辑
         * ========================
         */
        List<Object> itemIdList = new ArrayList<>(1);
        // The row's own item is the only selection, and isEditRow true keeps combineItemChange
        // from writing itemid back. A cleared item passes an empty array, which removes the old
        // children only.
        Object itemId = getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId != null) {
            itemIdList.add(itemId);
        }
        combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), rowIndex, true);
        // Selecting and clicking the row makes the plan grid follow it.
        focusEntrySelectRow(rowIndex);
	}

    /**
     * 非套餐/子项物料变化
     */
    private void normalItemChange(int rowIndex) {
        // Fills material, units, line type, channels and dates from the item, then clears the
        // combination id because the row is not yet known to be a combination.
        setItemEntityFieldInfo(rowIndex);
        // 套餐ID统一设置为空
        setValue("combinationid", null, rowIndex);
        // Both quantity chains are recalculated for the new item's units before inventory matching
        // uses them.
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
        // An empty selection only removes the old children, for example when the item was cleared.
        if (CommonUtils.isNull(selectItemIds)) {
            return;
        }
        // One query row per detail line of every selected combination item; items that are not
        // combinations return nothing.
        DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(selectItemIds);
        int size = combineItemDynColl.size();
        Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
        // Detail lines grouped by combination item id, so each selection can look up its own
        // children.
        if (!CommonUtils.isNull(combineItemDynColl)) {
            combineItemDynMap = combineItemDynColl.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
        }
        // The current row is reused for the first selection, so the entry count minus one rows are
        // inserted below it. Selecting item A with two children and item B with none gives 2 + 2 =
        // 4 rows, 3 inserted: A at r, its children at r+1 and r+2, B at r+3.
        int iAddRow = currentRowIndex + 1;
        List<DynamicObject> combineItemDynList = null;
        // 获取新增行数
        int entryCount = size + selectItemIds.length;
        // 批量插入分录
        for (int i = 1; i < entryCount; i++) {
            getModel().insertEntryRow("itementry", iAddRow++);
        }
        for (long selectItemId : selectItemIds) {
            combineItemDynList = combineItemDynMap.get(selectItemId);
            // A plain item from a list selection is written without events, so its defaults and
            // price are applied here. In edit mode the handler chain of the edited row does this
            // instead.
            if (CommonUtils.isNull(combineItemDynList)) {
                /** 该物料没有套餐子项 */
                if (!isEditRow) {
                    setValue("itemid", selectItemId, currentRowIndex, false);
                    normalItemChange(currentRowIndex);
                    fetchTaxPrice(currentRowIndex,entryCount);
                }
                currentRowIndex += 1;
            } else {
                /** 填充套餐项物料的套餐子项数据 */
                fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), currentRowIndex);
                fetchTaxPrice(currentRowIndex,entryCount);
                // Moves past the parent row and all its children to the next selection's row.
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
        // The parent row gets the combination item, its defaults and a generated entry id. Each
        // following row becomes a child with its own item, quantity per set, price percent and aux
        // property, and takes the parent's line type, flags and attributes.
        setValue("itemid", comParentItemId, currentRowIndex, false);
        // 设置分录物料相关字段
        setItemEntityFieldInfo(currentRowIndex);
        // 套餐子项字段取自套餐父行
        Object operationModeId = getF7PKValue("operationmodeid", currentRowIndex);
        Object saleAttrId = getF7PKValue("saleattrid", currentRowIndex);
        Object stockTypeId = getF7PKValue("stocktype", currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);
        DynamicObject orderLineTypeDynObj = getF7Value("orderlinetypeid", currentRowIndex);
        // The three line type flags are read once from the parent and written to every child.
        boolean isSale = false, isRebate = false, isBudget = false;
        if (orderLineTypeDynObj != null) {
            isSale = orderLineTypeDynObj.getBoolean("issale");
            isRebate = orderLineTypeDynObj.getBoolean("isrebate");
            isBudget = orderLineTypeDynObj.getBoolean("isbudget");
        }
        // 设置套餐ID
        setValue("combinationid", combinationId, currentRowIndex, false);
        // 套餐项父项核准数量设置为空
        setValueByImport("approveqty", null, currentRowIndex, true);
        // 为套餐父行生成分录ID，供子项关联
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry").addNew();
        // A blank bill object is built only to read the item entry table alias, so that
        // DB.genLongId gives a real entry id before saving. Children point at this id through
        // combineparentid.
        long parentEntryId = DB.genLongId(((EntryType) newEntry.getDataEntityType()).getAlias());
        // The id is set on the model row directly, so the parent keeps it and getDeleteIndexSet
        // and the price splits can find its children.
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryRow.set("id", parentEntryId);
        // 子项沿用父行的赠品、促销标识
        boolean isPresent = getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = getBooleanValue("ispromotion", currentRowIndex);
        currentRowIndex += 1;
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            setValue("combineparentid", parentEntryId, currentRowIndex, false);
            // subitemqty is the child quantity per parent unit; approveQtyChange multiplies it by
            // the parent quantity, so parent 3 with subitemqty 2 gives 6.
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
            // Change handling is switched back on after each child's event-free writes, as the
            // other helpers here also do.
            triggerChangeEvent = true;
            // 设置套餐子项物料数量
            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);
            // Detail lines with an aux property load their references first, then the value is
            // written to the child again.
            long auxptyid = subItemDynObj.getLong("materialassist");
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
     * The model is put in init mode while rows are removed, so the deletes do not fire row events
     * that would run this handling again. The grid is then refreshed by hand.
     */
    private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow) {
        Set<Integer> deleteIndexSet = getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
        if (!CommonUtils.isNull(deleteIndexSet)) {
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(i -> i.intValue()).toArray();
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
        // A set, so a child reached from two selected parents is deleted only once.
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for (int currentRowIndex : currentRowIndexs) {
            //找出以当前行为套餐父行的子项行
            DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
            // The parent's own entry pk is the value its children hold in combineparentid; a row
            // without a pk has no children to find.
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            if (deleteCurrentRow) {
                deleteIndexSet.add(currentRowIndex);
            }
            // Only a positive pk can link children, which rules out new rows that have not been
            // given an id.
            if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0) {
                int index = 1;
                DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
                // Children always follow their parent, so only the rows after the current one are
                // scanned, to the end of the entry.
                int count = entryColl.size() - currentRowIndex;
                for (int i = 1; i < count; i++) {
                    index = currentRowIndex + i;
                    DynamicObject entryDynObj = getRowInfo("itementry", index);
                    if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
                        deleteIndexSet.add(index);

                    }
                }
            }
        }
        return deleteIndexSet;
    }

    /**
     * Gives a child row its item defaults and detail line id, then clears every quantity. The
     * parent's approved quantity change fills them again as parent quantity times subitemqty.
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
        // Yes cancels the executed promotion. The custom value then decides which value goes back
        // into the edited field.
        boolean isYes = e.getResult() == MessageBoxResult.Yes;
        if (isYes) {
            cancelMatchPromotion();
        }
        // The custom value has the form key_row_old_new, for example "approveqty_5_2_3", and the
        // literal "null" stands for no value.
        String customVaule = e.getCustomVaule();
        if (StringUtils.isNotEmpty(customVaule)) {
            String[] strs = customVaule.split("_");
            String keyStr = strs[0];
            String rowIndex = strs[1];
            String oldValue = "null".equals(strs[2]) ? null : strs[2];
            String newValue = "null".equals(strs[3]) ? null : strs[3];
            // Yes writes the new value with events so the normal chain runs. No writes the old
            // value without events, which keeps the field as it was.
            String value = isYes ? newValue : oldValue;
            DynamicObjectCollection itemEntryColl =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            // Cancelling a promotion deletes promotion item rows, so a row index past the end is
            // moved to the last row that remains.
            int editRowIndex = Integer.parseInt(rowIndex);
            int size = itemEntryColl.size();
            if (editRowIndex >= size) {
                editRowIndex = size - 1;
            }
            setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
        }
        // Clearing the auto-edit flag fires its handler, which shows any messages gathered during
        // the change.
        setValue("autoedititementry", false);
    }

    /**
     * Rewrites every field that depends on the row's item. On import setValueByImport fills only
     * empty values, so values from the file win.
     */
    private void setItemEntityFieldInfo(int rowIndex) {
        // columns with dependence on itemid
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        Object materialId = null;
        Object unitId = null;
        Object baseUnitId = null;
        Object assistUnitId = null;
        Object orderlineTypeId = null;// order line type
        Object entryReceiveChannelId = null;
        Object invoiceChannelId = null;
        Object payChannelId = null;
        Object entryRequestDate = null;
        boolean isSpecifyKneadprice = false;
        BigDecimal kneadPrice = BigDecimal.ZERO;
        // With no item the tax rate is cleared; all other item-dependent values are written as
        // null.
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
            assistUnitId = itemDynObj.getDynamicObject("assistunit") != null
                    ? itemDynObj.getDynamicObject("assistunit").getPkValue()
                    : null;
            // Supply relation B uses a fixed line type id. Every other relation uses the default
            // line type from the helper.
            if ("B".equals(this.getValue("supplyrelation"))) {
                orderlineTypeId = 1275450144497713152L;
            } else {
                orderlineTypeId = this.getDefaultOrderlinetypeId();
            }
            DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
            //获取普通销售渠道
            entryReceiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
            // Invoice and pay channels come from the order channel's balance and pay channels.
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
        // A present row always uses the fixed present line type, overriding the choice above.
        if (isPresent) {
            orderlineTypeId = 1275450424601722880L; // 赠品行
        }
        // value setting
        setValueByImport("materialid", materialId, rowIndex, true);
        setValueByImport("unit", unitId, rowIndex, false);
        setValueByImport("isspecifykneadprice", isSpecifyKneadprice, rowIndex, false);
        setValueByImport("kneadprice", kneadPrice, rowIndex, false);
        setValue("baseunit", baseUnitId, rowIndex, false);
        setValueByImport("assistunitid", assistUnitId, rowIndex, false);
        setValueByImport("orderlinetypeid", orderlineTypeId, rowIndex, true);
        setValueByImport("entryreceivechannelid", entryReceiveChannelId, rowIndex, true);
        // 发票渠道，结算渠道
        setValueByImport("invoicechannelid", invoiceChannelId, rowIndex);
        setValueByImport("paychannelid", payChannelId, rowIndex);
        setValueByImport("entryrequestdate", entryRequestDate, rowIndex, true);
        // A user change of item clears operation mode, sales attribute and stock type, which
        // belonged to the old item; an import keeps them.
        if (!this.isFromImport()) {
            setValue("operationmodeid", null, rowIndex, false);
            setValue("saleattrid", null, rowIndex, false);
            setValue("stocktype", null, rowIndex, false);
        }
        // The knead price flag depends on the new item and is refreshed last.
        setIsKneadPrice(rowIndex);
        this.triggerChangeEvent = true;
    }

    /**
     * Builds a select entry of the form "itemdetail.qty qty", so the nested field comes back under
     * its own name.
     */
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    /**
     * Protected so subclasses can change the combination lookup. Each row is one detail line of a
     * matching combination: id is the combination's id and combitemid the combination item.
     */
    protected DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        String selectFields = String.join(",", "id", "combitemid", getEntityFieldKey("itemdetail", "item"),
                getEntityFieldKey("itemdetail", "qty"), getEntityFieldKey("itemdetail", "pricepercent"),
                getEntityFieldKey("itemdetail", "materialassist"));
        // Only audited combinations (status "C") that are on sale count.
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }
    
    /**
     * Spreads parent changes to its combination children. Listed attributes are copied, a tax
     * price is split by percent, and discounts are split by weight.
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
            // Each listed attribute is copied unchanged from the parent to every row whose
            // combineparentid equals the parent's id.
            case "channelwarehouseid": {
                int index = 1;
                // For a child row the id found matches no other row's combineparentid, so an edit
                // on a child is not spread further.
                long entryId = getCombineParentId(rowIndex);
                if (entryId > 0) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                    int count = entryColl.size() - rowIndex;
                    for (int i = 1; i < count; i++) {
                        index = rowIndex + i;
                        DynamicObject entryDynObj = getRowInfo("itementry", index);
                        if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                            setValue(key, this.getValue(key, rowIndex), index);
                        }
                    }
                }
                break;
            }
            // A parent price change sets each child's price from its percentage and then spreads
            // the unit discount again.
            case "taxprice": {
                setSubItemTaxPrice(rowIndex);
                break;
            }
            // Parent quantity and discount changes both spread the parent's unit discount over the
            // children again.
            case "approveqty": 
            case "pricediscount":{
                setSubItemPriceDiscount(this.getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            }
            // The parent's promotion discount is split over the children in proportion to their
            // amounts.
            case "promotiondiscount": {
                setSubItemPromotionDiscount(this.getModel().getEntryEntity("itementry"),  getCombineParentId(rowIndex), rowIndex);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Child unit price is parent price × percent / 100 ÷ child quantity per set, to 10 places,
     * half up. For example parent 100, percent 30, subitemqty 2 gives 15. A zero subitemqty gives
     * 0.
     */
    private void setSubItemTaxPrice(int rowIndex) {
        long entryId = getCombineParentId(rowIndex);
        if (entryId > 0) {
            int index = 1;
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
            int count = entryColl.size() - rowIndex;
            for (int i = 1; i < count; i++) {
                index = rowIndex + i;
                DynamicObject entryDynObj = getRowInfo("itementry", index);
                if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                    BigDecimal taxPrice = BigDecimalUtil
                            .toBigDecimal(this.getValue("taxprice", rowIndex));
                    BigDecimal pricePercent = BigDecimalUtil
                            .toBigDecimal(this.getValue("pricepercent", index));
                    BigDecimal subItemQty = BigDecimalUtil
                            .toBigDecimal(this.getValue("subitemqty", index));
                    BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                            : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED))
                                    .divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                    this.setValue("taxprice", subTaxPrice, index);
                }
            }
            // The new child prices change the weights used for the unit discount split, so the
            // discount is spread again.
            setSubItemPriceDiscount(entryColl, entryId, rowIndex);
        }
    }

    /**
     * Splits the parent unit discount over the children weighted by taxprice × subitemqty, with
     * children taken in ascending price. The last child gets the rest, so the shares add up
     * exactly to the parent discount.
     */
    private void setSubItemPriceDiscount(DynamicObjectCollection entryColl,long combineParentId, int rowIndex) {
        // 首先获取整单优惠金额
        if (combineParentId > 0) {
            BigDecimal priceDiscount = BigDecimalUtil
                    .toBigDecimal(this.getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            // 找到所有明细商品行
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(obj -> combineParentId == DynamicObjectUtils.getLong(obj, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            // Sorting by price makes the cheapest children take the rounded shares and the dearest
            // take the remainder.
            subEntryDynObjList = subEntryDynObjList.stream()
                    .sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice")))
                    .collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") -1;
                BigDecimal subPriceDiscount;
                // 如果遍历到最后一个，则使用总金额减去前面各明细的金额
                if (count == subEntryDynObjList.size()) {
                    // Example: discount 10, children priced 20 and 30 at quantity 1. The first
                    // gets 20 × 10 / 50 = 4 and the last gets 10 − 4 = 6.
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
                // The share covers one parent unit, so it is divided by the child quantity per set
                // to give a per-unit discount. A quantity of 0 gives 0.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                        : subPriceDiscount.divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                this.setValue("pricediscount", subPriceDiscount, index);
                // oldpricediscount is kept in step so cancelling a promotion restores the split
                // value.
                this.setValue("oldpricediscount", subPriceDiscount, index);
                count = count + 1;
            }
        }
    }

    /**
     * Returns one child's share of the unit discount as its taxprice × subitemqty over the same
     * product summed across all children, to 10 places. A zero sum returns 0 rather than dividing.
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount,
            long combineParentId, int index) {
        BigDecimal sumTaxAmount = entryColl.stream()
        .filter(obj -> combineParentId == obj.getLong("combineparentid"))
        .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 设置金额 = pricediscount * taxprice / sumTaxprice
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index))
                .multiply(subItemQty);
        return BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO
                : subTaxAmount.multiply(priceDiscount).divide(sumTaxAmount, 10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Splits the parent promotion discount over the children by taxprice × approveqty, in entry
     * order, at the currency amount precision. The last child takes the remainder, so the shares
     * add up to the parent amount.
     */
    private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        if (combineParentId > 0) {
            // 首先获取整单优惠金额
            BigDecimal promotionDiscount = BigDecimalUtil
                    .toBigDecimal(this.getValue("promotiondiscount", rowIndex));
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            // Shares are rounded to the settlement currency precision, 2 when no currency is set.
            int amountPrecision = getAmtPrecision();
            // 找到所有明细商品行
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(obj -> combineParentId == DynamicObjectUtils.getLong(obj, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") -1;
                BigDecimal subPromotionDiscount;
                // 如果遍历到最后一个，则使用总金额减去前面各明细的金额
                if (count == subEntryDynObjList.size()) {
                    // The last child absorbs rounding. Example: 10 split 1:2 at 2 places gives
                    // 3.33 and 6.67.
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
     * The share of parentAmount is weighted by taxprice × approveqty, at the amount precision with
     * half-up rounding. Example: weights 6 and 4 and parent amount 10 give 6.
     */
    private BigDecimal getSubItemAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount,
            long combineParentId, int index, int amountPrecision) {
        BigDecimal sumTaxAmount = entryColl.stream()
                .filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("approveqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 设置金额 = promotiondiscount * taxamount / sumTaxAmount
        BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index))
                .multiply(BigDecimalUtil.toBigDecimal(this.getValue("approveqty", index)));
        // All-zero weights give every non-last child 0, so the last child then takes the whole
        // parent amount.
        return BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO
                : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 本次使用金额 变更
     */
    private void usedAmountChange(Object oldValue, int rowIndex) {
        // Offset type "1" is checked against the balance and "3" may be negative. An empty offset
        // gives an empty type, which falls under the sign rule only.
        DynamicObject receiptOffsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
        String typeStr = "";
        if(receiptOffsetDynObj!=null){
         typeStr = receiptOffsetDynObj.getString("type");
        }
        //变更单不校验
        boolean isChangeBill="ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        //如果是手工回款调整，本次使用金额可以为负数
        if (!("3".equals(typeStr)) && !isChangeBill) {
            // Outside change bills and offset type "3", a negative used amount is reverted without
            // events.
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
            // Offset type "1" cannot use more than the available balance. Example: balance 100,
            // entry 120 is reverted.
            BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(this.getValue("usedamount", rowIndex));
            BigDecimal availableBalanceAmount =
                    BigDecimalUtil.toBigDecimal(this.getValue("availablebalance", rowIndex));
            // 判断是不是变更单，变更单的使用金额都是负数，取绝对值计算
            if (isChangeBill) {
                // Change bills store used amounts as negatives, so the absolute value is compared.
                usedAmount = usedAmount.abs();
            }
            if (usedAmount.compareTo(availableBalanceAmount) > 0) {
                setValue("usedamount", oldValue, rowIndex, false);
                this.getView().showTipNotification("本次使用金额不能大于当前账户余额。");
                return;
            }
        }
        // Valid amounts update the received and unreceived totals.
        calcualteSumUnRecAmount();
    }

    /**
     * The received total is the used amounts of offset types 1 and 4 plus the negated sum of type
     * 3. For example 50 and 20 with a type-3 −10 give 80, and unreceived is the receivable minus
     * that.
     */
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
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumReceivableAmount =
                new BigDecimal(this.getValue("sumreceivableamount").toString());
        // sumunrecamount is the receivable total minus the received total computed above.
        this.setValue("sumrecamount", sumUsedAmount);
        this.setValue("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    /**
     * Copies contact, phone, region and detail address from the chosen address, or blanks them
     * when it is cleared. Inventory matching then runs again because the address feeds it.
     */
    private void entryReceiveaddressChange(int rowIndex) {
        DynamicObject receiveAddressDynObj =
                this.getEntryF7Value("itementry", "entryreceiveaddressid", rowIndex);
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
        // A cleared unit is put back to the previous one, which the plan rows then get. Otherwise
        // both quantity chains are recalculated for the new unit.
        if (unit==null) {
            setValue(key, oldUnit, index);
            unit = rowInfo.getDynamicObject("unit");
        } else {
            getAlgorithm().calQtysByApproveQty(index);
            getAlgorithm().calQtysByReqQty(index);
        }
        //同步修改配送明细中的订购单位
        DynamicObjectCollection deliveryEntryColl = this.getModel().getEntryEntity("subentryentity");
        // Every plan row of the focused item row takes the unit and the row's approved base
        // quantity. entity.set skips the model, so the grid is refreshed by hand.
        if(!CommonUtils.isNull(deliveryEntryColl)){
            for(DynamicObject entry:deliveryEntryColl){
                entry.set("sub_unitid",unit);
                //审核数量基本单位
                entry.set("sub_baseqty", getValue("approvebaseqty", index));
            }
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * Recalculates the row's other quantities with events off, copies the quantity to reqqty for
     * valet orders, refreshes knead price and inventory, then scales every combination child.
     */
    private void approveQtyChange(int rowIndex) {
        this.triggerChangeEvent = false;
        getAlgorithm().calQtysByApproveQty(rowIndex);
        this.triggerChangeEvent = true;
        // isvaletorder "1" keeps the sales quantity equal to the approved quantity.
        Object valetOrder = this.getValue("isvaletorder");
        if ("1".equals(valetOrder)) {
            setValueByImport("reqqty", getValue("approveqty", rowIndex), rowIndex);
        }
        setIsKneadPrice(rowIndex);
        inventoryMatchByFieldKey("approveqty", rowIndex);
        // The parent's entry id, or its source id on a change bill, is what children hold in
        // combineparentid.
        long entryId = getCombineParentId(rowIndex);
        int index = 1;
        DynamicObjectCollection entryColl =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        StringBuilder strBuilder = new StringBuilder();
        int count = entryColl.size() - rowIndex;
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;
            DynamicObject entryDynObj = getRowInfo("itementry", index);
            // A child's quantity is the parent's approved quantity × subitemqty; parent 4 with
            // subitemqty 3 gives 12. Its amounts, standard amount, inventory and sales quantity
            // follow.
            if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                BigDecimal approveQty = BigDecimalUtil
                        .toBigDecimal(this.getValue("approveqty", rowIndex));
                BigDecimal subItemQty = BigDecimalUtil
                        .toBigDecimal(this.getValue("subitemqty", index));
                this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
                getAlgorithm().calQtysByApproveQty(index);
                // The event-free quantity write above calls for change handling to be switched
                // back on before the amount recalculation.
                this.triggerChangeEvent = true;
                getAlgorithm().calByChange("approveqty", index);
                this.getView().updateView("taxamount", index);
                this.getView().updateView("tax", index);
                this.getView().updateView("discountamount", index);
                setStandardAmount(index);
                strBuilder.append(inventoryMatch(index));
                setValue("reqqty", getValue("approveqty", index), index);
                setIsKneadPrice(index);
            }
        }
        // Inventory messages of all children are shown in one dialog.
        if (strBuilder.length() > 0) {
            this.getView().showMessage(strBuilder.toString());
        }
    }

	/**
	 * Moves a request date earlier than the order date plus the supplier's lead time up to that
	 * limit. It then writes the date to a plan row, to the header and all rows, or to one item row
	 * and its plan rows.
	 */
	private void requestDateChange(Date requestDate, boolean isSubEntity, int rowIndex) {
		if (requestDate == null) {
			return;
		}
		// With no order date today is the base; otherwise the order date with its time stripped.
		Date nowDate = getDateFieldValue("orderdate");

		if (nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		// 按订单日期加授权提前期计算最早期望到货日期
		int leadTime = 0;
		DynamicObject channelAuthDynObj = this.getF7Value("supplierid");
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		// Example: order date on the 10th with lead time 3 gives a limit of the 13th, so a request
		// for the 11th is moved to the 13th and a message is given.
		Date limitDate = DateUtil.getNextDate(nowDate, leadTime);
		if (!isVerifyRequestDate(requestDate, limitDate, rowIndex)) {
			// 早于最早日期时取最早日期
			requestDate = limitDate;
		}
		// A plan row date is written to that plan row only.
		if (isSubEntity) {
			setValue("sub_requestdate", requestDate, rowIndex, false);
		} else if(rowIndex < 0) {
			setValue("requestdate", requestDate, false);
			setSubEntityRequestDate(requestDate);
		} else {
			// A row date is written to the row; its plan rows receive the row's date through the
			// model.
			setValue("entryrequestdate", requestDate, rowIndex, false);
			triggerChangeEvent = true;
			setSubEntityFieldValue("sub_requestdate", this.getValue("entryrequestdate", rowIndex) );
		}
	}

	/**
	 * 订单期望到货日期发生变化时，同步修改订单商品期望到货时间
	 * 
	 * @param requestDate
	 */
	private void setSubEntityRequestDate(Date requestDate) {
		// Each item row takes the date without events. Plan rows are set directly on their
		// entities, so the new dates are pushed to the plan copy at the end.
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
		int size = entryColl.size();
		for (int i = 0; i < size; i++) {
			this.setValue("entryrequestdate", requestDate, i, false);

			DynamicObjectCollection deliverEntryColl = entryColl.get(i)
					.getDynamicObjectCollection("subentryentity");
			for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
				deliverEntryDynObj.set("sub_requestdate", requestDate);
			}
		}
		// Change handling is switched back on after the event-free row writes.
		triggerChangeEvent = true;
		updateViewPlanEntity(new String[] { "sub_requestdate" }, false);
	}

	/**
	 * Returns false and reports when the date is before the limit. Index -1 uses the header
	 * wording; auto-edit mode gathers messages in the page cache instead of showing each one.
	 */
	private boolean isVerifyRequestDate(Date requestDate, Date limitDate, int rowIndex) {
		if (requestDate.before(limitDate)) {
			String date = DateUtil.getDateFormat(limitDate);
			String msg = MessageFormat.format("分录序号为“{0}”中的期望到货日期不能早于{1}。", rowIndex + 1, date);
			if (rowIndex == -1) {
				msg = MessageFormat.format("期望到货日期不能早于{0}。", date);
			} 
			boolean autoEdit = this.getBooleanValue("autoedititementry");
			if (!autoEdit) {
				this.getView().showTipNotification(msg);
			} else {
				String msgStr = this.getPageCache().get("autoEditEntryRequestDate");
				if (CommonUtils.isNull(msgStr)) {
					this.getPageCache().put("autoEditEntryRequestDate", msg);
				} else {
					this.getPageCache().put("autoEditEntryRequestDate", String.join("\n", msgStr, msg));
				}
			}
			return false;

		}
		return true;
	}

	/**
	 * Applies the chosen bill type's parameters: its business type, and a supply relation of B
	 * when the parameter's customer owner is B and A in every other case.
	 */
	private void setBillParameters() {
		long billTypeId = DynamicObjectUtils.getPkValue(this.getF7Value(getBillTypeIdKey()));
		// With no bill type or no parameter the default owner A sets supply relation A.
		String customerOwner = "A";
		if (billTypeId > 0) {

			DynamicObject billTypeParam = BillTypeParameterHelper
					.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
			if (billTypeParam != null) {
				// 处理业务类型
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
				if (businesstype != null) {
					this.setValue("businesstypeid", businesstype.getPkValue());
				}
				customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
			}
		}
		if ("B".equalsIgnoreCase(customerOwner)) {
			this.setValue("supplyrelation", "B");
		} else {
			this.setValue("supplyrelation", "A");
		}

		// The line type column and values are then aligned with the new supply relation.
		Object supplyRelation = this.getValue("supplyrelation");
		setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
		setOrderLineTypeBySupplyRelation(supplyRelation);

	}

	private void setOrderLineTypeBySupplyRelation(Object supplyRelation) {

		// Only relation B forces the fixed line type on every row; relation A leaves the existing
		// line types.
		if ("B".equals(supplyRelation)) {
			DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
			int size = itemEntryColl.size();
			for (int i = 0; i < size; i++) {
				this.setValue("orderlinetypeid", 1275450144497713152L, i);
			}
		}

	}

	private void setOrderLineTypeVisibleBySupplyRelation(Object supplyRelation) {

		if ("B".equals(supplyRelation)) {
			this.setDisVisible(new String[] { "orderlinetypeid" });
		} else {
			this.setVisible(new String[] { "orderlinetypeid" });
		}
	}

	/**
	 * Sets the exchange rate once base currency, settlement currency and rate table are all set.
	 * Equal currencies give a locked 1; otherwise the rate table is asked for the date's rate.
	 */
	private void changeExchangeRate() {

		DynamicObject baseCurDynObj = this.getF7Value("basecurrencyid");
		DynamicObject settleCurDynObj = this.getF7Value("settlecurrencyid");
		Date exrateDate = (Date) this.getValue("exratedate");
		DynamicObject exratetable = this.getF7Value("exchangeratetable");

		if (baseCurDynObj != null && settleCurDynObj != null && exratetable != null) {
			// 本位币=结算币：则汇率=1；本位币!=结算币：则按汇率表和两个币别取该日的汇率
			if (baseCurDynObj.getPkValue().equals(settleCurDynObj.getPkValue())) {
				this.setValue("exchangerate", BigDecimal.ONE);
				this.getView().setEnable(Boolean.FALSE, new String[] { "exchangerate" });
			} else {
				// 调用基础汇率
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable.getLong("id"),
						settleCurDynObj.getLong("id"), baseCurDynObj.getLong("id"), exrateDate);
				// With no rate found the field is cleared and the user is told to maintain one;
				// the field stays editable in both cases.
				if (exchangeRate == null) {
					this.setValue("exchangerate", null);
					this.getView().showMessage(ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。",
							"SaleOrderEdit_13", "occ-ocbsoc-formplugin"));

				} else {
					this.setValue("exchangerate", exchangeRate);
				}
				this.getView().setEnable(Boolean.TRUE, new String[] { "exchangerate" });
			}
		}

	}

	/**
	 * Protected entry point used on create, import and sales org change; the settlement org and
	 * its rate table come from the sales org.
	 */
	protected void saleOrgChanged() {
		DynamicObject saleOrgDynObj = this.getF7Value("saleorgid");
		this.setSettleOrg(saleOrgDynObj);
	}

	/**
	 * The settlement currency comes from the order channel's currency, and is cleared when no
	 * channel is chosen.
	 */
	private void setSettleCurrency() {
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
		if (orderChannelDynObj != null) {
			Object settleCurrencyId = DynamicObjectUtils.getPkId(orderChannelDynObj, "currency");
			this.setValueByImport("settlecurrencyid", settleCurrencyId);
		} else {
			this.setValue("settlecurrencyid", null);
		}
	}

	/**
	 * 订货渠道
	 */
	protected void orderChannelChanged() {
		// 供货组织
		this.setValue("supplierid", null, false);
		// The supplier is cleared without events so setSupplier, which only fills an empty
		// supplier, picks the default authorization for the new channel.
		triggerChangeEvent = true;
		// The bill type goes first because it may change the supply relation that setSupplier and
		// the line type defaults read.
		this.setBillTypeByOrderChannel();

		// 供货组织
		this.setSupplier();

		// 结算币
		this.setSettleCurrency();

		// 结算方式，如果授权单位有 只收现 字段，取授权单位；否则取渠道的结算方式
		this.initPayType();

		// 期望到货日期
		initDefaultArrivalDate();

		// 销售员
		initDefaultSaler();

		// 部门
		initDefaultDepartment();

		// Everything below reads from the order channel.
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");

		// 默认客户
		long customerId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer");
		// The channel's customer becomes the order customer, or null when it has none.
		this.setValue("customerid", customerId > 0 ? customerId : null);


		// The first sales org info row of the channel sets the salesperson and department after
		// the defaults above; on import they fill only empty values.
		List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            DynamicObject dynObj = channelSaleOrgInfoList.get(0);
            this.setValueByImport("salerid", DynamicObjectUtils.getPkValue(dynObj, "saler"));
            this.setValueByImport("departmentid", DynamicObjectUtils.getPkValue(dynObj, "department"));
        }

		// Rebate, business, balance and price channels each fall back to the order channel when
		// the channel does not name one.
		long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
		long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
		Object orderChannelId = getF7PKValue("orderchannelid");
		// 返利渠道
		this.setValueByImport("rebatechannelid", rebateChannelId > 0 ? rebateChannelId : orderChannelId);
		// 业务渠道
		this.setValueByImport("businesschannelid", businessChannelId > 0 ? businessChannelId : orderChannelId);
		// 车辆
		long channelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		Object vehicleid = null;
		// The first vehicle registered for the channel is taken.
		if (channelId > 0) {
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if (!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		this.setValueByImport("vehicleid", vehicleid);
		// 商品分录
		int size = this.getModel().getEntryRowCount("itementry");
		// Every item row takes the channel defaults, and each of its plan rows is filled again by
		// the helper.
		for (int i = 0; i < size; i++) {
			this.setValueByImport("entryreceivechannelid", orderChannelId, i);
			this.setValueByImport("invoicechannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"), i);
			this.setValueByImport("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), i);
			this.setValueByImport("entryrequestdate", this.getDateFieldValue("requestdate"), i);

			// 计划单
			DynamicObject itemEntryDynObj = getRowInfo("itementry", i);
			// The helper rewrites each plan row from its parent item row, and the grid is
			// refreshed after each row.
			DynamicObjectCollection planSubEntryColl = itemEntryDynObj
					.getDynamicObjectCollection("subentryentity");
			if (!CommonUtils.isNull(planSubEntryColl)) {
				for (DynamicObject planEntryDynObj : planSubEntryColl) {
					setSubRowInfo(planEntryDynObj, itemEntryDynObj);
				}
			}
		}

		long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
		this.setValueByImport("balancechannelid", balanceChannelId > 0 ? balanceChannelId : orderChannelId);
		long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
		this.setValueByImport("pricechannelid", priceChannelId > 0 ? priceChannelId : orderChannelId);

		// The order quantity control flag follows the channel.
		this.setValueByImport("iscontrolorderqty",
				DynamicObjectUtils.getBoolean(orderChannelDynObj, "iscontrolorderqty"));
	}

	/**
	 * Protected so subclasses can change the address lookup. The helper returns the channel's
	 * default address as a map or null, with the page cache passed in, and null clears every
	 * address field.
	 */
	protected void setDefaultChannelAddress(Object receiveChannelId, int rowIndex) {
		// A null receive channel is passed as 0.
		Map<Object, Object> receiveAddressDynObjMap = SaleOrderBusinessHelper.getDefaultChannelAddress(
				receiveChannelId == null ? 0 : (long) receiveChannelId, this.getPageCache());
		this.setValue("entryreceiveaddressid",
				receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("id"), rowIndex, true);
		this.setValue("entrycontactname",
				receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("contactname"), rowIndex);
		this.setValue("entrytelephone",
				receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("telephone"), rowIndex);
		this.setValue("entryaddressid",
				receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("address"), rowIndex);
		this.setValue("entrydetailaddress",
				receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("address2"), rowIndex);
	}

	/**
	 * 设置结算方式
	 */
	private void initPayType() {
		DynamicObject authDynObj = this.getF7Value("supplierid");
		// A supplier authorization marked only cash forces that pay type. Otherwise the channel's
		// pay type is used, or the charge-sales type when the channel has none.
		if (authDynObj != null && authDynObj.getBoolean("onlycash")) {
			this.setValue("paytype", PayTypeEnum.ONLY_CASH.getFlagStr());
		} else {
			String payType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "paytype");
			if (StringUtils.isEmpty(payType)) {
				payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
			}
			this.setValue("paytype", payType);
		}
	}

	/**
	 * 计算期望到货日期： 到货日期 = 订单日期 + 供货授权的提前期
	 */
	private void initDefaultArrivalDate() {
		// Default arrival date is the order date, or today, plus the supplier's lead time in days,
		// on the same base as requestDateChange.
		DynamicObject channelAuthDynObj = this.getF7Value("supplierid");
		int leadTime = 0;
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		Date nowDate = this.getDateFieldValue("orderdate");
		if (nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		// With lead time 2 and order date on the 5th the request date becomes the 7th; on import
		// an existing date is kept.
		Date arrivalDate = DateUtil.getNextDate(nowDate, leadTime);
		this.setValueByImport("requestdate", arrivalDate);
	}

	/**
	 * 根据客户销售员对应关系设置默认销售员
	 */
	private void initDefaultSaler() {
		// The first salesperson mapped to the order and sales channel pair becomes the default, or
		// null when there is none.
		List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(this.getF7PKValue("orderchannelid"),
				this.getF7PKValue("salechannelid"));
		Object obj = salers.isEmpty() ? null : salers.get(0);
		this.setValueByImport("salerid", obj);
	}

	/**
	 * 默认部门
	 */
	private void initDefaultDepartment() {
		// The department is the salesperson's default admin org, and is cleared when there is no
		// salesperson.
		Object salerid = this.getF7PKValue("salerid");
		if (salerid != null) {
			this.setValueByImport("departmentid", UserUtil.getDefaultAdminOrgID(salerid));
		} else {
			this.setValue("departmentid", null);
		}
	}

	/**
	 * Picks billtypedata from the order channel. The channel's default bill type is used when its
	 * customer owner matches the supply relation or the form opened with the pos or all
	 * billtypedata parameter; otherwise fixed fallback ids are used.
	 */
	private void setBillTypeByOrderChannel() {
		String customerOwner = "A";

		DynamicObject orderchannelDynObj = this.getF7Value("orderchannelid");

		// 判断是否是导入的数据
		boolean isFromImport = isFromImport();

		// 渠道默认订单类型
		long orderBillTypeId = DynamicObjectUtils.getPkValue(orderchannelDynObj, "orderbilltype");
		// 供货关系
		Object supplyRelation = this.getModel().getValue("supplyrelation");

		// Stays true until the channel's own bill type is used.
		boolean billtypeFlag = true;
		// Custom parameter given when the form was opened; the values ocbsoc_saleorder_pos and
		// ocbsoc_saleorder_all accept the channel bill type whatever its owner.
		String billtype = CommonUtils.getStringCustomParamValue(this.getView(), "billtypedata");
		if (orderBillTypeId > 0) {
			DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder",
					orderBillTypeId);
			customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
			if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
					|| ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))
					|| "ocbsoc_saleorder_pos".equals(billtype)
					|| "ocbsoc_saleorder_all".equals(billtype)) {
				this.setValue("billtypedata", orderBillTypeId);
				billtypeFlag = false;
			}
		}
		if (billtypeFlag) {
			// Fallback bill type ids: 100004 for supply relation B and 100000 otherwise.
			long billTypeId = "B".equals(supplyRelation) ? 100004L : 100000L;
			this.setValue("billtypedata", billTypeId);
		}

		// Change handling is switched back on after the billtypedata writes.
		triggerChangeEvent = true;

		// 设置供货关系
		if ("ocbsoc_saleorder_pos".equals(billtype) || "ocbsoc_saleorder_all".equals(billtype)) {
			if ("B".equalsIgnoreCase(customerOwner)) {
				this.setValue("supplyrelation", "B");
			} else {
				this.setValue("supplyrelation", "A");
			}
		}

		// 如果是导入的数据 设置单据类型，参数
		if (isFromImport) {
			// On import an empty bill type takes the channel's bill type; otherwise the imported
			// bill type is mirrored into billtypedata. The bill parameters follow either way.
			if (this.getValue(getBillTypeIdKey()) == null) {
				this.setValue(getBillTypeIdKey(), orderBillTypeId);
			} else {
				this.setValue("billtypedata", this.getValue(getBillTypeIdKey()));
			}

			// 销售单据信息-公共模块
			this.setBillParameters();
		}

		this.setBillTypeEnable();

	}

	/**
	 * An order channel with order control type B locks both bill type fields; any other type
	 * unlocks them.
	 */
	private void setBillTypeEnable() {
		String controlType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "ordercontroltype");
		if ("B".equals(controlType)) {
			this.setUnEnable(new String[] { "billtypeid","billtypedata" });
		} else {
			this.setEnable(new String[] { "billtypeid", "billtypedata" });
		}
	}

	/**
	 * 根据销售组织设置结算组织
	 * 
	 * @param saleOrgDynObj
	 */
	private void setSettleOrg(DynamicObject saleOrgDynObj) {
		// The settlement org is the company of the sales org from the org service, or null when
		// none is found. The rate table follows.
		Object settleorgId = null;
		if (saleOrgDynObj != null) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), false,
					true);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgId = map.get("id");
			}
		}
		this.setValueByImport("settleorgid", settleorgId);
		
		this.setExRateTable();
	}

	
    private void setExRateTable() {
        // 结算组织
        DynamicObject settleOrgDynObj = this.getF7Value("settleorgid");
        long exratetableId = 0;
        long basecurrrencyId = 0;
        // The settlement org's accounting system gives the rate table and base currency; without
        // it both stay 0 and are stored as null.
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper
                .getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if (accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        // 查找相应的汇率
        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        // The rate converts the settlement currency into the base currency at the order date.
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, basecurrrencyId,
                exratetableId, this.getDateFieldValue("orderdate"));
        this.setValueByImport("exchangeratetable", exratetableId > 0 ? exratetableId : null);
        this.setValueByImport("exchangerate", exchangeRate);
        this.setValueByImport("basecurrencyid", basecurrrencyId > 0 ? basecurrrencyId : null);
        exChangeRateEnable();
    }

	private void exChangeRateEnable() {
		Object baseCurId = getF7PKValue("basecurrencyid");
		Object settleCurId = getF7PKValue("settlecurrencyid");
		// The rate can be edited only when the settlement currency is set and differs from the
		// base currency.
		boolean sameCurrency = settleCurId != null && settleCurId.equals(baseCurId);
		this.getView().setEnable(!sameCurrency, new String[] { "exchangerate" });

	}

	/**
	 * 设置赠品分录字段是否可以编辑
	 * 
	 */
	private void setPromotionEntityEnable() {
		// Row locks are applied per row by position, seq − 1.
		DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");

		for (DynamicObject itemEntryDynObj : itemEntityColl) {
			setPromotionEntryEnable(itemEntryDynObj.getInt("seq") - 1);

		}
	}

	/**
	 * 促销分录行的商品相关字段不可编辑
	 * 
	 * @param rowIndex
	 */
	private void setPromotionEntryEnable(int rowIndex) {
		// Promotion rows have their item, quantity and price fields locked so they keep what the
		// promotion produced.
		boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        this.getView().setEnable(!isPromotionEntry, rowIndex, new String[] { "ispresent", "itemid", "auxptyid",
                "saleattrid", "stocktype", "unit", "approveqty", "reqqty", "approveassistqty", "assistreqqty",
                "price", "taxprice", "taxrateid",  "pricediscount" });

	}

	/**
	 * 校验商品分录已选择商品
	 * 
	 * @param rowIndex
	 */
	private boolean verifyItem(int rowIndex) {
		// Unit pickers need an item first; the user is told when it is missing.
		Object itemId = this.getEntryF7PKValue("itementry", "itemid", rowIndex);
		if (itemId == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择商品。", "SaleOrderEdit_14", "occ-ocbsoc-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 校验销售组织不为空
	 */
	private boolean verifySaleOrg() {
		// Settlement org picking needs a sales org; the user is told when it is missing.
		DynamicObject saleOrgDynObj = this.getF7Value("saleorgid");
		if (saleOrgDynObj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0", "occ-ocbsoc-formplugin"));
			return false;
		}		
		return true;
	}
	
	/**
	 * 获取“订货渠道”过滤条件
	 * 
	 */
	private QFilter getOrderChannelFitler() {
		// Channels linked to the sales org, further limited by the common owner filter. With no
		// linked channels the filter is id = 0.
		Object saleOrgId = this.getF7PKValue("saleorgid");
		Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
		if (!CommonUtils.isNull(channelIdSet)) {
			QFilter filter = new QFilter("id", "in", channelIdSet);
			filter = filter.and(this.getCommonOwnerFitler());
			return filter;
		}
		return new QFilter("id", "=", 0);
	}

  /**
   * Builds the receive channel filter as an OR of several groups. It covers the order channel and
   * channels sharing its legal channel, its company channel and channels under it, channels
   * authorized for the current org and channels, and the user's authorized channels.
   */
  private QFilter getReceiveChannelFilter(DynamicObject orderChannelDynObj) {
    if (orderChannelDynObj != null) {
      long legalchannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "legalchannel");
      // The order channel itself is always allowed.
      QFilter filter = new QFilter("id", "=", orderChannelDynObj.getPkValue());
      if (legalchannelId > 0) {
        filter = filter.or(new QFilter("legalchannel", "=", legalchannelId));
      }
      long companychannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "companychannel");
      if (companychannelId > 0) {
        filter = filter.or(new QFilter("id", "=", companychannelId))
            .or(new QFilter("companychannel", "=", companychannelId));
      }

      //追加授权渠道
      String relation = "A";
      // The supply relation used for the authorization lookup defaults to A.
      if (StringUtils.isNotNull(getValue("supplyrelation"))) {
        relation = getValue("supplyrelation").toString();
      }
      long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
      long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
      long orderChannelId = orderChannelDynObj.getLong("id");
      DynamicObjectCollection channelAuthColl = SaleOrderUtil.getChannelAuthColl(saleOrgId,
          orderChannelId, saleChannelId, relation);
      if (!CommonUtils.isNull(channelAuthColl)) {
        filter = filter.or(new QFilter("id", "in",
            channelAuthColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet())));
      }
      List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
      if (!CommonUtils.isNull(channelIdList)) {
        filter = filter.or(new QFilter("id", "in", channelIdList));
      }
      return filter;
    }
    // With no order channel there is no filter, and the picker callers cancel before reaching
    // here.
    return null;
  }


  /**
   * 检查 商品明细分录 所选行的商品编码、计量单位、批准数量是否存在空值，以及是否为组合商品
   *
   * @return true：所选分录行没有空值且不是组合商品，否则false
   */
  protected boolean verifyParentEntity() {
    // Requires a selection, and each selected item row needs item, unit and a non-zero approved
    // quantity. Combination rows are refused because their plans belong to the children.
    int[] selectMaterialRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    if (selectMaterialRows == null || selectMaterialRows.length == 0) {
      getView().showTipNotification(
          ResManager.loadKDString("请先选择商品明细分录行。", "SaleOrderEdit_15", "occ-ocbsoc-formplugin", new Object[0]));
      return false;
    }
    IDataModel model = getModel();
    List<Integer> rowIndexList = new ArrayList<>(16);
    List<Integer> combineRowIndexList = new ArrayList<>(16);
    for (int i = 0; i < selectMaterialRows.length; i++) {
      int rowIndex = selectMaterialRows[i];
      DynamicObject unit = (DynamicObject) model.getValue("unit",
          selectMaterialRows[i]);
      BigDecimal qty = BigDecimalUtil.toBigDecimal(
          model.getValue("approveqty", selectMaterialRows[i]));
      DynamicObject itemDynObj = (DynamicObject) model.getValue("itemid",
          selectMaterialRows[i]);
      // A missing or zero quantity counts as empty. Row numbers are reported 1-based in list form,
      // for example [2, 5].
      if (unit == null || qty == null || BigDecimal.ZERO.compareTo(qty) == 0
          || itemDynObj == null) {
        rowIndexList.add(rowIndex + 1);
      }
      // Combination rows are listed separately so they get their own message.
      if (isCombEntry(itemDynObj)) {
        combineRowIndexList.add((rowIndex + 1));
      }
    }
    if (!CommonUtils.isNull(rowIndexList)) {
      String tip = String.format(
          ResManager.loadKDString("第%1$s行商品明细分录商品编码、计量单位、批准数量存在空值。", "SaleOrderEdit_16",
              "occ-ocbsoc-formplugin", new Object[0]),
          rowIndexList);
      getView().showConfirm(
          ResManager.loadKDString("商品编码、计量单位和批准数量存在空值", "SaleOrderEdit_17", "occ-ocbsoc-formplugin",
              new Object[0]),
          tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
      return false;
    }
    // Only reached when every selected row has its values filled in.
    if (!CommonUtils.isNull(combineRowIndexList)) {
      String tip = String.format(ResManager.loadKDString(
              "第%1$s行商品明细分录中的商品为组合商品，不允许新增交付计划行。", "SaleOrderEdit_23",
              "occ-ocbsoc-formplugin", new Object[0]),
          combineRowIndexList);
      getView().showConfirm(
          ResManager.loadKDString("组合商品不允许新增交付计划行。", "SaleOrderEdit_24", "occ-ocbsoc-formplugin",
              new Object[0]),
          tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
      return false;
    }
    return true;
  }


  /**
   * 自动生成交付计划(gendeliverplan)
   */
  private void autoGendeliverplan() {
    // Builds delivery plans for the selected rows, asking first when any of them already has plan
    // rows.
    int[] selectMaterialRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    DynamicObject dataEntity = getModel().getDataEntity(true);
    if (selectMaterialRows.length > 0) {
      List<Integer> rowIndexList = new ArrayList<>(16);
      Map<Integer, String> deliverEntryAndMaterialName = getDeliverEntry(dataEntity,
          selectMaterialRows);
      DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection(
          "itementry");
      for (int i = 0; i < selectMaterialRows.length; i++) {
        int rowIndex = selectMaterialRows[i];
        DynamicObject billentry = billentrys.get(rowIndex);
        DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection(
            "subentryentity");
        if (!CommonUtils.isNull(deliverEntry)) {
          rowIndexList.add((rowIndex + 1));
        }
      }
      // The map is always created, so the confirm depends only on whether a selected row already
      // has plans.
      if (deliverEntryAndMaterialName != null && rowIndexList.size() > 0) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("gendeliverplan",
            this);
        String tips = String.format("商品明细分录第%1$s行已存在交付计划", rowIndexList);
        getView().showConfirm("分录行商品已经存在交付计划，是否重新生成？", tips, MessageBoxOptions.YesNo,
            ConfirmTypes.Default, confirmCallBacks);
      } else {
        createDeliverPlanEntry();
      }
    }
  }

  /**
   * 按商品行获取交货分录
   */
  private Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
    // Selected rows that have plans, keyed by seq with the item's string form as value.
    Map<Integer, String> map = new HashMap<>();
    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject parent = dataEntity.getDynamicObjectCollection(
              "itementry")
          .get(selectRows[i]);
      DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection(
          "subentryentity");
      String itemName = parent.getString("itemid");
      int rowInt = parent.getInt("seq");
      if (!CommonUtils.isNull(deliverEntry)) {
        map.put(rowInt, itemName);
      }
    }
    return map;
  }

  /**
   * 创建交付计划分录行
   */
  private void createDeliverPlanEntry() {
    // Plans are built by inventory matching each selected row, and any shortage messages are shown
    // together.
    int[] selectRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    StringBuilder strBuilder = new StringBuilder();
    for (int i = 0; i < selectRows.length; i++) {
      strBuilder.append(inventoryMatch(selectRows[i]));
    }
    if (strBuilder.length() > 0) {
      getView().showMessage(strBuilder.toString());
    }
  }

  /**
   * 设置交付计划分录的值
   */
  protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj,
      DynamicObject parentEntryDynObj) {

  }

  /**
   * 给新增的交付计划分录行赋值
   *
   * @param rowDataEntities 新增的行的行密集对象列表
   */
  private void setNewSubRowInfo(RowDataEntity[] rowDataEntities) {
    // A new plan row takes item, sales attribute, units, date and a fixed distribution mode id
    // from the focused item row, and is left without a warehouse. Its quantity is the approved
    // quantity minus the plan rows before it.
    AbstractGrid entry = getControl("itementry");
    int focusRow = entry.getEntryState().getFocusRow();
    if (focusRow > -1) {
      IDataModel model = this.getModel();
      Object unitId = this.getEntryF7PKValue("itementry", "unit", focusRow);
      Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", focusRow);
      BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", focusRow));
      if (unitId != null && baseUnitId != null && rowDataEntities != null
          && rowDataEntities.length > 0) {
        int rowIndex = rowDataEntities[0].getRowIndex();
        if (rowIndex > -1) {
          // Only plan rows before the new one reduce the quantity. Example: approved 10 with
          // earlier rows of 4 and 3 gives 3, and a negative result becomes 0.
          int entryRowCount = model.getEntryRowCount("subentryentity");
          for (int i = 0; i < entryRowCount - 1; i++) {
            if (rowIndex > i) {
              BigDecimal planQty = BigDecimalUtil.toBigDecimal(
                  model.getValue("sub_qty", i));
              qty = qty.subtract(planQty);
            }
          }
          if (BigDecimal.ZERO.compareTo(qty) > 0) {
            qty = BigDecimal.ZERO;
          }
          model.setValue("sub_itemid", getEntryF7PKValue("itementry", "itemid", focusRow), rowIndex);
          model.setValue("sub_saleattrid", getEntryF7PKValue("itementry", "saleattrid", focusRow),
              rowIndex);
          model.setValue("sub_unitid", unitId, rowIndex);
          model.setValue("sub_baseunitid", baseUnitId, rowIndex);
          model.setValue("sub_assistunitid",
              getEntryF7PKValue("itementry", "assistunitid", focusRow), rowIndex);
          model.setValue("sub_qty", qty, rowIndex);
          // The plan row's request date is the item row's date.
          model.setValue("sub_requestdate", getValue("entryrequestdate", focusRow), rowIndex);
          model.setValue("sub_warehouseid", null, rowIndex);

          //给分配模式赋值
          model.setValue("distributionmodeid", Long.valueOf(926596971228197888L),
              rowIndex);
        }
      }
    }
  }

  /**
   * The helper fills the plan row from its parent item row, and the grid is refreshed since the
   * entity was changed outside the model.
   */
  private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
    SaleOrderBusinessHelper.setDeliverPlanEntry(planEntryDynObj, parentEntryDynObj);
    getView().updateView("subentryentity");
  }

  /**
   * 给交付计划分录所有行的同一字段赋值
   */
  private void setSubEntityFieldValue(String fieldKey, Object value) {
    // Writes one value with events to every plan row of the focused item row.
    DynamicObjectCollection planSubEntryColl = getModel().getEntryEntity("subentryentity");
    if (!CommonUtils.isNull(planSubEntryColl)) {
      int size = planSubEntryColl.size();
      for (int rowIndex = 0; rowIndex < size; rowIndex++) {
        setValue(fieldKey, value, rowIndex);
      }
    }
  }

  /**
   * 获取商品价税信息（用于商品编码和数量改变时，自动触发，同行赋值）
   *
   * @param key 触发获取价税信息的字段key
   */
  protected void fetchTaxPrice(String key, int rowIndex) {
    // Header keys re-price every item row. Row keys re-price only the edited row, and other keys
    // do nothing.
    switch (key) {
      // These header fields feed the price lookup for all rows.
      case "orderchannelid":
      case "pricechannelid":
      case "settlecurrencyid":
      case "orderdate":
      case "pricetypeid":
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        int entryCount = itemEntryColl.size();
        for (int index = 0; index < entryCount; index++) {
          fetchTaxPrice(index, entryCount);
        }
        break;
      // These row fields feed the price lookup for one row.
      case "stocktype":
      case "operationmodeid":
      case "itemid":
      case "unit":
      case "saleattrid":
      case "approveqty":
      case "auxptyid":
      case "approveassistqty":
      case "ispresent":
        itemEntryColl = getModel().getEntryEntity("itementry");
        fetchTaxPrice(rowIndex, itemEntryColl.size());
        break;
      default:
    }
  }

  /**
   * Fetches the row price and recalculates the row and its combination children. Skipped on
   * import, for rows without item, for combination children priced from their parent, and for
   * promotion rows that are not presents.
   */
  private void fetchTaxPrice(int rowIndex, int entryCount) {
    if (isFromImport()) {
      return;
    }
    Object itemId = getValue("itemid", rowIndex);
    Object parentEntryId = getValue("combineparentid", rowIndex);
    // A child row's price comes from setSubItemTaxPrice, never from the price lookup.
    if (itemId == null || (parentEntryId != null && Long.parseLong(
        parentEntryId.toString()) > 0)) {
      return;
    }
    boolean isPresent = getBooleanValue("ispresent", rowIndex);
    boolean isPromotionEntry = getBooleanValue("ispromotion", rowIndex);
    if (isPromotionEntry && !isPresent) {//非赠品的促销分录不取价
      return;
    }
    // Change events are turned off while the prices are written, so those writes do not start
    // another round of repricing. Once events are back on, the repriced row and its combination
    // children get their amounts and the header its totals, then the receipt amounts follow.
    triggerChangeEvent = false;
    // The form-bound price fetcher writes the price into the row at rowIndex out of entryCount
    // rows.
    SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
    fetchTaxPrice.fetchTaxPrice(rowIndex, entryCount);
    triggerChangeEvent = true;
    // Children hold the parent's entry id, so this id selects the repriced row and its children
    // for recalculation.
    long combineParentId = getCombineParentId(rowIndex);
    for (int i = 0; i < getModel().getEntryRowCount("itementry"); i++) {
      if (i == rowIndex || combineParentId > 0 && combineParentId == getRowInfo("itementry", i).getLong("combineparentid")) {
        getAlgorithm().calByChange("taxprice", i);
      }
    }
    calculateRecBillAmount("taxprice", rowIndex);
  }

  /**
   * 库存匹配（用于商品编码和数量改变时，自动触发）
   *
   * @param key 触发库存匹配的字段key
   */
  protected void inventoryMatchByFieldKey(String key, int rowIndex) {
    // Only fields that change what inventory can supply start a match, and any shortage message is
    // shown at once.
    switch (key) {
      case "sub_warehouseid":
      case "stocktype":
      case "itemid":
      case "entryreceiveaddressid":
      case "approveqty":
      case "entryrequestdate":
        String msg = inventoryMatch(rowIndex);
        if (!CommonUtils.isNull(msg)) {
          getView().showMessage(msg);
        }
        break;
      default:
    }
  }

  /**
   * 进行库存匹配，并更新交付计划分录，返回库存不足等提示信息
   */
  private String inventoryMatch(int rowIndex) {
    // Builds the row's delivery plan through inventory matching and returns shortage text, which
    // is empty when there is none.
    String msg = "";
    // New bills with supply relation B are not matched.
    if ("B".equals(getValue("supplyrelation")) && isNewCreate()) {
      return msg;
    }
    DynamicObject bill = getModel().getDataEntity();
    DynamicObject parentEntryDynObj = getModel().getEntryRowEntity("itementry",
        rowIndex);
    DynamicObject unit = parentEntryDynObj.getDynamicObject("unit");
    BigDecimal qty = BigDecimalUtil.toBigDecimal(
        parentEntryDynObj.getBigDecimal("approveqty"));
    DynamicObject itemDynObj = parentEntryDynObj.getDynamicObject("itemid");
    boolean isCombEntry = isCombEntry(itemDynObj);
    // A row missing unit or item, or with zero quantity, cannot be matched. Combination rows and
    // zero-quantity rows lose their plans, and with an item present the plan copy is rebuilt.
    if (unit == null || BigDecimal.ZERO.compareTo(qty) == 0 || itemDynObj == null) {
      if (isCombEntry || BigDecimal.ZERO.compareTo(qty) == 0) {
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
            "subentryentity");
        deliverEntryColl.clear();
      }
      if (itemDynObj != null && BigDecimal.ZERO.compareTo(qty) == 0) {
        setSubEntryCopy();
      }
      return msg;
    }
    // A combination row never gets a plan of its own.
    if (isCombEntry) {
      return msg;
    }
    boolean isChangeBill = "ocbsoc_xsaleorder".equals(
        getModel().getDataEntity().getDataEntityType().getName());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
        "subentryentity");
    // On a change bill with one plan row, the row's three approved quantities go into that plan
    // row instead of a new match.
    if (isChangeBill && deliverEntryColl.size() == 1) {
      DynamicObject deliverEntryDynObj = deliverEntryColl.get(0);
      deliverEntryDynObj.set("sub_qty",
          parentEntryDynObj.getBigDecimal("approveqty"));
      deliverEntryDynObj.set("sub_baseqty",
          parentEntryDynObj.getBigDecimal("approvebaseqty"));
      deliverEntryDynObj.set("sub_assistqty",
          parentEntryDynObj.getBigDecimal("approveassistqty"));
      updateViewPlanEntity(new String[]{"sub_qty"}, false);
      return msg;
    }
    int seq = parentEntryDynObj.getInt("seq");
    InventoryMatchResultVO matchInvResultVO = inventoryMatchByEntry(bill, parentEntryDynObj);
    if (matchInvResultVO == null) {
      return msg;
    }
    // Sellable and on-hand shortages are both reported, joined in one message.
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(
        matchInvResultVO.getQueryAllotStatus())) {
      msg = MessageFormat.format("第{0}行商品可销量不足。", seq);
    }
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format("{0}第{1}行商品即时库存不足。", msg, seq);
    }

    // When neither check found a distribution rule, that message replaces the others.
    if (InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getQueryAllotStatus())
        && InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(
        matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString("第{0}行商品没有匹配到库存共享规则。", "SaleOrderEdit_21",
              "occ-ocbsoc-formplugin", new Object[0]),
          seq);
    }
    return msg;
  }

  /**
   * The helper matches inventory and builds the plan rows. Each plan row then passes through the
   * protected setDeliverPlanEntry hook, which does nothing here and can be overridden, before its
   * references are loaded and the copy is rebuilt.
   */
  private InventoryMatchResultVO inventoryMatchByEntry(DynamicObject bill,
      DynamicObject parentEntryDynObj) {
    // The import flag passes through so the helper can tell import from user edits.
    InventoryMatchResultVO matchInvResultVO = SaleOrderBusinessHelper.inventoryMatchByEntry(bill,
        parentEntryDynObj, isFromImport());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
        "subentryentity");
    if (!CommonUtils.isNull(deliverEntryColl)) {
      for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
        setDeliverPlanEntry(deliverEntryDynObj, parentEntryDynObj);
      }
      BusinessDataServiceHelper.loadRefence(deliverEntryColl.toArray(),
          deliverEntryColl.getDynamicObjectType());
      setSubEntryCopy();
    }
    return matchInvResultVO;
  }

  /**
   * 获取返利账户的可用余额
   */
  private void getRebateAccountAmountInfo(String key, int rowIndex) {
    // Balances are refreshed only when the system parameter for rebate amounts is on.
    if (!SysParamsUtil.isUseRebateAmount()) {
      return;
    }
    // Keys that change which account balance applies.
    switch (key) {
      case "salechannelid":
      case "accounttypeid":
      case "settlecurrencyid":
      case "settleorgid":
      case "orderchannelid":
      case "balancechannelid":
        // An account type change refreshes that receipt row; any other key refreshes every receipt
        // row in order.
        if ("accounttypeid".equals(key)) {
          DynamicObject accountTypeDynObj = getEntryF7Value(
              "recentryentity", "accounttypeid", rowIndex);
          setAvailableBalance(accountTypeDynObj, rowIndex);
        } else {
          //修改的不是账户类型时，逐行刷新可用余额
          DynamicObjectCollection recEntryColl = getModel().getEntryEntity(
              "recentryentity");
          rowIndex = 0;
          for (DynamicObject recEntryDynObj : recEntryColl) {
            DynamicObject accountTypeDynObj = recEntryDynObj.getDynamicObject("accounttypeid");
            setAvailableBalance(accountTypeDynObj, rowIndex);
            rowIndex++;
          }
        }
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity(
            "recentryentity");
        int size = recEntryColl.size();
        for (int i = 0; i < size; i++) {
          DynamicObject receiptOffsetDynObj = getEntryF7Value(
              "recentryentity", "receiptoffsetid", i);
          // Offset type 2 rows have their offset and used amount locked after every refresh.
          boolean isPayment = "2"
              .equals(DynamicObjectUtils.getString(receiptOffsetDynObj, "type"));
          if (isPayment) {
            getView().setEnable(Boolean.FALSE, i, "receiptoffsetid",
                "usedamount");
          }
        }
        break;
      default:
    }
  }

  /**
   * Balance is looked up by settlement org, the balance channel and its customer, sales channel,
   * settlement currency and the row's account type.
   */
  private void setAvailableBalance(DynamicObject accountTypeDynObj, int rowIndex) {
    long accountId = DynamicObjectUtils.getPkValue(accountTypeDynObj);
    long settleOrgId = DynamicObjectUtils.getPkValue(getF7Value("settleorgid"));
    long customerId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"),
        "customer");
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"));
    long settleCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(
        settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
    setValue("availablebalance", availableBalanceAmount, rowIndex);
  }

    /**
     * Hides the reserve tab and shows the plan copy knead and standard amount columns only when
     * the sales org's knead price parameter is on.
     */
    private void setReserveItemEntryVisible() {
        // 预留分录不可见
        setDisVisible("tabpageap");

        // 按销售组织参数控制揉价字段是否显示
        boolean isKneadPrice = CustomerParamsUtil.isKneadPrice(getF7PKValue("saleorgid"));
        getView().setVisible(isKneadPrice, "kneadtaxamount1", "substandardamount1");
    }


    /**
     * 打开交货记录页签
     */
    private void loadDeliveryRecordInnerTbPage() {
        // The embedded delivery record list is filtered to records of this order.
        QFilter filter = new QFilter("deliverydetail.mainbillentity", "=", "ocbsoc_saleorder");
        filter.and("deliverydetail.mainbillid", "=", Long.parseLong(getId().toString()));

        // The cached page id of the embedded page; the key also marks the tab as loaded.
        String id = getPageCache().get("loadtb-deliveryrecordtb");
        String isRefresh = getPageCache().get("refresh");
        // With no cached page, or after a bill refresh, the page is opened in the tab container
        // and its id cached, and the refresh flag is reset.
        if (id == null || "1".equals(isRefresh)) {
            FormShowParameter parameter = new FormShowParameter();
            String pageId = parameter.getPageId();
            parameter.setFormId("ocbsoc_orderdeli_record");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("deliveryrecordtb");
            parameter.setCustomParam("filterStr", filter.toSerializedString());
            getView().showForm(parameter);
            getPageCache().put("loadtb-deliveryrecordtb", pageId);
            getPageCache().put("refresh", "0");
        } else {
            // A page already open is refreshed in place and its actions sent to the client.
            getView().getView(id).invokeOperation("refresh");
            getView().sendFormAction(getView().getView(id));
        }
    }

    /**
     * 页签是否加载过
     */
    private boolean isLoaded(String key) {
        // A tab counts as loaded once its page id is cached.
        return null != getPageCache().get("loadtb-" + key);
    }

    /**
     * An item is a combination when its item type id equals the combine goods value; null items
     * are not.
     */
    private boolean isCombEntry(DynamicObject itemDynObj) {
        return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString("itemtypeid".concat("_").concat("id")));
    }

    /**
     * Checks order quantity rules on item, unit, aux property and quantity changes, skipping
     * promotion rows. Under strong control the suggested quantity is written back.
     */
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
                // The message carries text and suggested quantity separated by the split key, or
                // is empty when the row meets the rules.
                String errorMsg = this.getOrderQuantityMsg(index);
                if (!StringUtils.isEmpty(errorMsg)) {
                    BigDecimal entryqty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
                    errorMsg = errorMsg.split(SPLITKEY)[0];
                    // Strong control replaces the quantity with the suggestion; otherwise only the
                    // tip appears.
                    if (this.isOrderQuantityStrongControl()) {
                        // Events are off only when approveqty itself changed, so the write does
                        // not recurse. For other keys the write runs the quantity handling.
                        if ("approveqty".equals(key)) {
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
     * Checks the approved quantity against the minimum and the order multiple configured for org,
     * channel, item, unit and aux property. It returns "message&suggested" or "" when there is no
     * item, an aux property that the material needs is missing, there is no rule, or the rules are
     * met.
     */
    private String getOrderQuantityMsg(int index) {

        // 当前行的序号
        int rowNo = index + 1;
        String errorHead = MessageFormat.format("第{0}行商品批准数量需", rowNo);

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
        // A material that uses aux properties is not checked until one is chosen.
        if (materialDynObj != null) {
            boolean hasattr = materialDynObj.getBoolean("isuseauxpty");
            if (hasattr && auxPtyDynObj == null) {
                return "";
            }
        }
        long itemId = item.getLong("id");
        long unitId = this.getPkValue(unitDyObj);
        long auxPtyId = this.getPkValue(auxPtyDynObj);
        long saleOrgId = this.getPkValue(this.getF7Value("saleorgid"));
        long orderChannelId = this.getPkValue(this.getF7Value("orderchannelid"));

        // The rule is looked up through the page cache and gives qty as the multiple and minqty as
        // the minimum.
        Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, pageCache);

        if (orderQuantity == null) return "";
        // 批准数量是否小于最小数量
        boolean isLessThanMinQty = false;
        // 批准数量是否为订货数量的整数倍
        boolean isAccordOrderQuantity = true;
        DynamicObject rowInfo = this.getRowInfo("itementry", index);

        // Example: minimum 5, multiple 4, entered 3. The quantity is raised to 5, and 5 leaves
        // remainder 1 so the suggestion is (1 + 1) × 4 = 8, and both rules are mentioned.
        BigDecimal entryqty = rowInfo.getBigDecimal("approveqty");
        BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
        BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();

        StringBuffer errorMessage = new StringBuffer();
        // 判断注释见上
        if (entryqty.compareTo(minqty) < 0) {
            // Below the minimum the minimum becomes the starting point for the multiple check.
            isLessThanMinQty = true;
            entryqty = minqty;
            errorMessage.append("大于").append(minqty.toPlainString()).append(unitTips).append('。');
        }

        // A multiple of 0 or less disables the multiple rule.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal[] result = entryqty.divideAndRemainder(qty);
            BigDecimal intpart = result[0];
            BigDecimal remainder = result[1];
            // 判断注释见上
            if (remainder.compareTo(BigDecimal.ZERO) > 0) {
                isAccordOrderQuantity = false;
                // Rounds up to the next whole multiple; stripTrailingZeros keeps the suggestion
                // free of needless decimals.
                entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
                if (isLessThanMinQty) errorMessage.append('且');
                errorMessage.append(MessageFormat.format("为{0}{1}的倍数。", qty.toPlainString(), unitTips));
            }
        }
        if (!StringUtils.isEmpty(errorMessage)) {
            if (!isAccordOrderQuantity) {
                errorMessage.append("当前购买数量建议为").append(entryqty.toPlainString());
            }
            // msg&entrysqty
            StringBuilder str = new StringBuilder();
            // The message and suggested quantity are joined by the split key for
            // checkOrderQuantity.
            str.append(errorHead).append(errorMessage).append(SPLITKEY).append(entryqty);
            return str.toString();
        }
        return "";
    }
    private boolean isOrderQuantityStrongControl() {
        return SysParamsUtil.isOrderQuantityStrongControl();
    }

    /**
     * Returns 0 for a null object, otherwise its id.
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
        // Clears and locks the price used by the tax mode, taxprice when tax-inclusive and price
        // otherwise, plus the discounts for present rows. Other rows are unlocked.
        boolean isPresent = (Boolean) getModel().getValue("ispresent", rowIndex);
        boolean isTax = (Boolean) getValue("istax");
        if (isTax) {// 如果是含税价
            if (isPresent) {// 如果是赠品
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
        // Presents take the fixed present line type and lock it; other rows go back to the default
        // line type.
        long orderLineTypeId = this.getDefaultOrderlinetypeId();
        if (isPresent){
            orderLineTypeId = 1275450424601722880L;
            setUnEnable(rowIndex, "orderlinetypeid");
        }else {
            setEnable(rowIndex, "orderlinetypeid");
        }
        setValue("orderlinetypeid", orderLineTypeId, rowIndex);
    }

    private void focusEntrySelectRow(int rowIndex) {
        EntryGrid entry = this.getView().getControl("itementry");
        entry.selectRows(rowIndex);
        // Firing the row click makes the grids tied to the item row follow it.
        entry.entryRowClick(rowIndex);
    }


    // 计算辅助批准数量
    private void assistApproveQtyChange(int rowIndex) {
        // Derives the other quantities from the auxiliary approved quantity and then works like
        // approveQtyChange. The sales quantity follows, inventory is matched, and children are
        // scaled by subitemqty.
        this.getAlgorithm().calQtysByAssistApproveQty(rowIndex);
        this.getAlgorithm().calByChange("approveqty", rowIndex);
        setValue("assistreqqty", getValue("approveassistqty", rowIndex), rowIndex);
        this.inventoryMatchByFieldKey("approveqty", rowIndex);

        long entryId = this.getCombineParentId(rowIndex);
        int index = 1;

        // 组合母品的数量改变，需要改变子组合的数量
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        StringBuilder strBuilder = new StringBuilder();
        int count = entryColl.size() - rowIndex;
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;

            DynamicObject entryDynObj = this.getRowInfo("itementry", index);
            // Only rows after the parent that point at it are scaled.
            if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                BigDecimal approveQty = BigDecimalUtil.toBigDecimal(getValue("approveqty", rowIndex));
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
                this.getAlgorithm().calQtysByApproveQty(index);
                this.triggerChangeEvent = true;
                this.getAlgorithm().calByChange("approveqty", index);
                strBuilder.append(this.inventoryMatch(index));
                setValue("reqqty", getValue("approveqty", index), index);
            }
        }
        if (strBuilder.length() > 0) {
            this.getView().showMessage(strBuilder.toString());
        }

    }

    /**
     * 供货方未填时，按销售组织、订单渠道、销售渠道默认带出供货方、供货关系和销售渠道
     */
    private void setSupplier() {
        // Defaults supplier, supply relation and sales channel from the default channel
        // authorization. This runs only when sales org and order channel are set and the supplier
        // is empty.
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
        long supplierId = DynamicObjectUtils.getPkValue(getF7Value("supplierid"));
        // An existing supplier is never replaced.
        if (orderChannelId == 0 || saleOrgId == 0 || supplierId > 0) {
            return;
        }
        long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));

        // The bill's current supply relation narrows the authorization lookup.
        String supplyRelation = this.getModel().getDataEntity().getString("supplyrelation");
        // 获取默认渠道授权对应的供货方（有值的条件才参与查询）
        DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(
                saleOrgId > 0 ? saleOrgId : null,
                orderChannelId > 0 ? orderChannelId : null,
                saleChannelId > 0 ? saleChannelId : null,
                supplyRelation);
        // The sales channel comes from the authorization, or null when it names none.
        if (channelAuthDynObj != null) {
            setValue("supplierid", channelAuthDynObj.getLong("id"));// 供货方
            setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));// 供货关系
            saleChannelId = channelAuthDynObj.getLong("salechannel");
            setValue("salechannelid", saleChannelId > 0 ? saleChannelId : null);// 销售渠道
        }
    }

    /**
     * 方案内 enty值变更 传递改变到planEntity
     * 根据子单据体和商品单据的值去修改方案内页签信息
     */
    private void editPlanEntity(String propertyName, Object newValue, int parentRowIndex, int rowIndex) {
        // An edited plan copy field is written back to its source plan row. The number "p_s" in
        // sub_rownumber1 names item row p and plan row s, and the item row is focused so the plan
        // entry points at its rows.
        if (subEntryControl_copy.indexOf(propertyName)>-1){
            String rownumber = (String) getModel().getValue("sub_rownumber1", rowIndex);
            String[] row = rownumber.split("_");
            if (row.length>1){
                // Example: "2_3" focuses item row index 1 and writes plan row index 2.
                getModel().setEntryCurrentRowIndex("itementry",Integer.parseInt(row[0])-1);
                getModel().setValue(subEntryControl.get(subEntryControl_copy.indexOf(propertyName)),newValue,Integer.parseInt(row[1])-1);
            }
        }
        // An edited plan row field is copied to the plan copy row whose number equals parent + 1
        // and row + 1.
        if (subEntryControl.indexOf(propertyName) > -1) {
            //行序。前面是商品单据体的行序，后面是子单据体行序,隔开
            String rowNum = (parentRowIndex + 1) + "_" + (rowIndex + 1);
            DynamicObjectCollection subEntryCopy = getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy)) {
                AtomicInteger index = new AtomicInteger(0);
                for (DynamicObject subCopy : subEntryCopy) {
                    int copyRowId = index.getAndIncrement();
                    // Only the first copy row with that number is written.
                    if (rowNum.equals(subCopy.getString("sub_rownumber1"))) {
                        getModel().setValue(subEntryControl_copy.get(subEntryControl.indexOf(propertyName)),newValue,copyRowId);
                        break;
                    }
                }
            }
        }
        // Item fields in entryControl go to every copy row of that item row, chosen by the "row_"
        // prefix.
        if (entryControl.containsKey(propertyName)) {
            DynamicObjectCollection subEntryCopy = getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy)) {
                AtomicInteger index = new AtomicInteger(0);
                for (DynamicObject subCopy : subEntryCopy) {
                    int copyRowId = index.getAndIncrement();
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
        // Pushes the named fields of every plan row of every item row into the plan copy, or null
        // when isClear is set.
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntry) {
            int parentRowIndex = entryDynObj.getInt("seq") - 1;
            DynamicObjectCollection subEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subDynObj : subEntryColl) {
                int rowIndex = subDynObj.getInt("seq") - 1;
                for (String name : propertyName) {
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
        // Rebuilds plane_entry from scratch. Each plan row becomes one copy row numbered
        // "item_plan", both 1-based, and the source plan rows get back the index of their copy.
        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        // With no item rows the emptied copy is just refreshed.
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
            int itemRowId = itemIndex.getAndIncrement();
            DynamicObjectCollection subEntry = item.getDynamicObjectCollection("subentryentity");
            if (CommonUtils.isNull(subEntry)) {
                continue;
            }
            // One batch of copy rows per item row, matching its plan row count.
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("plane_entry", subEntry.size());
            AtomicInteger deliveryIndex = new AtomicInteger(1);
            int index = 0;
            // 遍历子分录，复制值
            for (DynamicObject deliveryEntry : subEntry) {
                int deliveryRowId = deliveryIndex.getAndIncrement();
                DynamicObject subentryCopyData = this.getModel().getEntryRowEntity("plane_entry", rowIndexs[index]);
                // Records item number → plan number → copy row index, written into sub_rownumber
                // once all copies exist.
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
                // On a change bill each copy also keeps the plan row's source entry id.
                boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
                if (isChangeBill) { //变更单需要设置方案内分录源分录主键
                    subentryCopyData.set("planentrysrcid1", deliveryEntry.get("planentrysrcid"));
                }
                index++;
            }
        }
        // 更新到前端
        getView().updateView("plane_entry");
        // Writing sub_rownumber needs each item row focused in turn; the original focus is
        // restored afterwards.
        if (copySeqMap.size() > 0) {
            int oldCurrentRowId = getModel().getEntryCurrentRowIndex("itementry");
            for (Map.Entry<Integer, Map<Integer, Integer>> entry : copySeqMap.entrySet()) {
                getModel().setEntryCurrentRowIndex("itementry", entry.getKey() - 1);
                for (Map.Entry<Integer, Integer> entryCopy : entry.getValue().entrySet()) {
                    getModel().setValue("sub_rownumber", entryCopy.getValue(), entryCopy.getKey() - 1);
                }
            }
            getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
        }
    }

	// 按子明细行号(父行号_子行号)删除对应的子单据体行
	private void deleteSubEntryCopy(int[] deleteRows) {
		// Groups the selected copy rows by their parent item row from the "p_s" number. The
		// matching plan rows are deleted per parent, with that parent focused.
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
		// Focus is restored after the deletes.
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
		// Unsaved changes on a stored order are saved first without auto promotion, because the
		// promotion service reads the stored order. A failed save stops the match.
		if (this.getModel().getDataChanged() && this.getModel().getDataEntity().getLong("id") > 0) {
			OperationResult result = autoSave(false);
			if (!result.isSuccess()) {
				return;
			}
		}
		// The promotion rows' type is passed so the service can return rows of that type.
		DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
		// 获取符合条件的促销政策结果
		List<DynamicObject> orderPromotionEntryList =
				PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
		// Results replace the promotion rows. Manual present choices open the dialog, and
		// otherwise every present result becomes item rows and the discounts are computed.
		if (!CommonUtils.isNull(orderPromotionEntryList)) {
			createPromotionEntry(orderPromotionEntryList);
			Object[] selectPresent =  orderPromotionEntryList.stream().filter(obj->obj.getBoolean("selectpresent")).toArray();
			if(!CommonUtils.isNull(selectPresent)){
				// 获取可以选择的赠品明细
				List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
						.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent")).collect(Collectors.toList());
				// The dialog result comes back to closedCallBack as present_select.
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
			// No results leave the bill as it is, apart from the promotion time below.
			this.getView().showTipNotification("无可匹配的促销政策。");
		}
		// The promotion time is set while promotion rows exist and cleared otherwise; other
		// handlers read it to know that a promotion is in force.
		int rowCount = this.getModel().getEntryRowCount("promotion_entry");
		this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
	}

	/**
	 * 计算促销折扣
	 */
	private void calculatePromotionDiscount() {
		// Maps order entry id to the planned deduction from the promotion rows.
		DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
		// 分摊金额map key:订单单据体id value: 计划抵扣额
		Map<Long, BigDecimal> planeDeductAmountMap = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotionEntryColl);
		DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
		// The discount type decides how the price discount amount is valued and which discounts
		// the helper allows.
		String discountType = ChannelDeployUtil.getPromotionType();
		boolean isTax = this.getBooleanValue("istax");
		// 开始分摊金额
		for (DynamicObject itemEntryObj : itemEntryColl) {
			// Promotion rows and combination children are skipped, so only ordinary rows and
			// combination parents take the discount.
			if(itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid")>0){
				//促销行与组合子商品跳过分摊
				continue;
			}
			// With no planned deduction no promotion discount applies and the price discount is
			// kept.
			boolean isSelectPromotionDiscount = false;
			boolean isSelectPriceDiscount = true;
			long entryId = itemEntryObj.getLong("id");
			BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
			planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
			if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
				// 折扣额暂时计算方式:含税 实价*数量 ; 不含 税 实价(税后)*数量
				BigDecimal priceDiscount = BigDecimal.ZERO;
				// For customer and company discount types the row's price discount is valued as an
				// amount. Tax-inclusive: qty × pricediscount. Otherwise qty × pricediscount × (1 +
				// rate / 100). Example: rate 13, discount 2, qty 5 gives 11.3.
				if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
						|| PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
					if (isTax) {
						//实际数量*商品单价=实际金额
						priceDiscount = itemEntryObj.getBigDecimal("approveqty")
								.multiply(itemEntryObj.getBigDecimal("pricediscount")).setScale(10, BigDecimal.ROUND_HALF_UP);
					} else {
						// 税率百分比转为小数
						BigDecimal taxRate = itemEntryObj.getBigDecimal("taxrate");
						// Dividing at the rate's scale plus two keeps the result exact, so 13.00
						// becomes 0.1300.
						taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
						// 含税单价 = 不含税单价 * (1+税率)
						BigDecimal taxPrice = itemEntryObj.getBigDecimal("pricediscount")
								.multiply(BigDecimalConstants.ONE.add(taxRate));
						// 含税金额 = 数量 * 含税单价
						priceDiscount = itemEntryObj.getBigDecimal("approveqty").multiply(taxPrice).setScale(10, BigDecimal.ROUND_HALF_UP);

					}
				}
				// The helper returns two flags: whether the promotion discount applies and whether
				// the price discount stays.
				boolean[] selectDiscount = SaleOrderBusinessHelper.getDiscountType(discountType, priceDiscount, planeDeductAmount);
				isSelectPromotionDiscount = selectDiscount[0];
				isSelectPriceDiscount = selectDiscount[1];
			}
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			//当前实际促销折扣
			BigDecimal promotionDiscount = BigDecimal.ZERO;
			// The discount is the smaller of the row amount and the planned deduction. The tax
			// amount is used when the price discount stays, the pre-tax amount otherwise.
			if (isSelectPromotionDiscount) {
				//选择使用促销折扣
				BigDecimal taxAmount;
				if (isSelectPriceDiscount) {
					taxAmount = BigDecimalUtil.toBigDecimal(this.getValue("taxamount", rowIndex));
				} else {
					taxAmount = BigDecimalUtil.toBigDecimal(this.getValue("beforetaxamount", rowIndex));
				}
				// Only positive amounts produce a discount, which is then shared over the row's
				// promotion rows.
				if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
					// 实际折扣额 = 含税金额/不含税金额和金额与计划抵扣额的小值
					promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
					//促销金额明细设置实际折扣额 --从上往下抵扣
					setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
				}
			}
			//商品促销行设置促销折扣额
			this.setValue("promotiondiscount", promotionDiscount, rowIndex);
			// When the price discount does not stay it is cleared in auto-edit mode, so no
			// cancel-promotion confirm appears.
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
		// Spreads a row's discount over its promotion rows from top to bottom. Each row gets the
		// smaller of its plan and what is left. Example: 15 over plans 10 and 8 gives 10 and 5.
		int size = promotionEntryColl.size();
		for (int i = 0; i < size; i++) {
			long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
			DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
			BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
			// The remaining amount can go negative after the last partial share, which ends
			// further allocation.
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
		// Replaces the promotion rows with one row per result, copying every property that has the
		// same name.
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
			// Manual presents start pending ("0") and all other results start processed ("1"). The
			// pending status is what isShowPresent looks for.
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
		// A modal dialog receives the present candidates and the amount precision; its result
		// returns under the given action id.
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
		// The dialog opens only when manual presents are still pending.
		List<DynamicObject> presentDynObjList = getManualSelectPresentDynObjList();
		if (!CommonUtils.isNull(presentDynObjList)) {
			showPromotionPresentForm(presentDynObjList, actionId);
		}
	}

	/**
	 * 设置促销政策单据体选择赠品的行状态与手动赠品数量和赠品总金额
	 */
	private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
		// Returns the promotion row ids that should become item rows: every automatic present plus
		// each chosen manual one. Chosen rows take the returned quantity and sum amount and are
		// marked processed.
		Set<Long> selectPromEntryIdSet = new HashSet<>(10);
		for (Object object : jsonArray) {
			JSONObject jsonObj = (JSONObject) object;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				long promEntryId = promotionEntryDynObj.getLong("id");
				// Automatic presents are added for every returned choice; the set removes the
				// duplicates.
				if (promotionEntryDynObj.getBoolean("promotionispresent")
						&& !promotionEntryDynObj.getBoolean("selectpresent")
						|| promEntryId == jsonObj.getLongValue("promotionentryid")) {
					selectPromEntryIdSet.add(promEntryId);
				}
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
		// Only chosen rows with a positive present quantity make item rows.
		List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(
						obj -> selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0)
				.collect(Collectors.toList());
		int entryCount = selectPresentDynObjList.size();
		// Nothing to add leaves the item rows unchanged.
		if (entryCount == 0) {
			return;
		}
		// Auto-edit mode keeps the writes below from prompting to cancel the promotion and from
		// syncing the present flag from the line type.
		this.setValue("autoedititementry", true);
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(16);
		// 收集选择商品ID
		List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p"))
				.collect(Collectors.toList());
		// 查询组合商品子商品
		DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIdList.toArray());
		// Present items that are combinations bring their detail lines, so the number of rows to
		// create includes the children.
		if (!CommonUtils.isNull(combineItemDynColl)) {
			combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		// 获取组合子商品数量
		for (Long itemId : itemIdList) {
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
			entryCount += combineItemDynList != null ? combineItemDynList.size() : 0;
		}
		// All rows are created in one batch; index moves past each present's parent and children.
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
			// A row counts as present only when its present price is zero; a priced promotion item
			// is not.
			this.setValue("ispresent", BigDecimal.ZERO.compareTo(presentprice) ==0? Boolean.TRUE:Boolean.FALSE, rowIndex,true);
			// A plain item gets its item and present fields. A combination is expanded from its
			// detail lines first and then receives the present fields on its parent row.
			if (CommonUtils.isNull(combineItemDynList)) {
				//非组合商品-
				this.setValue("itemid", selectItemId, rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index ++;
			} else {
				fillSubItemEntryData(combineItemDynList,selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index = index +combineItemDynList.size()+ 1;
			}
		}
		// Leaving auto-edit mode fires its handler, which shows any gathered messages.
		this.setValue("autoedititementry", false);

	}
	
	/**
	 * 赠品商品明细行部分字段赋值
	 */
	private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
		// Unit, aux property, quantity and price come from the promotion row's present values.
		this.setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
		this.setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
		this.setValue("approveqty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
		this.setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);

	}

	/**
	 * 删除商品促销赠品明细费赠品明细行
	 */
	private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// Removes unchosen manual present rows and marks them as not present. A promotion group
		// left with no present loses all its rows, which drops discounts that depended on the
		// present.
		Set<Integer> deleteIndexSet = new HashSet<>(10);
		Set<String> promotionGroupNoSet = new HashSet<>(10);
		// 将不在选择集合里的赠品明细标记为不是赠品并标记需要删除的政策结果
		for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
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
		// Groups are keyed by policy, group number and result seq.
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
			// Deletion shifts rows, so the promotion time is updated and the seq values are set to
			// 1..n.
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
			this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
			int rowCount = this.getModel().getEntryRowCount("promotion_entry");
			this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
			promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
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
		// Key of the form policyId_groupNo_resultSeq, for example "11_2_1", with missing
		// references as 0.
		return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid")
				+ "_" + DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_"
				+ promotionEntryDynObj.getInt("resultseq");
	}

	/**
	 * 取消促销匹配
	 */
	private void cancelMatchPromotion() {
		// Every promotion row is deleted.
		DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
		if (!CommonUtils.isNull(promotionEntryColl)) {
			List<Integer> promoEntryRowIndexList =
					promotionEntryColl.stream().map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
			this.getModel().deleteEntryRows("promotion_entry",promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		// Item rows added by the promotion are deleted; the remaining rows get their manual price
		// discounts back.
		DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		// 删除促销商品行与还原实价
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<Integer> itemEntryRowIndexList =
					itemEntryColl.stream().filter(obj->obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
			if(!CommonUtils.isNull(itemEntryRowIndexList)) {
				this.getModel().deleteEntryRows("itementry",itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
			}
		}

		// Clearing the time first means later edits no longer ask to cancel a promotion.
		this.getModel().setValue("promotionupatetime", null);
		// With no promotion rows left, every row's promotion discount is recalculated to 0.
		calculatePromotionDiscount();

		// Auto-edit mode keeps the discount writes from prompting or changing line types.
		this.setValue("autoedititementry", true);
		for (DynamicObject itemEntryObj : itemEntryColl) {
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			// The receipt amounts follow each restored discount.
			this.setValue("pricediscount", this.getValue("oldpricediscount", rowIndex), rowIndex);
			// 重新计算回收额
			calculateRecBillAmount("taxprice", rowIndex);
		}
		this.setValue("autoedititementry", false);
		cancelPricediscountByPromotion(itemEntryColl);
		// The cancelled state is saved at once without auto promotion, so the stored order matches
		// the form.
		autoSave(false);
	}

	/**
	 * 获取金额精度默认保留2位小数
	 */
	private int getAmtPrecision() {
		// Two places unless the settlement currency sets its own amount precision.
		int amountPrecision = 2;
		DynamicObject settleCurrencyDynObj = getF7Value("settlecurrencyid");
		if (settleCurrencyDynObj != null) {
			amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
		}
		return amountPrecision;
	}

    /**
     * Decides whether an edit needs confirmation to cancel the promotion. This applies only once a
     * promotion is recorded and the edit is not automatic. It returns true after showing the
     * confirm, and the caller then restores the old value.
     */
    private boolean cancelMatchPromotion(String key, Object oldValue, Object newValue, int rowIndex) {
        boolean autoCancel = getBooleanValue("autoedititementry");
        Date promotionUpateTime = getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
        //已执行促销且不是程序自动修改时，需要确认撤销促销
        if (!autoCancel && promotionUpateTime != null) {
            String customValue = null;
            String newCustomValue = null;
            // Quantity, price and present edits encode old and new values as plain strings.
            switch (key) {
                case "ispresent":
                case "reqqty":
                case "assistreqqty":
                case "approveqty":
                case "approveassistqty":
                case "taxprice":
                case "price":
                case "pricediscount":
                    customValue = oldValue != null ? oldValue.toString() : null;
                    newCustomValue = newValue != null ? newValue.toString() : null;
                    isShowConfirm = true;
                    break;
                // Dates are encoded with seconds so the callback can parse them back.
                case "orderdate":
                    customValue = oldValue != null ? DateUtil.getDateFormat((Date) oldValue, "yyyy-MM-dd HH:mm:ss") : null;
                    newCustomValue = newValue != null ? DateUtil.getDateFormat((Date) newValue, "yyyy-MM-dd HH:mm:ss") : null;
                    isShowConfirm = true;
                    break;
                // Base data values are encoded by primary key.
                case "itemid":
                case "auxptyid":
                case "unit":
                case "settlecurrencyid":
                case "stocktype":
                case "saleattrid":
                    customValue = oldValue != null ? ((DynamicObject) oldValue).getPkValue().toString() : null;
                    newCustomValue = newValue != null ? ((DynamicObject) newValue).getPkValue().toString() : null;
                    isShowConfirm = true;
                    break;
                default:
                    break;
            }
            if (isShowConfirm) {
                // The custom value becomes "key_row_old_new", which confirmCancelMatchPromotion
                // reads back.
                showCancelmatchPromotionConfirm(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
                // Auto-edit mode makes the restoring write in propertyChanged and the callback's
                // write pass without another confirm.
                setValue("autoedititementry", true);
            }
        }
        return isShowConfirm;
    }

    private void showCancelmatchPromotionConfirm(String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
    }

    /**
     * Dispatches a real-time background job that runs MatchPromotionTask and reports back through
     * the taskcloseback close callback.
     */
    private void matchPromotionTask() {
        //以实时后台任务方式执行促销匹配
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ocbsoc");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("MatchPromotionTaskJob");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.occ.ocbsoc.formplugin.saleorder.MatchPromotionTask");
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * Runs the promotion match once the background task reports that it ended; null or non-map
     * data is ignored.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        // The result map carries the task state as JSON under taskinfo.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    //任务结束后匹配促销
                    if (taskInfo.isTaskEnd()) {
                        // Matching errors are shown as a tip so the form stays usable.
                        try {
                            matchPromotion(this.getModel().getDataEntity().getLong("id"));
                        } catch (Exception exc) {
                            getView().showTipNotification(exc.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the on-hand inventory query for the selected rows' items and the stock orgs and
     * warehouses of their plan rows, unless the supplier blocks inventory display.
     */
    private void invetoryQuery() {
        DynamicObject channelAuthDynObj = getF7Value("supplierid");
        String parentinvtype = channelAuthDynObj.getString("parentinvtype");
        // A supplier with parentinvtype "0" does not allow inventory to be shown.
        if ("0".equals(parentinvtype)) {
            getView().showMessage("当前库存不允许显示。");
            return;
        }
        int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
        Set<Long> itemIdSet = new HashSet<>(10);
        Set<Long> stockOrgIdSet = new HashSet<>(10);
        Set<Long> warehouseIdSet = new HashSet<>(10);
        long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
        //收集选中行的商品以及组合品子分录的库存组织、仓库
        if (selectMaterialRows != null && selectMaterialRows.length > 0) {
            // Empty references are collected as pk 0, and no selection leaves every set empty.
            int size = selectMaterialRows.length;
            for (int i = 0; i < size; i++) {
                int rowIndex = selectMaterialRows[i];
                itemIdSet.add(DynamicObjectUtils.getPkValue(getEntryF7Value("itementry", "itemid", rowIndex)));
                DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
                DynamicObjectCollection subEntityColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subDynObj : subEntityColl) {
                    stockOrgIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_stockorgid"));
                    warehouseIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_warehouseid"));
                }
            }
        }
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
        OcocicHelper.showEntityInvetoryQuery(getView(), this, "invetoryquery", itemIdSet, stockOrgIdSet, warehouseIdSet,
                saleOrgId, saleChannelId, orderChannelId);
    }

    /**
     * Replaces the receipt rows with one row per offset type from the helper, each with its offset
     * and its money account as account type.
     */
    private void createRecEntityNewEntryRow() {
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        if (!CommonUtils.isNull(offsetDynObjColl)) {
            this.getModel().deleteEntryData("recentryentity");
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjColl.size());
            int index = 0;
            //批量赋值时不触发值改变事件
            this.triggerChangeEvent = false;
            // Events stay off so these writes do not clear amounts or refresh balances one row at
            // a time.
            for (DynamicObject offsetDynObj : offsetDynObjColl) {
                int rowIndex = addRowIndexs[index];
                setValue("receiptoffsetid", offsetDynObj.getLong("id"), rowIndex);
                setValue("accounttypeid", offsetDynObj.getLong("moneyaccountid"), rowIndex);
                index++;
            }
            this.triggerChangeEvent = true;
        }
    }

    /**
     * Computes receipt bill amounts for an imported bill by running each item row's line type
     * path.
     */
    private void setUseAmountByRecEntity() {
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        if (!CommonUtils.isNull(recEntryColl)) {
            DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
            for (DynamicObject entryDynObj : itemEntryColl) {
                calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq") - 1);
            }
        }
    }

    /**
     * Puts back the discount each row held before the promotion, in auto-edit mode so no confirm
     * appears.
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemcoll) {
        if (CommonUtils.isNull(itemcoll)) {
            return;
        }
        setValue("autoedititementry", true);
        //重新设置折扣额为原始值
        for (DynamicObject itemobj : itemcoll) {
            int rowIndex = itemobj.getInt("seq") - 1;
            setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
        }
        setValue("autoedititementry", false);
    }

    /**
     * For a copied combination parent, assigns a new entry id and relinks the rows below it.
     */
    private void copyCombineEntry(DynamicObjectCollection itemcoll, int rowIndex) {
        //检测是否是组合品
        DynamicObject itemObj = getEntryF7Value("itementry", "itemid", rowIndex);
        // Only combination parents need relinking.
        if (isCombEntry(itemObj)) {
            //新增一条分录以生成组合品id
            DynamicObject popCombineEntry = BusinessDataServiceHelper.newDynamicObject(getModelName()).getDynamicObjectCollection("itementry").addNew();
            // A blank bill object supplies the entry table alias for the id generator.
            long popId = DB.genLongId(((EntryType) popCombineEntry.getDataEntityType()).getAlias());
            //检测下面是否有赠品或者绑定品
            DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", rowIndex);
            combineEntryRow.set("id", popId);
            // Rows below with the same combination id and a different item become children and
            // lose their price and discount, which the parent split sets again.
            int size = itemcoll.size() - rowIndex;
            for (int i = 1; i < size; i++) {
                int nextRowIndex = rowIndex + i;
                DynamicObject nextCombineEntry = getRowInfo("itementry", nextRowIndex);
                if (nextCombineEntry != null) {
                    long combineid = nextCombineEntry.getLong(String.join("_", "combinationid", "id"));
                    long popcombineid = itemcoll.get(rowIndex).getLong(String.join("_", "combinationid", "id"));
                    long subItemId = nextCombineEntry.getLong(String.join("_", "itemid", "id"));
                    long parentItemId = itemcoll.get(rowIndex).getLong(String.join("_", "itemid", "id"));
                    if (combineid == popcombineid && subItemId != parentItemId) {
                        //组合id相同且商品不同，即为该组合品的子行
                        setValue("combineparentid", popId, nextRowIndex);
                        //绑定品和赠品的价格和折扣置空
                        setValue("taxprice", null, nextRowIndex);
                        setValue("pricediscount", null, nextRowIndex);
                    }
                    //遇到下一个相同的主商品即结束
                    if (combineid == popcombineid && subItemId == parentItemId) {
                        // A row with the same combination and the same item as the parent starts
                        // the next copy of the combination, so the scan stops there.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Allows only tax rates in force on the order date, and cancels with a tip when no order date
     * is set.
     */
    private void setTaxRateIdEntryF7Select(BeforeF7SelectEvent args){
        //设置税率字段过滤条件
        Object orderbilltime = getValue("orderdate");
        if(orderbilltime==null){
            getView().showTipNotification("请先选择订单日期。");
            args.setCancel(true);
            return;
        }
        QFilter f = new QFilter("activedate", "<=", orderbilltime);
        // An empty expiry date counts as never expiring.
        QFilter fExpdate = new QFilter("expdate", ">=", orderbilltime).or(new QFilter("expdate", "is null", null));
        f = f.and(fExpdate);
        F7Utils.addF7Filter(args, f);

    }

    /**
     * Clears the used amount on receipt rows that have one fixed offset id and an account that no
     * offset-type-1 line type uses, without events.
     */
    private void clearPaymentRecEntry(){
        DynamicObjectCollection orderEntryColl = this.getModel().getEntryEntity("itementry");
        // Money accounts of line types with offset type "1"; those rows keep their used amount.
        Set<Long> accountIdSet = orderEntryColl.stream().filter(t->"1".equals(DynamicObjectUtils.getString(t.getDynamicObject("orderlinetypeid"),"offsettype"))).map(t->DynamicObjectUtils.getPkValue(t.getDynamicObject("orderlinetypeid"),"moneyaccountid")).collect(Collectors.toSet());
        DynamicObjectCollection paymentRecColl = this.getModel().getEntryEntity("recentryentity");
        for(DynamicObject pop:paymentRecColl){
            if(DynamicObjectUtils.getPkValue(pop,"receiptoffsetid") == 1026781817216422912L && !accountIdSet.contains(DynamicObjectUtils.getPkValue(pop,"accounttypeid"))){
                setValue("usedamount",null,pop.getInt("seq")-1,false);
            }
        }
        //恢复触发值改变事件
        this.triggerChangeEvent = true;
    }

    /**
     * Recomputes the receipt bill amounts. Row keys update the present flag and standard price
     * first; header keys go straight to the redistribution; other keys return at once.
     */
    private void calculateRecBillAmount(String propertyName,int rowIndex){
        switch (propertyName){
            case "orderlinetypeid":
            case "approveqty":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":
                // With no row index there is no row to update, but the amounts are still
                // redistributed.
                if(rowIndex<0){
                    break;
                }
                //是否程序自动修改分录
                boolean autoEdit = getBooleanValue("autoedititementry");
                //1、根据订单行分录类型设置是否赠品
                if("orderlinetypeid".equals(propertyName)){
                    // Outside auto-edit mode the present flag follows the line type: only the
                    // fixed present line type marks a present.
                    if(!autoEdit){
                        long orderLineTypeId = DynamicObjectUtils.getPkValue(getF7Value("orderlinetypeid",rowIndex));
                        boolean isPresent = 1275450424601722880L == orderLineTypeId;
                        this.setValue("ispresent", isPresent, rowIndex);
                    }

                }
                //2、判断商品是否赠品,赠品不需要计算标准金额
                boolean isPresent = getBooleanValue("ispresent", rowIndex);
                // Non-present rows take their actual tax price as standard price; presents keep
                // theirs.
                if (!isPresent){
                    //设置标准金额
                    setValue("standardprice",getValue("actualtaxprice",rowIndex),rowIndex);
                }
                break;
            // These header keys change balances, so the amounts are redistributed.
            case "settlecurrencyid":
            case "settleorgid":
            case "balancechannelid":
            case "salechannelid":
                break;
            default:
                return;
        }

        //获取收款分录
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        //按照是否变更单分情况计算单据金额
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
        // Change bills only touch rows of change type A, or of type B with offset type "2"; the
        // AND binds tighter than the OR.
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        if(isChangeBill){
            //按照变更单的变更类型过滤数据行
            recEntryList = recEntryColl.stream().filter(t->"A".equals(t.getString("recentrychangetype")) || "B".equals(t.getString("recentrychangetype")) && "2".equals(DynamicObjectUtils.getString(t.getDynamicObject("receiptoffsetid"),"type"))).collect(Collectors.toList());
        }
        //明细分录明细
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        //先清空收款分录的金额和提示信息
        for(DynamicObject pop:recEntryList){
            // Bill amount, used amount, tip and enough flag are cleared on every affected row
            // before they are filled again.
            int rIndex = pop.getInt("seq")-1;
            //单据金额
            setValue("billamount",null,rIndex);
            //使用金额
            setValue("usedamount",null,rIndex);
            //提示信息
            setValue("tipmsg",null,rIndex);
            //是否金额充足
            setValue("isenough", false,rIndex);
        }
        //按订单行类型的资金账户分组
        Map<Long, List<DynamicObject>> pgMap = itemEntryColl.stream().filter(t->"1".equals(DynamicObjectUtils.getString(t.getDynamicObject("orderlinetypeid"),"offsettype"))).collect(Collectors.groupingBy(t->DynamicObjectUtils.getPkValue(t.getDynamicObject("orderlinetypeid"),"moneyaccountid")));
        // Item rows whose line type has offset type "1" are grouped by the line type's money
        // account; each group feeds one receipt row.
        for(Map.Entry<Long,List<DynamicObject>> entry:pgMap.entrySet()){
            long accountId = entry.getKey();
            // Line types without a money account have nothing to post to.
            if(accountId==0){
                continue;
            }
            List<DynamicObject> itEntryList = entry.getValue();
            // Combination parents are left out of the sum so their children's amounts are not
            // counted twice.
            BigDecimal sumTaxAmount = itEntryList.stream().filter(t->!isCombEntry(t.getDynamicObject("itemid"))).map(t->t.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            // Receipt rows for this account among the affected rows.
            List<DynamicObject> pgEntryColl = recEntryList.stream().filter(t->DynamicObjectUtils.getPkValue(t,"accounttypeid") == accountId).collect(Collectors.toList());
            // On a normal bill the first receipt row for the account takes the summed amount.
            // Example: two rows of 100 and 50 give 150.
            if(!isChangeBill){
                //非变更单时,直接取第一条进行设置，但需判断是否为空
                if(!CommonUtils.isNull(pgEntryColl)){
                    DynamicObject pop = pgEntryColl.get(0);
                    int rIndex = pop.getInt("seq")-1;
                    //清空使用金额并填充单据金额
                    setValue("usedamount",null,rIndex);
                    setValue("billamount", sumTaxAmount,rIndex);
                    // Import sets values without the full event chain, so the bill amount handler
                    // is run directly to fill tip and used amount.
                    if(isFromImport()){propertyChangedByData(null,"billamount", rIndex, null, sumTaxAmount);}
                }

            } else {
                //按照变更单类型处理情况
                List<DynamicObject> cgPgEntryColl = recEntryColl.stream().filter(t->"B".equals(t.getString("recentrychangetype")) && DynamicObjectUtils.getPkValue(t,"accounttypeid") == accountId).collect(Collectors.toList());
                // Change bills post only the difference from the amounts already billed.
                setChangeBillRecBillAmount(pgEntryColl,cgPgEntryColl,accountId,sumTaxAmount);
            }


        }
        // Enable state is applied again because the line types in use may have changed.
        setRecentryentityEnable(recEntryColl);

    }

    /**
     * Posts the change in a change bill's bill amount for one account. The amount is the new sum
     * minus the amounts already on type-B rows, for example 150 − 100 = 50.
     */
    private void setChangeBillRecBillAmount(List<DynamicObject> pgEntryColl,List<DynamicObject> cgPgEntryColl,long accountId,BigDecimal sumTaxAmount){
        int rIndex = 0;
        //单据金额
        BigDecimal billAmount = BigDecimal.ZERO;
        //付款类型
        long receiptOffsetId = 1026781252864431104L;
        // Without a type-B row a fixed offset id and the group's account seed any new row.
        long accountTypeId = accountId;
        // The first type-B row supplies the offset and account, and all type-B rows together
        // supply the billed amount.
        if(!CommonUtils.isNull(cgPgEntryColl)){
           DynamicObject pop = cgPgEntryColl.get(0);
           receiptOffsetId = DynamicObjectUtils.getPkValue(pop,"receiptoffsetid");
           accountTypeId = DynamicObjectUtils.getPkValue(pop,"accounttypeid");
           billAmount = cgPgEntryColl.stream().map(t->t.getBigDecimal("billamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        }
        BigDecimal newChangeAmount = sumTaxAmount.subtract(billAmount);
        // An existing affected row takes the difference; otherwise a non-zero difference gets a
        // new row with its balance looked up.
        if(!CommonUtils.isNull(pgEntryColl)){
            DynamicObject pop = pgEntryColl.get(0);
            rIndex = pop.getInt("seq")-1;
            //单据金额
            setValue("usedamount",null,rIndex);
            setValue("billamount",newChangeAmount,rIndex);
        } else if(newChangeAmount.compareTo(ZERO)!=0){
            rIndex = this.getModel().createNewEntryRow("recentryentity");
            //初始化付款类型
            setValue("receiptoffsetid",receiptOffsetId,rIndex);
            //初始化账户类型
            setValue("accounttypeid",accountTypeId,rIndex);
            setAvailableBalance(getF7Value("accounttypeid",rIndex), rIndex);
            setValue("usedamount",null,rIndex);
            setValue("billamount",newChangeAmount,rIndex);
        }
    }


    /**
     * Fills used amount, enough flag and tip for one receipt row from its bill amount and
     * available balance.
     */
    private void setTipMsgByBillAmount(int rIndex){
        //单据金额
        BigDecimal billAmount = BigDecimalUtil.toBigDecimal(getValue("billamount", rIndex));
        String tipMsg = "";
        // A zero bill amount returns at once: the row keeps its tip and used amount as they are.
        if (billAmount.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        // Rows already marked enough keep their values.
        boolean isEnough = getBooleanValue("isenough", rIndex);
        if(isEnough){
            return;
        }
        String accountType = DynamicObjectUtils.getString(getF7Value("accounttypeid",rIndex),"accounttype");
        // Account type "C" rows are handled only when the payment rebate account is enabled for
        // the bill.
        boolean isPayment = "C".equals(accountType);
        if(isPayment){
            //付款类账户需启用付款返利账户
            boolean enable = RebateServiceHelper.isEnablePaymentRebateAccount(this.getModel().getDataEntity());
            if(!enable){
                return;
            }
        }
        //可用余额
        BigDecimal availableBalanceAmount = BigDecimalUtil.toBigDecimal(getValue("availablebalance", rIndex));
        //订单金额充足
        if(availableBalanceAmount.compareTo(billAmount)>=0){
            // A balance that covers the bill uses the full bill amount and marks the row enough.
            tipMsg = "余额充足";
            //使用金额;
            setValue("usedamount",billAmount,rIndex);
            //是否充足为是
            setValue("isenough", true,rIndex);
        } else {
            if(isPayment){
                // Payment accounts say how much more must be paid, for example bill 120 and
                // balance 100 gives 20 at the amount precision.
                tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元",billAmount.subtract(availableBalanceAmount).setScale(this.getAmtPrecision()));
            }else {
                tipMsg = "订单超额";
            }
            // Short rows clear their used amount and turn the tip red.
            setValue("usedamount",null,rIndex);
            //是否充足为否
            setValue("isenough", false,rIndex);
            setRecentryTipMsgColor(rIndex);
        }
        setValue("tipmsg", tipMsg,rIndex);
    }

    /**
     * Applies the per-row rule to each receipt row by seq.
     */
    private void setRecentryentityEnable(DynamicObjectCollection entryColl){
        for(DynamicObject entry:entryColl){
            setRecentryentityEnable(entry.getInt("seq")-1);

        }

    }

    /**
     * 设置分录行是否我允许编辑
     *
     * @param rowIndex 分录行索引
     */
    private void setRecentryentityEnable(int rowIndex) {
        // A negative index is treated as row 0.
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        // 补商品
        List<Long> accountIdList = itemEntryColl.stream().
                filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))).
                map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")).
                collect(Collectors.toList());
        // The offset is locked for offset type "2", for accounts used by offset-type-1 line types,
        // and for accounts that support items.
        String type = DynamicObjectUtils.getString(getF7Value("receiptoffsetid", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttypeid", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        Boolean isEnable = Boolean.TRUE;
        // Any one of these conditions locks the row.
        if ("2".equals(type) || accountIdList.contains(accountId) ||
                DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) {
            isEnable = Boolean.FALSE;
        }
        // The used amount is editable only when the sales org's receipt use type is "1" and the
        // offset itself is editable.
        this.getView().setEnable(isEnable, rowIndex, new String [] {"receiptoffsetid"});
        // 如果在参数设置上选择可编辑，则小金库输入，否则不允许编辑
        String recUseTypeStr = CustomerParamsUtil.getRecUseType(getF7PKValue("saleorgid"));
        // 小金库使用方式为可编辑
        boolean flag = ("1".equals(recUseTypeStr));
        // 金额可编辑必须满足小金库可编辑且科目是可编辑的
        this.getView().setEnable(flag && isEnable, rowIndex, new String [] {"usedamount"});
        // 设置行字体颜色
        this.setRecentryTipMsgColor(rowIndex);
    }

    /**
     * 查看余额流水
     */
    private void showViewAccountBalance() {
        // Opens the balance flow records for the receipt row whose operation column was last
        // clicked.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setBillFormId("occba_flowrecord_layout");
        // 获取相关信息
        DynamicObject channelDynObj = getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId =  DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        // 获取操作的行索引
        int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
        // The row index comes from the page cache entry written by cellClick.
        long accountTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("channel","=",channelId);
        filter = filter.and(new QFilter("accout","=",accountTypeId));
        filter = filter.and(new QFilter("stmcurrency","=", setCurrencyId));
        String supplyRelationValue = String.valueOf(this.getModel().getValue("supplyrelation"));
        // Supply relation B filters on org and customer 0 plus the sales channel as receive
        // channel; otherwise the settlement org and the balance channel's customer are used.
        if ("B".equalsIgnoreCase(supplyRelationValue)) {
            filter = filter.and(new QFilter("org","=", 0));
            filter = filter.and(new QFilter("customer","=", 0));
            // 供货关系是B,需要增加一个销售渠道的过滤
            filter = filter.and(new QFilter("receivechannel","=",
                    DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"))));
        } else {
            filter = filter.and(new QFilter("org","=",orgId));
            filter = filter.and(new QFilter("customer","=",customerId));
        }
        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 查看补商品余额
     */
    private void showViewItemBalance() {
        // Opens supplement records for the rebate account matching customer, org, balance channel,
        // account type and currency.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setBillFormId("occba_supplement");
        // 获取相关信息
        DynamicObject channelDynObj = getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId =  DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        // 获取操作的行索引
        int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
        long accountTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Every condition is on the related rebate account's fields.
        QFilter filter = new QFilter(String.join(".", "rebateaccount", "customer"), "=", customerId);
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "org"), "=", orgId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "channel"), "=", channelId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "accounttype"), "=", accountTypeId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "setcurrency"), "=", setCurrencyId));
        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 获取渠道销售组织信息
     * @return 渠道销售组织信息
     */
    private List<DynamicObject> getChannelSaleOrgInfoList() {
        // Channel sales org rows for the current order channel and sales org; they give the
        // salesperson and department defaults and the salesperson filter.
        return SaleOrderBusinessHelper.getChannelSaleOrgInfoList(
                this.getF7Value("orderchannelid"),
                DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid")));
    }

    /**
     * 设置标准金额
     * @param rowIndex 分录行索引
     */
    private void setStandardAmount(int rowIndex) {
        // Standard amount is approved quantity × standard price, rounded half up to the amount
        // precision. Example: 3 × 2.345 gives 7.04 at two places.
        BigDecimal standardprice = BigDecimalUtil.toBigDecimal(
                this.getValue("standardprice", rowIndex));
        BigDecimal qty = BigDecimalUtil.toBigDecimal(
                this.getValue("approveqty", rowIndex));
        BigDecimal standardAmount = qty.multiply(standardprice).setScale(
                this.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
        this.setValue("standardamount", standardAmount, rowIndex);
    }

    /**
     * 获取默认订单行类型
     * @return id
     */
    private long getDefaultOrderlinetypeId() {
        // Default line type id from the helper.
        return SaleOrderBusinessHelper.getDefaultOrderlinetypeId();
    }

    /**
     * 显示商品补差界面
     */
    private void showItemSupplementForm() {
        // Opens the supplement picker for the balance channel, its customer, the settlement org
        // and the currency. Chosen lines return as itemsupplement_select.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbsoc_itemsupplement");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 获取相关信息
        DynamicObject channelDynObj = getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId =  DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        // All three must be set before the picker opens.
        if (channelId == 0 || orgId == 0 || setCurrencyId == 0) {
            this.getView().showTipNotification("需要先填写结算组织、结算渠道、结算币别信息，请检查。");
            return;
        }

        // 传递渠道、客户、组织、币别参数
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("channelid", channelId);
        paramMap.put("customerid", customerId);
        paramMap.put("orgid", orgId);
        paramMap.put("currencyid", setCurrencyId);
        parameter.setCustomParams(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "itemsupplement_select"));
        this.getView().showForm(parameter);
    }

    /**
     * 设置字段的是否允许编辑和是否可见
     */
    private void setFiledEnableAndVisible() {
        // 根据明细中带出的科目信息、领益标识关联查询订单行类型，如果存在，则对应单品行不允许编辑
        this.setOrderLineTypeEnable();
        // 根据主子参数判断单品域字段是否可见
        this.setItemEntityFiledVisible();
        // 根据invoiceType字段值来设置开票域上的字段是否是必填项
        this.setFeildMustInputByInvoiceType();
    }

    /**
     * 根据供货关系设置销售渠道是否可见
     */
    private void setSaleChannelVisible() {
        // The sales channel is mandatory and visible only for supply relation B.
        setMustInput("salechannelid", "B".equals(this.getValue("supplyrelation")));
        this.getView().setVisible("B".equals(this.getValue("supplyrelation")), "salechannelid");
    }

    /**
     * 根据供货关系设置计划分录面板的显示情况
     */
    private void setPlaneEntrypanelVisible() {
        // The plan panel and the generate button show, and the plan stock org is mandatory, only
        // for supply relation A.
        boolean isOrg =  "A".equals(this.getValue("supplyrelation"));
        // 如果为A，则显示计划面板且 sub_stockorgid1 必填
        this.getView().setVisible(isOrg, PLANE_ENTRYPANEL, "gendeliverplan");
        setMustInput("sub_stockorgid1", isOrg);
    }

    /**
     * 设置单品的字段可见
     */
    private void setItemEntityFiledVisible() {
        // 获取销售组织
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        // 根据打开参数配置判断单品底下的促销活动条是否可见
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
        // The promotion button shows only when promotion is enabled for the sales org.
        this.getView().setVisible(isOpenPromotion, "bar_promotion");
    }

    /**
     * 设置商品明细中订单行类型是否可编辑
     */
    private void setOrderLineTypeEnable() {
        // Locks the line type on rows whose line type's money account supports items; every other
        // row stays editable.
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        if (CommonUtils.isNull(itemEntryColl)) {
            return;
        }
        List<Long> idList = itemEntryColl.stream().
                map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")).
                collect(Collectors.toList());
        // 用行类型关联受益科目的领益标识查询
        QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"),
                new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"),"=","1"));
        filter = filter.and(new QFilter("id", "in", idList));
        // One query finds which of the rows' line types have an item-supporting account.
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype",
                "id", filter.toArray());
        // 所有行的索引
        List<Integer> rowIndexList = itemEntryColl.stream().
                map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
        // Without matches every row is enabled.
        if (!CommonUtils.isNull(dynColl)) {
            List<Long> lineTypeIdList = dynColl.stream().map(dynObj -> dynObj.getLong("id")).
                    collect(Collectors.toList());
            // 订单行类型是否可编辑与之对应
            List<Integer> indexList = itemEntryColl.stream().
                    filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid"))).
                    map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
            // 将对应的行设置为不可编辑
            setOrderLineTypeEnable(indexList, Boolean.FALSE);
            // 剩下的为其他行
            rowIndexList.removeAll(indexList);
        }
        // 将其他行设置为可编辑
        setOrderLineTypeEnable(rowIndexList, Boolean.TRUE);
    }

    /**
     * 设置指定行订单行类型的是否可编辑属性
     */
    private void setOrderLineTypeEnable(List<Integer> rowIndexList, Boolean isEnable) {
        // Applies the given enable state to the line type cell of each listed row.
        for (Integer rowIndex: rowIndexList) {
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }

    /**
     * 根据开票类型设置是否开票字段信息是否选填
     */
    private void setFeildMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        // Invoice taker, phone and address are required, and taker and address editable, unless
        // the invoice type is empty or "2".
        boolean flag = !StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);
        // 开票方、开票电话、开票地址需要填写
        setMustInput("invoeicetakerid", flag);
        setMustInput("invoicephone", flag);
        setMustInput("invoiceaddress", flag);
        this.getView().setEnable(flag, "invoeicetakerid", "invoiceaddress");
    }

    /**
     * 設置是否統一折價
     * @param rowIndex 行索引
     */
    private void setIsKneadPrice(int rowIndex) {
        // A row is knead priced only when the sales org parameter and the item flag are both on; a
        // missing item counts as off.
        boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        boolean isKneadPrice = paramIsKneadPrice &&
                DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        this.setValue("iskneadprice", isKneadPrice, rowIndex);
    }


    /**
     * 获取套包父行id
     * @param rowIndex 套包行索引
     * @return 套包父行id
     */
    private long getCombineParentId(int rowIndex) {
        // Returns the row's entry pk, which combination children hold in combineparentid.
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        // On a change bill a row with a source entry id uses it, so that children still match
        // links stored under that id.
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        if (isChangeBill) {
            long entrySrcId = DynamicObjectUtils.getPkValue(itemEntryDynObj, "billentrysrcid");
            if (entrySrcId > 0) {
                entryId = entrySrcId;
            }
        }
        return entryId;
    }

    /**
     * 赋值；导入或者api接入时只对空值赋值，已有值则触发属性改变处理
     * @param key 赋值字段
     * @param value 赋值字段值
     */
    private void setValueByImport(String key, Object value) {
        // Header-level write for import-aware defaults. "0" is turned into null, an import fills
        // only empty fields and otherwise runs the handler for the current value at row 0, and a
        // normal edit is a plain write.
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            // An imported value is kept, but its dependent defaults still run through the handler
            // chain.
            if (this.getValue(key) == null) {
                this.setValue(key, value);
            } else {
                this.propertyChangedByData(null, key, 0, null, this.getValue(key));
            }
        } else {
            this.setValue(key, value);
        }
    }

    /**
     * 赋值；导入或者api接入时只对空值或零值赋值
     * @param key 字段唯一标识
     * @param value 字段值
     * @param rowIndex 行索引
     */
    private void setValueByImport(String key, Object value, int rowIndex) {
        // Row-level variant: an import fills empty or zero values, then always runs the handler
        // for the row's final value.
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            // A zero BigDecimal counts as empty, so for example an imported quantity of 0 is
            // replaced.
            if (this.getValue(key, rowIndex) == null ||
                    (this.getValue(key, rowIndex) instanceof BigDecimal &&
                            BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex);
            }
            // 导入的话不管什么情况都会触发实体属性改变事件
            this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
        } else {
            this.setValue(key, value, rowIndex);
        }
    }

    /**
     * 赋值；导入或者api接入时只对空值或零值赋值
     * @param key 字段唯一标识
     * @param value 字段值
     * @param rowIndex 行索引
     */
    private void setValueByImport(String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        // Like the row variant, but the handler runs on import only when the flag asks for it, and
        // the flag also controls events for normal writes.
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if (this.getValue(key, rowIndex) == null ||
                    (this.getValue(key, rowIndex) instanceof BigDecimal &&
                            BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex, isTriggerChangeEvent);
            }
            // 需要触发时才调用属性改变处理
            if (isTriggerChangeEvent) {
                this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
            }
        } else {
            this.setValue(key, value, rowIndex, isTriggerChangeEvent);
        }
    }

    /**
     * 创建订单时，对所属订单渠道进行校验
     * 这里会进行判断，如果存在缓存，那么取缓存中的值；如果不存在，则重新查询
     * @param sourceDataMap 源数据信息
     * @return dynamicObject
     */
    private DynamicObject verifyOrderChannelByAutoOrder(Map<String, Object> sourceDataMap) {
        // Checks an automatic order's channel against the user's authorized channels and returns
        // the matching authorization, or null, which cancels the row.
        DynamicObject dataDynObj = null;
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderchannelid"));
        // 授权的渠道 只需要每次加载一次即可
        String key = "getAuthorizedChannelIdList";
        List<Long> list = null;
        // The authorized channel list is stored as JSON in the page cache so a file with many rows
        // looks it up only once.
        if (!CommonUtils.isNull(getPageCache().get(key))) {
            list = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get(key), List.class);
        } else {
            list = CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId());
            getPageCache().put(key, SerializationUtils.toJsonString(list));
        }
        // A user with no authorized channels gets null, so the row is rejected.
        if (!CommonUtils.isNull(list)) {
            String orderChannelProp = (String) orderChannelMap.get("importprop");
            // 添加过滤条件，判定所属渠道是否存在于当前用户所属权限之内
            QFilter filter = new QFilter(String.join(".","orderchannel","id"),"in", list);
            // The authorization row's order channel is matched on the property named by importprop,
            // so the same code handles both number and name lookups.
            filter = filter.and(String.join(".","orderchannel",orderChannelProp),"=",orderChannelMap.get(orderChannelProp));
            // Lookups go through tempCache, so repeated channel values reuse one result.
            dataDynObj = CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid",
                    "ocdbd_channel_authorize",
                    null, filter.toArray(), true, tempCache);
        }
        return dataDynObj;
    }

    /**
     * 当在界面操作时，校验所属订单渠道是否存在
     * @param sourceDataMap 源数据信息
     * @return dynamicObject
     * */
    private DynamicObject verifyOrderChannelByManualOrder(Map<String, Object> sourceDataMap) {
        // Checks a manual order's channel through the authorization for the given sales org. The
        // authorization must be enabled, and the channel must be authorized for the user, audited
        // and enabled.
        Map<String, Object> saleOrgMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("saleorgid"));
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderchannelid"));
        String saleOrgProp = (String) saleOrgMap.get("importprop");
        String orderChannelProp = (String) orderChannelMap.get("importprop");
        Object saleOrg = saleOrgMap.get(saleOrgProp);
        Object orderChannel = orderChannelMap.get(orderChannelProp);
        // Org and channel are matched on the property each import value names, number or name.
        QFilter filter = new QFilter(String.join(".","saleorg", saleOrgProp),"=",saleOrg);
        filter = filter.and(String.join(".","orderchannel",orderChannelProp),"=",orderChannel);
        filter = filter.and(CUserHelper.getAuthorizedChannelFilter(String.join(".","orderchannel","id")));
        filter = filter.and(String.join(".","orderchannel","status"),"=", StatusEnum.AUDIT.getValue());
        filter = filter.and(String.join(".","orderchannel","enable"),"=", EnableStatusEnum.ENABLE.getValue());
        filter = filter.and("enable","=", EnableStatusEnum.ENABLE.getValue());
        // Returns the matching authorization, or null, which cancels the row.
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid",
                "ocdbd_channel_authorize",
                null, filter.toArray(), true, tempCache);
    }

    /**
     * 校验补差的订单行类型
     * 只有当科目不是领益标识或没有科目时才可以做为补差的订单行类型
     * @param sourceDataMap 源数据信息
     * @return dataDynObj 基础资料信息 DynamicObject
     * */
    private DynamicObject verifySupplementItem(Map<String, Object> sourceDataMap) {
        // Finds the imported line type by its import property and accepts it only when its money
        // account does not support items or it has no account.
        Map<String, Object> orderLineTypeMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderlinetypeid"));
        String orderLineTypeProp = (String) orderLineTypeMap.get("importprop");
        Object orderLineType = orderLineTypeMap.get(orderLineTypeProp);
        QFilter filter = new QFilter(orderLineTypeProp,"=",orderLineType);
        // 添加过滤条件，科目的 领益标识 为 false 这样才是订单行类型
        QFilter accountfilter = new QFilter(String.join(".", "moneyaccountid", "issupportitem"), "=", "0");
        // A line type without a money account also qualifies.
        accountfilter = accountfilter.or(new QFilter("moneyaccountid", "=", 0L));
        filter = filter.and(accountfilter);
        // Null means the line type is in the supplement pool, so the entry row is rejected.
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderlinetypeid",
                "ocdbd_orderlinetype",
                null, filter.toArray(), true, tempCache);
    }

    /**
     * 设置行提示信息的字体颜色
     * 余额不足以红色字体显示
     * @param rowIndex 分录行索引
     */
    private void setRecentryTipMsgColor(int rowIndex) {
        // Tip text is black on a row with enough balance and red on a short one.
        ArrayList<CellStyle> cellStyleList = new ArrayList<>(1);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey("tipmsg");
        cellStyle.setForeColor("#000000");
        if (!this.getBooleanValue("isenough", rowIndex)) {
            // 如果余额不足，设置提示信息为红色字体
            cellStyle.setForeColor("#ff5257");
        }
        cellStyleList.add(cellStyle);
        EntryGrid entryGridControl = this.getControl("recentryentity");
        // The style is sent to the receipt grid for this one row.
        entryGridControl.setCellStyle(cellStyleList);
    }

    /**
     * 订单渠道过滤
     * @param e 查询过滤事件对象
     */
    private void setOrderChannelIdF7Select(BeforeF7SelectEvent e) {
        // Channels depend on the sales org, so the picker needs one first.
        if (getF7PKValue("saleorgid") == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织。",
                    "SaleOrderEdit_0", "occ-ocbsoc-formplugin"));
            return;
        }
        F7Utils.addF7Filter(e, this.getOrderChannelFitler());
    }

    /**
     * 业务员过滤
     * @param e 查询过滤事件对象
     */
    private void setSalerIdF7Select(BeforeF7SelectEvent e) {
        // 获取所属订单渠道
        Object orderChannelId = getF7PKValue("orderchannelid");
        // Salespeople come from the order channel's sales org info, so a channel is needed first.
        if (orderChannelId == null) {
            e.setCancel(true);
            LocaleString fieldName = getModel().getDataEntityType().getProperty(
                    "orderchannelid").getDisplayName();
            this.getView().showTipNotification(ResManager.loadKDString("请先选择",
                    "SaleOrderEdit_1", "occ-ocbsoc-formplugin")
                    + fieldName + "。");
            return;
        }
        // Sub-units are included when the list is shown.
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        // 按渠道销售组织信息中的业务员进行筛选
        List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        if (CommonUtils.isNull(channelSaleOrgInfoList)) {
            return;
        }
        // Salespeople named in the channel's sales org rows; a missing salesperson gives 0, which
        // is removed.
        Set<Long> salerIdSet = channelSaleOrgInfoList.stream().
                map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler")).collect(Collectors.toSet());
        // With no named salespeople the picker stays unfiltered apart from the sub-unit option.
        salerIdSet.remove(0L);
        if (!CommonUtils.isNull(salerIdSet)) {
            F7Utils.addF7Filter(e, new QFilter("id", "in", salerIdSet));
        }
    }

    /**
     * 部门过滤：限定为业务员所属的行政组织
     */
    private void setDepartmentIdF7Select(BeforeF7SelectEvent e) {
        // Departments are limited to the salesperson's admin orgs, so a salesperson is needed
        // first.
        DynamicObject saler = this.getF7Value("salerid");
        if (saler == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务员。", "SaleOrderEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
            F7Utils.addF7Filter(e, new QFilter("id", "in", UserUtil.getAdminOrgIDs(saler.getPkValue())));
        }

    }

    /**
     * 大区过滤
     * 
     * @param e
     */
    private void setRegionIdF7Select(BeforeF7SelectEvent e) {
        // Regions are the superior orgs of the department in view "01" that also have the
        // configured org pattern.
        DynamicObject departmentDynObj = this.getF7Value("departmentid");
        if (departmentDynObj == null) {
            this.getView().showTipNotification("请先选择销售部门。");
            e.setCancel(true);
            return;
        }
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        long departmentId = DynamicObjectUtils.getPkValue(departmentDynObj);
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
        QFilter regionFilter = new QFilter("id", "in", orgParentIdList);
        regionFilter = regionFilter.and("orgpattern", "=", SysParamsUtil.getOrgPatternId());
        F7Utils.addF7Filter(e, regionFilter);
    }

    /**
     * 订单单据类型过滤
     * 
     * @param e
     */
    private void setBillTypeIdF7Select(BeforeF7SelectEvent e) {
        // 根据是否代客下单过滤
        Object valetOrder = this.getValue("isvaletorder");
        // Bill types offered to valet orders: customer owner A and trade type neither E nor G.
        // Other orders collect nothing and get no filter.
        Set<Object> billTypeIdSet = new HashSet<>(10);

        Map<Object, DynamicObject> billTypeMap =
                BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        // Each bill type's parameter is loaded to read its owner and trade type.
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            long billTypeId = (Long)entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper
                    .getBillTypeParameter("ocbsoc_saleorder", billTypeId);
            String tradetype = DynamicObjectUtils.getString(dynObj, "tradetype");
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            // 代客下单时，客户归属为A并且交易类型不是E、G
            if ("A".equalsIgnoreCase(customerOwner)
                    && ("1".equals(valetOrder) && !"E".equals(tradetype) && !"G".equals(tradetype))) {
                billTypeIdSet.add(billTypeId);
            }
        }

        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", billTypeIdSet);
            F7Utils.addF7Filter(e, filter);
        }

    }

    /**
     * 商品信息过滤
     * 
     * @param e
     */
    private void setItemIdEntryF7Select(BeforeF7SelectEvent e) {
        // Items depend on the order channel, so one is needed first.
        DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
        if (orderChannelDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification("请先选择订货渠道。");
            return;
        }
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        long saleChannelId =
                DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
        long channelId =
                DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));

        // The item status parameter chooses the stricter filter, which also checks item status.
        boolean isVerifyItemStatus = getIsVerifyItemStatus();
        List<QFilter> allQFilterList = isVerifyItemStatus ? SaleOrderUtil.getItemStatusFilter(saleOrgId, saleChannelId, channelId)
                : SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, channelId);
        F7Utils.addF7Filter(e, allQFilterList);
        
        FormShowParameter parameter = e.getFormShowParameter();
        // Multi-select results return through closedCallBack as item_select and expand into rows.
        parameter.setCloseCallBack(new CloseCallBack(this, "item_select"));
        
        e.setFormShowParameter(parameter);
    }

    /**
     * 是否校验商品状态
     */
    protected boolean getIsVerifyItemStatus() {
        // Item status is checked when the system parameter contains "2".
        String itemStatusControl = SysParamsUtil.getItemStatusControl();

        return itemStatusControl.contains("2");
    }

    /**
     * 销售单位过滤
     * 
     * @param e
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {

        // Units need a chosen item, since they are limited to the material's conversion units.
        if (!verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }

        Object materialId = getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = getEntryF7PKValue("itementry", "baseunit", rowIndex);

        // Units from the material's conversion list with type code "1" against its base unit;
        // missing ids are passed as 0.
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
            (materialId == null) ? (Long.valueOf(0)) : (Long.valueOf(materialId.toString())),
            (baseUnitId == null) ? (Long.valueOf(0)) : (Long.valueOf(baseUnitId.toString())), "1");
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);

        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * 辅助单位过滤
     * 
     * @param e
     */
    private void setAssistUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {

        if (!verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }

        Object materialId = getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = getEntryF7PKValue("itementry", "baseunit", rowIndex);

        // Same lookup as the unit picker but with type code "2".
        List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(
            (materialId == null) ? (Long.valueOf(0)) : (Long.valueOf(materialId.toString())),
            (baseUnitId == null) ? (Long.valueOf(0)) : (Long.valueOf(baseUnitId.toString())), "2");
        QFilter floatconFilter = new QFilter("id", "in", floatconunitlist);

        F7Utils.addF7Filter(e, floatconFilter);
    }

    /**
     * 仓库信息过滤
     * 
     * @param e
     * @param key
     */
    private void setWarehouseIdEntryF7Select(BeforeF7SelectEvent e, String key, int rowIndex) {
        // Plan rows read the stock org from the plan entry and copy rows from the plan copy; the
        // warehouse list comes from that org.
        DynamicObject stockOrgDynObj = "sub_warehouseid".equals(key)
                ? this.getEntryF7Value("subentryentity", "sub_stockorgid", rowIndex)
                : this.getEntryF7Value("plane_entry", "sub_stockorgid1", rowIndex);
        if (stockOrgDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发货库存组织。", "SaleOrderEdit_3", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }

        // Only warehouses of the chosen stock org.
        Set<Long> warehouseIds = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgDynObj.getLong("id"));
        F7Utils.addF7Filter(e, new QFilter("id", "in", warehouseIds));


    }

    /**
     * 核销账户信息过滤
     * 
     * @param e
     */
    private void setReceiptOffsetIdEntryF7Select(BeforeF7SelectEvent e) {
        // Offsets of types 1, 3 and 4 can be chosen, and offsets already present on another
        // receipt row are excluded.
        QFilter qFilter = new QFilter("type", "in", new String[] {"1", "3", "4"});
        F7Utils.addF7Filter(e, qFilter);
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        Set<Long> idSet = recEntityColl.stream().map(
                dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffsetid")).collect(Collectors.toSet());
        // Excluding used offsets keeps each offset to one receipt row.
        if (!CommonUtils.isNull(idSet)) {
            qFilter = new QFilter("id", "not in", idSet);
            F7Utils.addF7Filter(e, qFilter);
        }
    }

    /**
     * 订单行类型过滤
     * 
     * @param e
     */
    private void setOrderLineTypeIdEntryF7Select(BeforeF7SelectEvent e) {
        // Line types with offset type 2 or 0 are allowed, as are those whose money account appears
        // among line types with an account that does not support items.
        QFilter filter = QFilter.join("moneyaccountid",
            String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(
                String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype",
            "moneyaccountid", filter.toArray());
        // Base condition that the account-based OR widens.
        QFilter qfilter = new QFilter("offsettype", "in", new String[] {"2", "0"});
        if (!CommonUtils.isNull(dynColl)) {
            Set<Long> accountIdSet =
                    dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid"))
                            .collect(Collectors.toSet());
            // Adds line types whose account is one of those accounts.
            qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
        }
        F7Utils.addF7Filter(e, qfilter);
    }

    /**
     * Key of the bill type field, as reported by the base plugin.
     */
    private String getBillTypeIdKey() {
        return getBillTypeFieldId();
    }

    /**
     * 单据类型过滤
     * 
     * @param e
     */
    private void setBillTypeDataF7Select(BeforeF7SelectEvent e) {
        // 根据供货关系与客户归属过滤
        Set<Object> billTypeIdSet = new HashSet<>(10);
        // Offers bill types whose customer owner matches the supply relation, A with A and B with
        // B; with no match the picker is unfiltered.
        Map<Object, DynamicObject> billTypeMap =
                BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        Object supplyRelation = getValue("supplyrelation");
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            long billTypeId = (Long)entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper
                    .getBillTypeParameter("ocbsoc_saleorder", billTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            // Owner comparison ignores case; the supply relation must be exactly A or B.
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                billTypeIdSet.add(billTypeId);
            }
        }

        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", billTypeIdSet);
            F7Utils.addF7Filter(e, filter);
        }
    }

    /**
     * The business type follows the chosen billtypedata parameter, and is cleared when there is no
     * bill type or no parameter.
     */
    private void setDefaultValueByBillTypeData() {
        Object businessTypeId = null;
        long billTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"));
        if (billTypeId > 0) {
            DynamicObject billTypeParam = BillTypeParameterHelper
                    .getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
            if (billTypeParam != null) {
                DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
                if (businesstype != null) {
                    businessTypeId = businesstype.getPkValue();
                }
            }
        }
        this.setValue("businesstypeid", businessTypeId);
    }

    /**
     * Deletes item rows whose item fails the sales control check and lists the helper's messages
     * in one dialog.
     */
    private void verifySaleControlItemId() {
        Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper
                .verifySaleControlItemIdBySaleOrder(this.getModel().getDataEntity(true));

        StringBuilder contentSb = new StringBuilder();
        for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
            contentSb.append(entryMap.getValue()).append("\n");
        }

        // Rows are deleted only when the helper reported at least one item.
        if (contentSb.length() > 0) {
            //删除整行
            DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
            int size = itemEntryColl.size();
            Set<Integer> deleteIndexSet = new HashSet<>(size);
            for (int i = 0; i < size; i++) {
                DynamicObject entryDynObj = itemEntryColl.get(i);
                // A row is deleted when the helper gave a message for its item id.
                if (StringUtils
                        .isNotNull(itemIdMsgMap.get(DynamicObjectUtils.getPkValue(entryDynObj, "itemid")))) {
                    deleteIndexSet.add(i);
                }
            }
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            this.getModel().deleteEntryRows("itementry", deleteIndexs);
            this.getView().showConfirm("可销商品范围校验", contentSb.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * 获取是否有已选赠品
     */
    private boolean isShowPresent() {
        // True when at least one manual present row is still pending.
        return !CommonUtils.isNull(getManualSelectPresentDynObjList());
    }

    /**
     * 获取手动选择赠品的信息
     */
    private List<DynamicObject> getManualSelectPresentDynObjList() {
        // Promotion rows that are presents, manually chosen and still in status "0".
        DynamicObjectCollection promotionEntryColl =
                this.getModel().getEntryEntity("promotion_entry");
        return promotionEntryColl.stream().filter(obj -> obj.getBoolean("promotionispresent")
                && obj.getBoolean("selectpresent") && "0".equals(obj.getString("processstatus")))
                .collect(Collectors.toList());
    }

    /**
     * 根据指定字段做合计
     * 
     * @param fieldKey
     */
    private void setItemEntrySumFiled(String fieldKey) {
        // Runs only for keys listed in fieldStrs and only when combination parent rows exist.
        // Every listed field is then summed over the other rows, so parents and their children are
        // not counted twice.
        List<String> fieldList = Arrays.asList(fieldStrs);
        if (!fieldList.contains(fieldKey)) {
            return;
        }
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        List<DynamicObject> combEntryList = itemEntryColl.stream()
                .filter(obj -> isCombEntry(obj.getDynamicObject("itemid")))
                .collect(Collectors.toList());
        // Without combination rows the grid's own sums are left alone.
        if (CommonUtils.isNull(combEntryList)) {
            return;
        }
        List<DynamicObject> entryList = itemEntryColl.stream()
                .filter(obj -> !isCombEntry(obj.getDynamicObject("itemid")))
                .collect(Collectors.toList());

        EntryGrid grid = this.getView().getControl("itementry");
        // One footer write per field, with trailing zeros stripped, so 12.50 shows as 12.5.
        for (String fieldStr : fieldStrs) {
            Map<String, String> map = new HashMap<>();
            BigDecimal value = entryList.stream().map(obj -> obj.getBigDecimal(fieldStr))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            map.put(fieldStr, value.stripTrailingZeros().toPlainString());
            grid.setFloatButtomData(map);
        }
    }

    /**
     * Runs save from code with a quiet message and the ishasright option. Auto promotion can be
     * left on, which the submit path uses, or turned off.
     */
    private OperationResult autoSave(boolean isAutoPromotion) {
        // hasRight is in the page cache only for this call.
        this.getView().getPageCache().put("hasRight", "true");
        OperateOption paramOperateOption = OperateOption.create();
        paramOperateOption.setVariableValue("notShowSaveMessage", "true");
        paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
        // ignoreautopromotion keeps the save from reopening the present dialog in
        // afterDoOperation.
        if (!isAutoPromotion) {
            paramOperateOption.setVariableValue("ignoreautopromotion", String.valueOf(true));
        }
        OperationResult operationResult =
                this.getView().invokeOperation("save", paramOperateOption);
        this.getView().getPageCache().remove("hasRight");

        return operationResult;
    }
}
