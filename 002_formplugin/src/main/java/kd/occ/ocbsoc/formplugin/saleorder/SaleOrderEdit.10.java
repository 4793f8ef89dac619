package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Bill edit plugin for sale orders. It handles field enable, visible and required rules, F7
 * filters, balance views, and value filling on import or API entry.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    // 导入时查询的基础资料缓存，避免重复查询
    private Map<String, Object> tempCache = new HashMap<>();

    /**
     * 设置分录行是否我允许编辑
     *
     * @param rowIndex 分录行索引
     */
    private void setRecentryentityEnable(int rowIndex) {
        // A negative index falls back to the first row.
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        // These are the money accounts used by order line types whose offsettype is "1". A balance
        // row is locked when its account is one of them.
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        // 补商品
        List<Long> itemEntryList = itemEntryColl.stream().
                filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))).
                map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")).
                collect(Collectors.toList());
        String type = DynamicObjectUtils.getString(getF7Value("receiptoffsetid", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttypeid", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        Boolean isEnable = Boolean.TRUE;
        // The row is locked when the offset type is "2", when the account belongs to a type "1"
        // line, or when the account supports items.
        if ("2".equals(type) || itemEntryList.contains(accountId) ||
                DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) {
            isEnable = Boolean.FALSE;
        }
        // The same result later gates usedamount, so a locked account also locks the amount.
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
        long accountTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("channel","=",channelId);
        filter = filter.and(new QFilter("accout","=",accountTypeId));
        filter = filter.and(new QFilter("stmcurrency","=", setCurrencyId));
        // String.valueOf turns a null relation into "null", so an empty value takes the else
        // branch.
        String supplyRelationValue = String.valueOf(this.getModel().getValue("supplyrelation"));
        // For supply relation B, only records with org 0 and customer 0 are shown, narrowed by the
        // receiving sale channel. Otherwise records are filtered by settle org and customer.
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
        // Unlike the flow list, this filter is the same for every supply relation and goes through
        // the rebate account fields.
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
        return SaleOrderBusinessHelper.getChannelSaleOrgInfoList(
                this.getF7Value("orderchannelid"),
                DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid")));
    }

    /**
     * 设置标准金额
     * @param rowIndex 分录行索引
     */
    private void setStandardAmount(int rowIndex) {
        BigDecimal standardprice = BigDecimalUtil.toBigDecimal(
                this.getValue("standardprice", rowIndex));
        BigDecimal qty = BigDecimalUtil.toBigDecimal(
                this.getValue("approveqty", rowIndex));
        // Worked example: qty 3 × price 2.345 = 7.035, which rounds HALF_UP at precision 2 to
        // 7.04.
        BigDecimal standardAmount = qty.multiply(standardprice).setScale(
                this.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
        this.setValue("standardamount", standardAmount, rowIndex);
    }

    /**
     * 获取默认订单行类型
     * @return id
     */
    private long getDefaultOrderlinetypeId() {
        return SaleOrderBusinessHelper.getDefaultOrderlinetypeId();
    }

    /**
     * 显示商品补差界面
     */
    private void showItemSupplementForm() {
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
        // The customer is not checked here. It is passed as 0 when the channel carries none.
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
        // The close callback key must match the one handled when this modal returns.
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
        // The sale channel is shown and required only for supply relation B.
        setMustInput("salechannelid", "B".equals(this.getValue("supplyrelation")));
        this.getView().setVisible("B".equals(this.getValue("supplyrelation")), "salechannelid");
    }

    /**
     * 根据供货关系设置计划分录面板的显示情况
     */
    private void setPlaneEntrypanelVisible() {
        // The plan panel, the plan button and a required sub_stockorgid1 go together, and apply
        // only for relation A.
        boolean isOrg =  "A".equals(this.getValue("supplyrelation"));
        // 如果为A，则显示计划面板且 sub_stockorgid1 必填
        this.getView().setVisible(isOrg, "plane_entrypanel", "gendeliverplan");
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
        this.getView().setVisible(isOpenPromotion, "bar_promotion");
    }

    /**
     * 设置商品明细中订单行类型是否可编辑
     */
    private void setOrderLineTypeEnable() {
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
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype",
                "id", filter.toArray());
        // 所有行的索引
        List<Integer> rowIndexList = itemEntryColl.stream().
                map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
        // When no line type matches, every row keeps orderlinetypeid editable.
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
        for (Integer rowIndex: rowIndexList) {
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }

    /**
     * 根据开票类型设置是否开票字段信息是否选填
     */
    private void setFeildMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        // Invoice fields are required when an invoice type is chosen and it is not "2". An empty
        // type makes them optional.
        boolean flag = !StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);
        // 开票方、开票电话、开票地址需要填写
        setMustInput("invoeicetakerid", flag);
        setMustInput("invoicephone", flag);
        setMustInput("invoiceaddress", flag);
        // Only taker and address follow the enable flag. The phone is affected only by the
        // required setting.
        this.getView().setEnable(flag, "invoeicetakerid", "invoiceaddress");
    }

    /**
     * 設置是否統一折價
     * @param rowIndex 行索引
     */
    private void setIsKneadPrice(int rowIndex) {
        boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        // A row is knead-priced only when the sale org parameter and the item's own flag are both
        // true.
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
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        // On the ocbsoc_xsaleorder form the row's billentrysrcid is returned when it is positive.
        // Otherwise, and on any other form, the row's own entry id is returned.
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
        boolean isImport = this.isFromImport();
        // A value whose string form is exactly "0" is treated as empty, so a zero id is stored as
        // null. BigDecimal("0.00") prints "0.00" and is kept.
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        // On import or API entry an existing header value is never overwritten. Instead the change
        // handling is rerun with the current value and row 0, so dependent fields are still
        // derived.
        if (isImport) {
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
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            // On import a row value is filled only when it is null or a BigDecimal equal to zero.
            // Any other existing value is left as it is.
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
        DynamicObject dataDynObj = null;
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderchannelid"));
        // 授权的渠道 只需要每次加载一次即可
        String key = "getAuthorizedChannelIdList";
        List<Long> list = null;
        // The authorized channel ids are loaded once per page and kept in the page cache as JSON
        // under this key. Later calls reuse them without querying again.
        if (!CommonUtils.isNull(getPageCache().get(key))) {
            list = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get(key), List.class);
        } else {
            list = CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId());
            getPageCache().put(key, SerializationUtils.toJsonString(list));
        }
        // If the current user has no authorized channel, nothing is queried and null is returned.
        if (!CommonUtils.isNull(list)) {
            String orderChannelProp = (String) orderChannelMap.get("importprop");
            // 添加过滤条件，判定所属渠道是否存在于当前用户所属权限之内
            QFilter filter = new QFilter("id","in", list);
            // The channel is matched on the property named by importprop, so the same code handles
            // both number and name lookups.
            filter = filter.and(orderChannelProp,"=",orderChannelMap.get(orderChannelProp));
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
        Map<String, Object> saleOrgMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("saleorgid"));
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderchannelid"));
        String saleOrgProp = (String) saleOrgMap.get("importprop");
        String orderChannelProp = (String) orderChannelMap.get("importprop");
        Object saleOrg = saleOrgMap.get(saleOrgProp);
        Object orderChannel = orderChannelMap.get(orderChannelProp);
        // The channel authorization row must match the sale org and order channel given in the
        // source data. The channel must also be authorized for the user, audited and enabled, and
        // the authorization row itself must be enabled.
        QFilter filter = new QFilter(String.join(".","saleorg", saleOrgProp),"=",saleOrg);
        filter = filter.and(String.join(".","orderchannel",orderChannelProp),"=",orderChannel);
        filter = filter.and(CUserHelper.getAuthorizedChannelFilter(String.join(".","orderchannel","id")));
        filter = filter.and(String.join(".","orderchannel","status"),"=", StatusEnum.AUDIT.getValue());
        filter = filter.and(String.join(".","orderchannel","enable"),"=", EnableStatusEnum.ENABLE.getValue());
        filter = filter.and("enable","=", EnableStatusEnum.ENABLE.getValue());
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
        Map<String, Object> orderLineTypeMap = CommonUtils.format4ImportAndApi(
                sourceDataMap.get("orderlinetypeid"));
        String orderLineTypeProp = (String) orderLineTypeMap.get("importprop");
        Object orderLineType = orderLineTypeMap.get(orderLineTypeProp);
        QFilter filter = new QFilter(orderLineTypeProp,"=",orderLineType);
        // 添加过滤条件，科目的 领益标识 为 false 这样才是订单行类型
        QFilter accountfilter = new QFilter(String.join(".", "moneyaccountid", "issupportitem"), "=", "0");
        accountfilter = accountfilter.or(new QFilter("moneyaccountid", "=", 0L));
        filter = filter.and(accountfilter);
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
        ArrayList<CellStyle> cellStyleList = new ArrayList<>(1);
        // One style is sent per call, so only this row's tip text is restyled. The default is
        // black, and red is used when isenough is false.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey("tipmsg");
        cellStyle.setForeColor("#000000");
        if (!this.getBooleanValue("isenough", rowIndex)) {
            // 如果余额不足，设置提示信息为红色字体
            cellStyle.setForeColor("#ff5257");
        }
        cellStyleList.add(cellStyle);
        EntryGrid entryGridControl = (EntryGrid) this.getControl("recentryentity");
        entryGridControl.setCellStyle(cellStyleList);
    }

    /**
     * 订单渠道过滤
     * @param e 查询过滤事件对象
     */
    private void setOrderChannelIdF7Select(BeforeF7SelectEvent e) {
        // The channel list depends on the sale org, so the picker is cancelled until one is
        // chosen.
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
        if (orderChannelId == null) {
            e.setCancel(true);
            LocaleString fieldName = getModel().getDataEntityType().getProperty(
                    "orderchannelid").getDisplayName();
            this.getView().showTipNotification(ResManager.loadKDString("请先选择",
                    "SaleOrderEdit_1", "occ-ocbsoc-formplugin")
                    + fieldName + "。");
            return;
        }
        // This custom param asks the user picker to include all subordinates.
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        // 按渠道销售组织信息中的业务员进行筛选
        List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        // With no channel sale org info, no filter is added and every saler is offered.
        if (CommonUtils.isNull(channelSaleOrgInfoList)) {
            return;
        }
        Set<Long> salerIdSet = channelSaleOrgInfoList.stream().
                map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler")).collect(Collectors.toSet());
        // Info records without a saler give id 0, which is dropped. If nothing is left, no filter
        // is added.
        salerIdSet.remove(0L);
        if (!CommonUtils.isNull(salerIdSet)) {
            F7Utils.addF7Filter(e, new QFilter("id", "in", salerIdSet));
        }
    }

}
