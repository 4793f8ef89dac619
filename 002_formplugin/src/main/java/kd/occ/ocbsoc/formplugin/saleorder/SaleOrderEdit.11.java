package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 订货商城、订货台、代客下单 订单的功能插件
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, // f7选择事件
    RowClickEventListener, // 表格点击事件
    CellClickListener, // 单元格点击事件
    TabSelectListener,ISaleOrderPrivatePlugin {

    private static final String[] fieldStrs =
            {"promotiondiscount", "recdiscount", "discountamount", "taxamount", "tax", "amount",
                "amount", "standardamount", "beforetaxamount", "localtaxamount", "localtax",
                "localamount", "reqqty", "approveqty", "reqbaseqty", "approvebaseqty",
                "assistreqqty", "approveassistqty"};

    /**
     * 部门过滤：限定为业务员所属的行政组织
     */
    private void setDepartmentIdF7Select(BeforeF7SelectEvent e) {
        // The department list depends on the salesperson, so the F7 is cancelled until one is
        // chosen.
        DynamicObject saler = (DynamicObject) this.getF7Value("salerid");
        if (saler == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务员。", "SaleOrderEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // The allowed ids are the administrative organizations of the chosen salesperson.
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
        DynamicObject departmentDynObj = (DynamicObject) this.getF7Value("departmentid");
        if (departmentDynObj == null) {
            this.getView().showTipNotification("请先选择销售部门。");
            e.setCancel(true);
            return;
        }
        // Lets the F7 list include subordinate organizations.
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        long departmentId = DynamicObjectUtils.getPkValue(departmentDynObj);
        // Candidates are the department's superior organizations, further limited to the
        // configured org pattern.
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
        Set<Object> billTypeIdSet = new HashSet<>(10);

        Map<Object, DynamicObject> billTypeMap =
                BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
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

        // When no bill type matches, for example when the order is not a valet order, no filter is
        // added and the list is not narrowed.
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
        DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
        // Item filters depend on the order channel, so the F7 is cancelled until one is set.
        if (orderChannelDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification("请先选择订货渠道。");
            return;
        }
        long saleOrgId = DynamicObjectUtils.getPkValue((DynamicObject) this.getF7Value("saleorgid"));
        long saleChannelId =
                DynamicObjectUtils.getPkValue((DynamicObject) this.getF7Value("salechannelid"));
        long channelId =
                DynamicObjectUtils.getPkValue((DynamicObject) this.getF7Value("orderchannelid"));

        boolean isVerifyItemStatus = getIsVerifyItemStatus();
        // With item status checking on, the filter also takes item status into account.
        List<QFilter> allQFilterList = isVerifyItemStatus ? SaleOrderUtil.getItemStatusFilter(saleOrgId, saleChannelId, channelId)
                : SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, channelId);
        F7Utils.addF7Filter(e, allQFilterList);
        
        FormShowParameter parameter = e.getFormShowParameter();
        // The "item_select" callback key lets the close handler know the items came from this F7.
        parameter.setCloseCallBack(new CloseCallBack(this, "item_select"));
        
        e.setFormShowParameter(parameter);
    }

    /**
     * 是否校验商品状态
     */
    protected boolean getIsVerifyItemStatus() {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();

        // Substring test, so any parameter text containing "2" turns on item status checking.
        return itemStatusControl.contains("2");
    }

    /**
     * 销售单位过滤
     * 
     * @param e
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {

        // A unit can only be chosen after the row's item passes verifyItem.
        if (!verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }

        Object materialId = getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = getEntryF7PKValue("itementry", "baseunit", rowIndex);

        // Same query as setAssistUnitIdEntryF7Select except the last argument. A missing material
        // or base unit is sent as 0.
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
        // The key decides which entry the stock organization comes from: "sub_warehouseid" reads
        // subentryentity, anything else reads plane_entry.
        DynamicObject stockOrgDynObj = "sub_warehouseid".equals(key)
                ? (DynamicObject) this.getEntryF7Value("subentryentity", "sub_stockorgid", rowIndex)
                : (DynamicObject) this.getEntryF7Value("plane_entry", "sub_stockorgid1", rowIndex);
        if (stockOrgDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发货库存组织。", "SaleOrderEdit_3", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }

        // Only warehouses of the chosen stock organization can be picked.
        Set<Long> stockIds = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgDynObj.getLong("id"));
        F7Utils.addF7Filter(e, new QFilter("id", "in", stockIds));


    }

    /**
     * 核销账户信息过滤
     * 
     * @param e
     */
    private void setReceiptOffsetIdEntryF7Select(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("type", "in", new String[] {"1", "3", "4"});
        F7Utils.addF7Filter(e, qFilter);
        // Ids already chosen on recentryentity rows are excluded, so one offset account is picked
        // at most once. On an empty entry only the type filter applies.
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        Set<Long> idSet = recEntityColl.stream().map(
                dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffsetid")).collect(Collectors.toSet());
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
    private void setOrderLinetTpeIdEntryF7Select(BeforeF7SelectEvent e) {
        QFilter filter = QFilter.join("moneyaccountid",
            String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(
                String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
        // Collects the money accounts of order line types whose incentive account has
        // issupportitem "0". Those are allowed in addition to offset types "2" and "0". With none
        // found, only the offset type filter is used.
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype",
            "moneyaccountid", filter.toArray());
        QFilter qfilter = new QFilter("offsettype", "in", new String[] {"2", "0"});
        if (!CommonUtils.isNull(dynColl)) {
            Set<Long> accountIdSet =
                    dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid"))
                            .collect(Collectors.toSet());
            qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
        }
        F7Utils.addF7Filter(e, qfilter);
    }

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
        Map<Object, DynamicObject> billTypeMap =
                BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        Object supplyRelation = getValue("supplyrelation");
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            long billTypeId = (Long)entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper
                    .getBillTypeParameter("ocbsoc_saleorder", billTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                billTypeIdSet.add(billTypeId);
            }
        }

        // Only supply relations "A" and "B" can match. Any other value leaves the set empty, so no
        // filter is added. The owner compare ignores case but the supply relation compare does
        // not.
        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", billTypeIdSet);
            F7Utils.addF7Filter(e, filter);
        }
    }

    private void setDefaultValueByBillTypeData() {
        // Business type is reset to null when no bill type is chosen, the bill type has no
        // parameter, or the parameter has no business type.
        Object businessTypeId = null;
        long billTypeId = DynamicObjectUtils.getPkValue((DynamicObject) this.getF7Value("billtypedata"));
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

    private void verifySaleControlItemId() {
        Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper
                .verifySaleControlItemIdBySaleOrder(this.getModel().getDataEntity(true));

        StringBuilder contentSb = new StringBuilder();
        for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
            contentSb.append(entryMap.getValue()).append("\n");
        }

        // Row indexes are all gathered before anything is deleted, then removed in one call so
        // earlier deletions cannot shift later indexes. With rows 0 to 3 and items at rows 1 and 3
        // rejected, rows [1, 3] go together. Every row of a rejected item goes, not just the
        // first.
        if (contentSb.length() > 0) {
            //删除整行
            DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
            int size = itemEntryColl.size();
            Set<Integer> deleteIndexSet = new HashSet<>(size);
            for (int i = 0; i < size; i++) {
                DynamicObject entryDynObj = itemEntryColl.get(i);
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
        return !CommonUtils.isNull(getManuleSelectPresentDynObjList());
    }

    /**
     * 获取手动选择赠品的信息
     */
    private List<DynamicObject> getManuleSelectPresentDynObjList() {
        DynamicObjectCollection promotionEntryColl =
                this.getModel().getEntryEntity("promotion_entry");
        // A row counts only if it is a present, was selected manually and has processstatus "0".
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
        // Runs only for a field listed in fieldStrs and only when at least one combination row
        // exists. Otherwise the footer is left unchanged.
        List<String> fieldList = Arrays.asList(fieldStrs);
        if (!fieldList.contains(fieldKey)) {
            return;
        }
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        List<DynamicObject> combEntryList = itemEntryColl.stream()
                .filter(obj -> isCombEntry(obj.getDynamicObject("itemid")))
                .collect(Collectors.toList());
        if (CommonUtils.isNull(combEntryList)) {
            return;
        }
        List<DynamicObject> entryList = itemEntryColl.stream()
                .filter(obj -> !isCombEntry(obj.getDynamicObject("itemid")))
                .collect(Collectors.toList());

        EntryGrid grid = this.getView().getControl("itementry");
        // Sums only the non-combination rows, so the footer shows their totals and leaves out
        // every row whose item isCombEntry accepts. Each call writes one field into the footer.
        // stripTrailingZeros with toPlainString turns 12.500 into "12.5" and 100.00 into "100",
        // not "1E+2".
        for (String fieldStr : fieldStrs) {
            Map<String, String> map = new HashMap<>();
            BigDecimal value = entryList.stream().map(obj -> obj.getBigDecimal(fieldStr))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            map.put(fieldStr, value.stripTrailingZeros().toPlainString());
            grid.setFloatButtomData(map);
        }
    }

    private OperationResult autoSave(boolean isAutoPromotion) {
        // The "hasRight" page-cache flag exists only while this save call runs and is removed
        // right after it.
        this.getView().getPageCache().put("hasRight", "true");
        OperateOption paramOperateOption = OperateOption.create();
        paramOperateOption.setVariableValue("notShowSaveMessage", "true");
        paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
        // Automatic promotion is skipped only when the caller passes false; otherwise the option
        // is not set at all.
        if (!isAutoPromotion) {
            paramOperateOption.setVariableValue("ignoreautopromotion", String.valueOf(true));
        }
        OperationResult operationResult =
                this.getView().invokeOperation("save", paramOperateOption);
        this.getView().getPageCache().remove("hasRight");

        return operationResult;
    }

}
