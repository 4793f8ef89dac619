package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerSalerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 销售订单编辑页插件
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener,
		RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {
	

	/**
	 * Three targets: a plan sub-row when isSubEntity is true, the header when rowIndex is
	 * negative, otherwise item row rowIndex. The earliest allowed date is the order date (or today
	 * when it is empty) plus the supplier's leadtime. Example: order date the 10th with leadtime 3
	 * gives the 13th, so a request for the 11th is replaced by the 13th.
	 */
	private void requestDateChange(Date requestDate, boolean isSubEntity, int rowIndex) {
		if (requestDate == null) {
			return;
		}
		Date nowDate = (Date) getDateFieldValue("orderdate");

		if (nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		// 按订单日期加授权提前期计算最早期望到货日期
		int leadTime = 0;
		DynamicObject channelAuthDynObj = (DynamicObject) this.getF7Value("supplierid");
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		Date limitDate = DateUtil.getNextDate(nowDate, leadTime);
		if (!isVerifyRequestDate(requestDate, limitDate, rowIndex)) {
			// 早于最早日期时取最早日期
			requestDate = limitDate;
		}
		if (isSubEntity) {
			setValue("sub_requestdate", requestDate, rowIndex, false);
		} else if(rowIndex < 0) {
			setValue("requestdate", requestDate, false);
			setSubEntityRequestDate(requestDate);
		} else {
			setValue("entryrequestdate", requestDate, rowIndex, false);
			triggerChangeEvent = true;
			// Reads back the stored row value, so plan sub-rows receive the date after any
			// clamping.
			setSubEntityFieldValue("sub_requestdate", this.getValue("entryrequestdate", rowIndex) );
		}
	}

	/**
	 * 订单期望到货日期发生变化时，同步修改订单商品期望到货时间
	 * 
	 * @param requestDate
	 */
	private void setSubEntityRequestDate(Date requestDate) {
		// Sub-rows are written directly on the DynamicObjects rather than through setValue, so
		// updateViewPlanEntity is needed afterwards to refresh the plan grid.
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
		triggerChangeEvent = true;
		updateViewPlanEntity(new String[] { "sub_requestdate" }, false);
	}

	/**
	 * A date equal to limitDate passes because before() is strict. rowIndex -1 selects the header
	 * message; other rows are shown 1-based. With autoedititementry on, messages are not shown but
	 * collected in the page cache, newline-joined, so several rows can be reported together.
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
	 * customerOwner defaults to "A" when there is no bill type or parameter. Any value other than
	 * "B" (case-insensitive), including null, yields supply relation "A".
	 */
	private void setBillParameters() {
		long billTypeId = DynamicObjectUtils.getPkValue(this.getF7Value(getBillTypeIdKey()));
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

		Object supplyRelation = this.getValue("supplyrelation");
		// Visibility is set before line types are filled, both from the value just stored.
		setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
		setOrderLineTypeBySupplyRelation(supplyRelation);

	}

	/**
	 * Only relation "B" touches rows: every item row gets the same fixed line type. Under "A"
	 * existing line types are kept.
	 */
	private void setOrderLineTypeBySupplyRelation(Object supplyRelation) {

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
	 * Does nothing unless base currency, settle currency and rate table are all set. Equal
	 * currencies force rate 1 and lock the field. Otherwise the rate is looked up from settle to
	 * base currency on exratedate. The field stays editable so a missing rate can be typed in.
	 */
	private void changeExchangeRate() {

		DynamicObject baseCurDynObj = (DynamicObject) this.getF7Value("basecurrencyid");
		DynamicObject settleCurDynObj = (DynamicObject) this.getF7Value("settlecurrencyid");
		Date exrateDate = (Date) this.getValue("exratedate");
		DynamicObject exratetable = (DynamicObject) this.getF7Value("exchangeratetable");

		if (baseCurDynObj != null && settleCurDynObj != null && exratetable != null) {
			// 本位币=结算币：则汇率=1；本位币!=结算币：则按汇率表和两个币别取该日的汇率
			if (baseCurDynObj.getPkValue().equals(settleCurDynObj.getPkValue())) {
				this.setValue("exchangerate", BigDecimal.ONE);
				this.getView().setEnable(Boolean.FALSE, new String[] { "exchangerate" });
			} else {
				// 调用基础汇率
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable.getLong("id"),
						settleCurDynObj.getLong("id"), baseCurDynObj.getLong("id"), exrateDate);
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

	protected void saleOrgChanged() {
		DynamicObject saleOrgDynObj = (DynamicObject) this.getF7Value("saleorgid");
		this.setSettleOrg(saleOrgDynObj);
	}

	private void setSettleCurrency() {
		DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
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
		triggerChangeEvent = true;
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

		DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");

		// 默认客户
		long customerId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer");
		this.setValue("customerid", customerId > 0 ? customerId : null);


		// The channel's first sale-org entry, when present, overrides the saler and department set
		// above.
		List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            DynamicObject dynObj = channelSaleOrgInfoList.get(0);
            this.setValueByImport("salerid", DynamicObjectUtils.getPkValue(dynObj, "saler"));
            this.setValueByImport("departmentid", DynamicObjectUtils.getPkValue(dynObj, "department"));
        }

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
		// The first vehicle found is used; with no channel or no vehicles the field is cleared.
		if (channelId > 0) {
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if (!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		this.setValueByImport("vehicleid", vehicleid);
		// 商品分录
		int size = this.getModel().getEntryRowCount("itementry");
		for (int i = 0; i < size; i++) {
			this.setValueByImport("entryreceivechannelid", orderChannelId, i);
			this.setValueByImport("invoicechannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"), i);
			this.setValueByImport("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), i);
			// Copies the header date that initDefaultArrivalDate just set into every row.
			this.setValueByImport("entryrequestdate", this.getDateFieldValue("requestdate"), i);

			// 计划单
			DynamicObject itemEntryDynObj = getRowInfo("itementry", i);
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

		this.setValueByImport("iscontrolorderqty",
				DynamicObjectUtils.getBoolean(orderChannelDynObj, "iscontrolorderqty"));
	}

	protected void setDefaultChannelAddress(Object receiveChannelId, int rowIndex) {
		// A null channel is passed as id 0. When no address map is returned, reference fields are
		// set to null and text fields to "".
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
		DynamicObject authDynObj = (DynamicObject) this.getF7Value("supplierid");
		// Only-cash on the supplier wins. Otherwise the channel pay type is used, and an empty one
		// falls back to charge-sales.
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
		// Same formula as the limit in requestDateChange: order date 10th with leadtime 5 gives
		// the 15th.
		DynamicObject channelAuthDynObj = (DynamicObject) this.getF7Value("supplierid");
		int date = 0;
		if (channelAuthDynObj != null) {
			date = channelAuthDynObj.getInt("leadtime");
		}
		Date nowDate = (Date) this.getDateFieldValue("orderdate");
		if (nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		Date arrivalDate = DateUtil.getNextDate(nowDate, date);
		this.setValueByImport("requestdate", arrivalDate);
	}

	/**
	 * 根据客户销售员对应关系设置默认销售员
	 */
	private void initDefaultSaler() {
		List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(this.getF7PKValue("orderchannelid"),
				this.getF7PKValue("salechannelid"));
		// First matching saler; an empty result clears the field.
		Object obj = salers.isEmpty() ? null : salers.get(0);
		this.setValueByImport("salerid", obj);
	}

	/**
	 * 默认部门
	 */
	private void initDefaultDepartment() {
		// Depends on salerid, so it must run after initDefaultSaler.
		Object salerid = this.getF7PKValue("salerid");
		if (salerid != null) {
			this.setValueByImport("departmentid", UserUtil.getDefaultAdminOrgID(salerid));
		} else {
			this.setValue("departmentid", null);
		}
	}

	/**
	 * The channel's default bill type is kept only when its customerowner matches the current
	 * supply relation, or when the view parameter billtypedata is the pos or all variant.
	 * Otherwise a fixed id is chosen by supply relation. customerOwner stays "A" when the channel
	 * has no default type.
	 */
	private void setBillTypeByOrderChannel() {
		String customerOwner = "A";

		DynamicObject orderchannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");

		// 判断是否是导入的数据
		boolean isFromImport = isFromImport();

		// 渠道默认订单类型
		long orderBillTypeId = DynamicObjectUtils.getPkValue(orderchannelDynObj, "orderbilltype");
		// 供货关系
		Object supplyRelation = this.getModel().getValue("supplyrelation");

		boolean billtypeFlag = true;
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
			long billTypeId = "B".equals(supplyRelation) ? 100004L : 100000L;
			this.setValue("billtypedata", billTypeId);
		}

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
			// Imported rows keep an explicit bill type and mirror it into billtypedata; only an
			// empty one takes the channel default. setBillParameters then re-derives the supply
			// relation from it.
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

	private void setBillTypeEnable() {
		String controlType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "ordercontroltype");
		// Control type "B" locks both bill type fields; any other value, including null, unlocks
		// them.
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
		// Without a sale org, or when no company is found for it, the settle org is cleared. The
		// rate table and rate are recomputed in every case.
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
        DynamicObject settleOrgDynObj = (DynamicObject) this.getF7Value("settleorgid");
        long exratetableId = 0;
        long basecurrrencyId = 0;
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper
                .getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        // Without an accounting system both ids stay 0, so the table and base currency are stored
        // as null.
        if (accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        // 查找相应的汇率
        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, basecurrrencyId,
                exratetableId, (Date) this.getDateFieldValue("orderdate"));
        this.setValueByImport("exchangeratetable", exratetableId > 0 ? exratetableId : null);
        this.setValueByImport("exchangerate", exchangeRate);
        this.setValueByImport("basecurrencyid", basecurrrencyId > 0 ? basecurrrencyId : null);
        exChangeRateEnable();
    }

	private void exChangeRateEnable() {
		Object baseCurDynObj = getF7PKValue("basecurrencyid");
		Object settleCurDynObj = getF7PKValue("settlecurrencyid");
		// The rate is locked only when the settle currency is set and equals the base currency.
		// Two empty currencies leave it editable.
		boolean enable = settleCurDynObj != null && settleCurDynObj.equals(baseCurDynObj);
		this.getView().setEnable(!enable, new String[] { "exchangerate" });

	}

	/**
	 * 设置赠品分录字段是否可以编辑
	 * 
	 */
	private void setPromotionEntityEnable() {
		DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");

		for (DynamicObject itemEntryDynObj : itemEntityColl) {
			// seq is 1-based; the view API takes a 0-based row index.
			setPromotionEntryEnable(itemEntryDynObj.getInt("seq") - 1);

		}
	}

	/**
	 * 促销分录行的商品相关字段不可编辑
	 * 
	 * @param rowIndex
	 */
	private void setPromotionEntryEnable(int rowIndex) {
		boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // Promotion rows get these item and pricing fields locked; other rows get them enabled.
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
		DynamicObject saleOrgDynObj = (DynamicObject) this.getF7Value("saleorgid");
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
		Object saleOrgId = this.getF7PKValue("saleorgid");
		Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
		if (!CommonUtils.isNull(channelIdSet)) {
			QFilter filter = new QFilter("id", "in", channelIdSet);
			filter = filter.and(this.getCommonOwnerFitler());
			return filter;
		}
		// With no channels for the sale org, the list is restricted to id 0 rather than left
		// unfiltered. The owner filter is applied only when channels were found.
		return new QFilter("id", "=", 0);
	}
}
