/*
 * Drives the sales order edit form for the dealer portal, on top of the shared sales order edit
 * plugin. A new bill is filled in one of two ways. It can come from shopping-cart parameters: the
 * supplier is a channel authorization returned by a service, and the lines are cart rows limited
 * to marketable goods, with combination goods expanded into child rows. Otherwise it uses the
 * login user's supply relation and channel. Either way the order channel and a bill type that
 * matches the supply relation are set, and the bill type id is then copied into billtypeid_id.
 * When the user edits the supplier by hand, the edit is reverted and is only applied after a Yes
 * in a confirm box; the shared triggerChangeEvent flag and the page cache carry that state. After
 * a successful save or submit, the cart rows the order came from are deleted.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.model.ShopCar;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit;
import kd.occ.ocdbd.common.util.StringUtil;

/**
 * Extends the shared sales order edit plugin, which supplies setValue, getF7Value,
 * setItemValueByID, orderChannelChanged, saleOrgChanged and the triggerChangeEvent flag used
 * throughout.
 */
public class SaleOrderB2BEdit extends SaleOrderEdit {

    /**
     * Key of the bill type field this form edits; getBillTypeFieldId hands it to the base class,
     * and setOldBillTypePrivate copies its value into billtypeid_id.
     */
    private static final String F_billtypedata = "billtypedata";
    /**
     * Name of the form parameter that ShopCar.newInstance reads, both when the bill is created and
     * again after save or submit to delete cart rows.
     */
    private static final String SHOP_CAR_PARAM = "shopcarparam";

    /**
     * Serves both as the confirm callback id and as the page-cache key for the supplier id that is
     * waiting for confirmation.
     */
    private static final String ChangeSupplier = "changesupplier";

    protected static Log logger = LogFactory.getLog(SaleOrderB2BEdit.class);

    @Override
    public void registerListener(EventObject evt){
    	super.registerListener(evt);
		// Both supplierid and billtypedata need F7 listeners so that beforeF7Select can narrow
		// their pick lists.
		this.addF7Listener(this, "supplierid", F_billtypedata);
    }

    /**
     * Base defaults are set first, then either the cart path or the login path fills the bill, and
     * the fixed values below are written last so neither path overwrites them.
     */
    @Override
    public void afterCreateNewData(EventObject evt){
        super.afterCreateNewData(evt);
        // isFromShopCar decides whether the bill is filled from cart lines or from the login
        // defaults.
        ShopCar shopCar = ShopCar.newInstance(this.getParamValue(SHOP_CAR_PARAM));
        if(shopCar.isFromShopCar()){
            this.initFromShopCar(shopCar);
        }else{
            this.initFromNew();
        }

    	// Sets fixed isvaletorder and sourceapply values and draws a bill number from the
    	// ocbsoc_saleorder code rule, whichever init path ran.
    	getModel().setValue("isvaletorder", "0");
    	getModel().setValue("sourceapply", "2");
        getModel().setValue("billno", CodeRuleUtil.readCodeRule("ocbsoc_saleorder"));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A loaded bill that has an invoice type gets needinvoice ticked.
        this.setIsNeedInvoice();
    }

    /**
     * Passes only orderchannelid changes straight to the base handler, bypassing this class's
     * reqqty and supplierid handling; every other field is ignored.
     */
    public void initPropertyChanged(PropertyChangedArgs args){
        String fieldName = args.getProperty().getName();
        if("orderchannelid".equals(fieldName)) {
            super.propertyChanged(args);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag is false while a supplier confirm is pending or a value is being written by
        // code, and then nothing runs, including the base handler.
        if (!triggerChangeEvent) {
            return;
        }

        String key = e.getProperty().getName();
        int rowIndex = this.getRowIndex(e);
        switch(key) {
            case "reqqty":
                // The requested quantity is mirrored into approved quantity on the same row; for
                // example, typing 5 in reqqty sets approveqty to 5.
                super.setValue("approveqty", e.getChangeSet()[0].getNewValue(), rowIndex);
                break;
            case "supplierid":
                // An imported bill applies the new supplier directly, without a prompt.
                if (isFromImport()) {
                    this.setChangeFieldsBySupplier((DynamicObject) e.getChangeSet()[0].getNewValue());
                }
                else {
                    Object oldObj = e.getChangeSet()[0].getOldValue();
                    Object newObj = e.getChangeSet()[0].getNewValue();
                    // Events are switched off before the old supplier is restored, so the revert
                    // does not re-enter this case; confirmCallBack switches them back on.
                    triggerChangeEvent = false;
                    // The field keeps its old value until the user answers Yes.
                    setValue("supplierid", oldObj);
                    // Clearing the supplier only reverts the field; no prompt is shown.
                    if (newObj != null) {
                        String newSupplierId = ((DynamicObject)newObj).getPkValue().toString();
                        showSupplieridConfirm(newSupplierId);
                    }
                }
                break;
        }

        // The base handler runs for every field after the reqqty and supplierid handling above.
        super.propertyChanged(e);

        switch(key) {
            case "itemid":
                // Once a row has an item, its approved quantity is locked, so it changes only by
                // following reqqty.
                getView().setEnable(false, rowIndex, new String[]{"approveqty"});
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if("supplierid".equals(fieldKey)) {
            // Supplier choices are limited to enabled channel authorizations for the bill's
            // current order channel.
            F7Utils.addF7Filter(evt, this.getQuerySupplierFilter());
        }else if (F_billtypedata.equals(fieldKey)) {
        	// Bill types are limited to those whose customerowner parameter equals the bill's
        	// supply relation.
        	F7Utils.addF7Filter(evt, this.getBillTypeFilter());
        } else{
            super.beforeF7Select(evt);
        }

    }

    @Override
    protected boolean getIsVerifyItemStatus() {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
	    return itemStatusControl.contains("0");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Cart rows are removed only after a successful save or submit, and before the base
        // handling runs.
        if (("save".equalsIgnoreCase(key) || "submit".equalsIgnoreCase(key)) && args.getOperationResult().isSuccess()) {
            this.deleteShopCarData();
        }
        super.afterDoOperation(args);
    }

    /**
     * Fills a new bill from the login. The supplier comes from the user's supply relation or,
     * failing that, from an enabled authorization for the login channel; then come the order
     * channel, the bill type and the bill type id copy. The order matters, because setBillType
     * reads the supply relation and order channel that are set before it.
     */
    private void initFromNew(){
        long currentChannelId = B2BUserHelper.getLoginChannelId();
        logger.info("经销商门户获取当前登录渠道为1:" + currentChannelId);
        DynamicObject supplier = this.queryDefaultSupplier(currentChannelId);
        if (supplier != null) {
            this.setValueByItemId("supplierid", supplier);
            // Copies the authorization's supplyrelation to the bill; setRelationFieldsBySupply
            // then fills the sale org and sale channel from the supplier just set.
            setValue("supplyrelation", supplier.getString("supplyrelation"));
            this.setRelationFieldsBySupply();
        }
        
        logger.info("经销商门户获取当前登录渠道为2:" + getModel().getValue("orderchannelid_id"));
        this.setOrderChannel(currentChannelId);
        logger.info("经销商门户获取当前登录渠道为3:" + getModel().getValue("orderchannelid_id"));
        this.setBillType();
        setOldBillTypePrivate();
    }

    /**
     * Locks the supplier field and gets the authorization for the cart's order channel, sale
     * channel and sale org from the ocbmall ChannelAuthService. Supplier-derived fields and the
     * order channel are set before the cart lines load, so the lines see them.
     */
    private void initFromShopCar(ShopCar shopCar){
        getView().setEnable(false, "supplierid");

        long orderChannelId = shopCar.getOrderChannelId();
        long saleOrgId = shopCar.getSaleOrgId();
        long saleChannelId = shopCar.getSaleChannelId();

        DynamicObject channelAuth = (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "ChannelAuthService", "getChannelAuth", new Object[]{orderChannelId, saleChannelId, saleOrgId});
        this.setSupplierPrivate(channelAuth);
        this.setChangeFieldsBySupplier(channelAuth);
        this.setOrderChannel(orderChannelId);
        this.loadItemInfo(shopCar);

        //触发计算
        SaleOrderBusinessHelper.autoLoadSaleOrderData(getModel().getDataEntity(), Boolean.TRUE, Boolean.TRUE);
        setOldBillTypePrivate();
        
    }

    /**
     * Applies a supplier's consequences in order: supply relation, then sale org and sale channel,
     * then salesman and department from the first channel sale-org record for the current order
     * channel and sale org, and finally the bill type, which depends on the new supply relation.
     * The argument must not be null.
     */
    private void setChangeFieldsBySupplier(DynamicObject channelAuth) {
        setSupplyRelation(channelAuth.getString("supplyrelation"));
        this.setRelationFieldsBySupply();
        // 填充销售员、部门
        List<DynamicObject> channelSaleOrgInfos = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(this.getF7Value("orderchannelid"), DynamicObjectUtils.getPkValue(getF7Value("saleorgid")));
        // Without such a record, salerid and departmentid keep their previous values.
        if (!CommonUtils.isNull(channelSaleOrgInfos)) {
            DynamicObject dynObj = channelSaleOrgInfos.get(0);
            setValue("salerid", DynamicObjectUtils.getPkValue(dynObj, "saler"));
            setValue("departmentid", DynamicObjectUtils.getPkValue(dynObj, "department"));
        }
        this.setBillType();
    }

    /**
     * Writes the order channel through the model and runs the base orderChannelChanged. It then
     * derives the delivery way and the address of the first line.
     */
    private void setOrderChannel(long orderChannelid) {
        logger.info("经销商门户获取当前登录渠道为4:" + getModel().getValue("orderchannelid_id"));
        getModel().setValue("orderchannelid", orderChannelid);
        logger.info("经销商门户获取当前登录渠道为5:" + getModel().getValue("orderchannelid_id"));
        super.orderChannelChanged();
        logger.info("经销商门户获取当前登录渠道为6:" + getModel().getValue("orderchannelid_id"));

        long vehicleId = DynamicObjectUtils.getPkValue(getF7Value("vehicleid"));
        // Delivery way is B when the channel has left a vehicle set (pk above 0) and A otherwise;
        // for example, vehicle id 0 gives A.
        this.setValue("deliveryway", vehicleId > 0 ? "B" : "A");

        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        if(itemEntry != null && !itemEntry.isEmpty()) {
            // Only the first line's receive channel is read, and only row 0 gets a default
            // address.
            long receiveChannelId = itemEntry.get(0).getLong("entryreceivechannelid_id");
            super.setDefaultChannelAddress(receiveChannelId, 0);
        }
    }

    private void setIsNeedInvoice(){
        // needinvoice is only ever set to true here, never cleared.
        if(StringUtil.isNotNull(getModel().getValue("invoicetype"))){
            this.setValue("needinvoice", true);
        }
    }

    /**
     * Uses the order channel's default order bill type when that type's customerowner parameter
     * equals the bill's supply relation. Otherwise it falls back to a fixed id chosen by supply
     * relation A or B and looks that id up among all ocbsoc_saleorder bill types.
     */
    private void setBillType() {
        // 设置单据类型时，先判断订货渠道默认单据类型所对应的供销关系是否一致
        String supplyRelation = this.getSupplyRelation();
        
        DynamicObject currentOrderChannel = getF7Value("orderchannelid");
        DynamicObject defaultBillType = null;
        if (currentOrderChannel != null) {
        	defaultBillType = currentOrderChannel.getDynamicObject("orderbilltype");
        }
        if (defaultBillType != null) {
        	String defaultBillTypeSupplyRelation = this.querySupplyRelationByBillType((Long)defaultBillType.getPkValue());
            if (defaultBillTypeSupplyRelation.equals(supplyRelation)) {
            	setBillTypePrivate(defaultBillType);
            	return;
            }
        }

        // Relation A selects id 100000 and B selects 100004; any other relation leaves the id
        // null.
        Long defaultBillTypeId = null;
        if("A".equals(supplyRelation)){
        	defaultBillTypeId = 100000L;
        }else if("B".equals(supplyRelation)){
        	defaultBillTypeId = 100004L;
        }
        
        Map<Object, DynamicObject> billTypes = this.getAllBillTypes();
    	defaultBillType = billTypes.get(defaultBillTypeId);
    	setBillTypePrivate(defaultBillType);
    }
    
    /**
     * A null bill type is ignored, so the earlier value is kept.
     */
    private void setBillTypePrivate (DynamicObject billType) {
    	if (billType != null) {
    		setValue(F_billtypedata, billType);
    	}
    }
    
    /**
     * Writes the chosen bill type's id directly onto the data entity's billtypeid_id rather than
     * through setValue, so the base bill type field matches billtypedata.
     */
    private void setOldBillTypePrivate () {
		DynamicObject billType = (DynamicObject)getValue(F_billtypedata);
		if (billType != null) {
			getModel().getDataEntity(true).set("billtypeid_id", billType.getPkValue());
		}
    }
    
    /**
     * Returns the customerowner of the bill type's parameter, or an empty string when the bill
     * type has no parameter.
     */
    private String querySupplyRelationByBillType(long billTypeId) {
    	DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
        if (billTypeParam != null) {
            return billTypeParam.getString("customerowner");
        }
        return "";
    }

    private void setSupplyRelation(String supplyRelation) {
        this.setValue("supplyrelation", supplyRelation);
    }
    
    private String getSupplyRelation() {
    	return this.getStringValue("supplyrelation");
    }

    private void setSupplierPrivate(DynamicObject  supplyRelationDataObject) {
        if (supplyRelationDataObject == null) {
            return;
        }
        this.setValueByItemId("supplierid", supplyRelationDataObject);
    }

    /**
     * Tries the login user's supply relation id first, and only if it is enabled. If that finds
     * nothing, it takes an enabled authorization whose order channel is the given channel.
     */
    private DynamicObject queryDefaultSupplier(long orderChannelId){
        long supplyRelationId = B2BUserHelper.getLoginSupplyRelationId();
        QFilter filter = new QFilter("id", "=", supplyRelationId);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject defaultSupplyRelation = this.loadSupplier(filter);
        if(defaultSupplyRelation != null){
            return defaultSupplyRelation;
        }else{
            filter = new QFilter("orderchannel", "=", orderChannelId);
            filter.and(new QFilter("enable", "=", "1"));
            return this.loadSupplier(filter);
        }
    }

    private DynamicObject loadSupplier(QFilter filter){
        // Loads only the fields read later: id, supplyrelation, saleorg, salechannel and
        // orderchannel.
        return BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize", String.join(",", "id", "supplyrelation", "saleorg", "salechannel",  "orderchannel"), filter.toArray());
    }

    private QFilter getQuerySupplierFilter(){
        QFilter filter = new QFilter("orderchannel", "=", getF7PKValue("orderchannelid"));
        filter.and(new QFilter("enable", "=", "1"));
        return filter;
    }

    /**
     * Does nothing when no supplier is set. Otherwise the sale org is written from the supplier,
     * the base saleOrgChanged is called explicitly, and then the sale channel is taken from the
     * supplier.
     */
    private void setRelationFieldsBySupply(){
        DynamicObject supplier = this.getF7Value("supplierid");
        if (supplier != null) {
            setValue("saleorgid", supplier.getLong("saleorg.id"), false);
            super.saleOrgChanged();
            this.setValueByItemId("salechannelid", supplier.getDynamicObject("salechannel"));
        }
    }

    /**
     * A null object still makes the call, with id 0.
     */
    private void setValueByItemId(String key, DynamicObject dataObject){
        Long pkValue = 0L;
        if (dataObject != null) {
            pkValue = dataObject.getLong("id");
        }
        this.setItemValueByID(key, pkValue);
    }
    
    @Override
    public String getBillTypeFieldId () {
    	return F_billtypedata;
    }
    
    /**
     * Runs one parameter query per ocbsoc_saleorder bill type; when none matches, the filter holds
     * an empty in list.
     */
    private QFilter getBillTypeFilter () {
    	Map<Object, DynamicObject> allBillTypes = this.getAllBillTypes();
    	String supplyRelation = getSupplyRelation();
    	List<Object> billTypeIds = new ArrayList<>();
    	for (Map.Entry<Object, DynamicObject> entry : allBillTypes.entrySet()) {
    		if (supplyRelation.equals(this.querySupplyRelationByBillType((Long)entry.getValue().getPkValue()))) {
    			billTypeIds.add(entry.getValue().getPkValue());
    		}
    	}
        return new QFilter("id", "in", billTypeIds);
    }

    /**
     * Reads the cart rows for the cart ids through the ocbmall OrderService and keeps items the
     * service reports as marketable for the cart's sale org, sale channel and order channel. It
     * then rebuilds itementry: each kept cart line gives one row, and a combination item gives a
     * parent row followed by one child row per component.
     */
    private void loadItemInfo(ShopCar shopCar) {
        QFilter filter = new QFilter("id", "in", shopCar.getCardList());
        DynamicObjectCollection cartInfos = (DynamicObjectCollection)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getCartData", new Object[]{filter});
        List<Long> itemIds = cartInfos.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
        filter = new QFilter("id", "in", itemIds);
        DynamicObjectCollection marketItems = (DynamicObjectCollection)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods", new Object[]{shopCar.getSaleOrgId(), shopCar.getSaleChannelId(), shopCar.getOrderChannelId(), filter});
        // When item ids repeat, the first marketable record is kept.
        Map<Long, DynamicObject> marketItemMap = marketItems.stream().collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, Function.identity(), (m1, m2) -> {
            return m1;
        }));
        if (marketItemMap != null && !marketItemMap.isEmpty()) {
            DynamicObjectCollection itemList = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            // Existing lines are cleared so the order holds only cart lines.
            itemList.clear();
            // 组合商品处理
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
            int size = combineItemDynColl.size();
            // 组合商品字典，用于快速获取组合商品的组合关系
            Map<Long,List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
            // 总商品基础信息字典，用于快速获取计量单位及基本信息
            Map<Long,DynamicObject> combineItemInfoMap = new HashMap<>(size);
            // 如果组合商品集合不为空，则装载组合信息
            if(!CommonUtils.isNull(combineItemDynColl)){
                // 装载组合商品集合
                combineItemDynMap = combineItemDynColl.stream().collect(
                        Collectors.groupingBy(obj->obj.getLong("combitemid"))
                );
                // 装载商品信息集合
                List<Long> combineItemIds = combineItemDynColl.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
                QFilter combineFilter = new QFilter("id", "in", combineItemIds);
                String selectFields = String.join(",", "id","orderunit", "baseunit", "assistunit", "material");
                // 查询出所有商品的基础信息
                DynamicObjectCollection combineItemInfoList = QueryServiceHelper.query("ocdbd_iteminfo", selectFields, combineFilter.toArray());
                // 装入字典
                combineItemInfoMap = combineItemInfoList.stream().collect(
                        Collectors.toMap(k -> k.getLong("id"),
                                v -> v,(r1,r2)->r1)
                );
            }
            for (DynamicObject cartInfo : cartInfos) {
                long itemId = cartInfo.getLong("item");
                // Cart lines whose item is not marketable are skipped silently.
                if (marketItemMap.containsKey(itemId)) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    BigDecimal alterQty = cartInfo.getBigDecimal("qty");
                    BigDecimal qty = cartInfo.getBigDecimal("qty");
                    long unitId = marketItemMap.get(itemId).getLong("orderunit.id");
                    long baseUnitId = marketItemMap.get(itemId).getLong("baseunit.id");
                    long assistunitId = marketItemMap.get(itemId).getLong("assistunit.id");
                    long materialId = marketItemMap.get(itemId).getLong("material");
                    long auxptyId = cartInfo.getLong("auxpty");
                    this.setValue("itemid_id", itemId, rowIndex);
                    this.setValue("materialid_id", materialId, rowIndex);
                    this.setValue("auxptyid_id", auxptyId, rowIndex);
                    this.setValue("unit_id", unitId, rowIndex);
                    this.setValue("baseunit_id", baseUnitId, rowIndex);
                    this.setValue("assistunitid_id", assistunitId, rowIndex);
                    this.setValue("approveqty", alterQty, rowIndex);
                    this.setValue("reqqty", qty, rowIndex);
                    if(combineItemDynMap.containsKey(itemId)){
                        // 若商品为组合商品，先行分配组合父ID，且按照组合子商品条数生成组合商品
                        long parentEntryId = DB.genLongId(((EntryType) getModel().getEntryRowEntity("itementry", rowIndex).getDataEntityType()).getAlias());
                        getModel().getEntryRowEntity("itementry", rowIndex).set("id", parentEntryId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if(combineItemDynList == null){
                            continue;
                        }
                        // 将组合父节点的组合标识赋值
                        this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            int combineIndex = this.getModel().createNewEntryRow("itementry");
                            // 装载组合标识
                            this.setValue("combinationid",combineItem.getLong("id"),combineIndex);
                            long combineItemId = combineItem.getLong("item");
                            this.setValue("itemid", combineItemId, combineIndex);
                            // 组合子商品物料id
                            this.setValue("materialid_id",
                                    combineItemInfoMap.get(combineItemId).getLong("material"), combineIndex);
                            // 装载单位相关
                            this.setValue("unit_id",
                                    combineItemInfoMap.get(combineItemId).getLong("orderunit"), combineIndex);
                            this.setValue("baseunit_id",
                                    combineItemInfoMap.get(combineItemId).getLong("baseunit"), combineIndex);
                            this.setValue("assistunitid_id",
                                    combineItemInfoMap.get(combineItemId).getLong("assistunit"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                            // 数量为商品数量乘以组合配比数量
                            this.setValue("approveqty", qty.multiply(combineItem.getBigDecimal("qty")), combineIndex);
                            // 赋值组合父ID
                            this.setValue("combineparentid",parentEntryId, combineIndex);
                            // 赋值组合子数量，计算组合父数量时会用到
                            this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
                            // 赋值子商品价格比例
                            this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
                            // 赋值子商品辅助属性
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                        }
                    }
                }
            }
            // 查询商品基础信息
            BusinessDataServiceHelper.loadRefence(
                    new DynamicObject[]{getModel().getDataEntity()},
                    getModel().getDataEntity().getDataEntityType()
            );
        } else {
            // When no item is marketable, itementry is left untouched and only an error is logged.
            logger.error(" 商品不是可销商品:" + itemIds + ",订货渠道：" + shopCar.getOrderChannelId() + ",销售组织:" + shopCar.getSaleOrgId());
        }
    }
    
    private Map<Object, DynamicObject> getAllBillTypes () {
    	return BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
    }

    /**
     * The pending supplier id goes into the page cache and also serves as the confirm box's custom
     * value; confirmCallBack reads it from the cache.
     */
    private void showSupplieridConfirm(String customValue) {
        this.getPageCache().put(ChangeSupplier, customValue);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ChangeSupplier, this);
        this.getView().showConfirm("供货方切换，将清除单据信息，是否确认切换？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a confirmed supplier change is applied. The value is written with events off so
        // propertyChanged does not ask again; supplierChanged then does the follow-up work. A
        // refused change turns the events back on.
        if (ChangeSupplier.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            this.triggerChangeEvent = false;

            String newSupplierId = this.getPageCache().get(ChangeSupplier);
            this.setValue("supplierid", Long.valueOf(newSupplierId));
            this.triggerChangeEvent = true;
            this.supplierChanged();
        } else if (ChangeSupplier.equals(event.getCallBackId())) {
            this.triggerChangeEvent = true;
        }
        super.confirmCallBack(event);
    }

    /**
     * Applies the new supplier's fields, then clears the item, plan and promotion entries and the
     * promotion update time. It adds one blank item row with a default address from that row's
     * receive channel, then recalculates the totals.
     */
    private void supplierChanged() {
        DynamicObject supplierObject = (DynamicObject)this.getValue("supplierid");
        this.setChangeFieldsBySupplier(supplierObject);
        this.getModel().deleteEntryData("itementry");
        this.getModel().deleteEntryData("plane_entry");
        this.getModel().deleteEntryData("promotion_entry");
        this.getModel().setValue("promotionupatetime", null);
        int i = this.getModel().createNewEntryRow("itementry");
        long receiveChannelId = (Long)this.getModel().getValue("entryreceivechannelid_id", i);
        super.setDefaultChannelAddress(receiveChannelId, i);

        new SaleOrderAlgorithmForForm(this.getView()).calTotalFields();

    }
    
    /**
     * Parses the cart parameter again and deletes those cart ids for the current user through
     * OrderService; a form not opened from a cart deletes nothing.
     */
    private void deleteShopCarData() {
        ShopCar shopCar = ShopCar.newInstance(this.getParamValue(SHOP_CAR_PARAM));
        if (shopCar != null && shopCar.isFromShopCar()) {
            DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "deleteCart", new Object[]{UserUtil.getCurrUserId(), shopCar.getCardList()});
        }

    }
}
