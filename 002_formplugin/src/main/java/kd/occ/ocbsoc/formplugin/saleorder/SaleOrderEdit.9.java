package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.OcocicHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/* 	
 * @Description 销售订单编辑页面
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,CellClickListener, TabSelectListener,ISaleOrderPrivatePlugin {

    private boolean cancelMatchPromotion(String key, Object oldValue, Object newValue, int rowIndex) {
        boolean autoCancel = getBooleanValue("autoedititementry");
        Date promotionUpateTime = getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
        //已执行促销且不是程序自动修改时，需要确认撤销促销
        if (!autoCancel && promotionUpateTime != null) {
            String customValue = null;
            String newCustomValue = null;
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
                case "orderdate":
                    customValue = oldValue != null ? DateUtil.getDateFormat((Date) oldValue, "yyyy-MM-dd HH:mm:ss") : null;
                    newCustomValue = newValue != null ? DateUtil.getDateFormat((Date) newValue, "yyyy-MM-dd HH:mm:ss") : null;
                    isShowConfirm = true;
                    break;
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
                // Key, row index, old and new value are joined with "_" and handed back through
                // the confirm callback as its custom value.
                showCancelmatchPromotionConfirm(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
                // While this flag is true the check above is skipped, so only the first qualifying
                // edit prompts.
                setValue("autoedititementry", true);
            }
        }
        return isShowConfirm;
    }

    private void showCancelmatchPromotionConfirm(String customValue) {
        // The "cancelmatchPromotion" callback id is what the confirm result is matched on.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
    }

    private void matchPromotionTask() {
        //以实时后台任务方式执行促销匹配
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ocbsoc");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("MatchPromotionTaskJob");
        // A fresh id for every dispatch, so repeated runs are separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.occ.ocbsoc.formplugin.saleorder.MatchPromotionTask");
        // The "taskcloseback" key identifies this job's result when the progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    //任务结束后匹配促销
                    if (taskInfo.isTaskEnd()) {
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

    private void invetoryQuery() {
        DynamicObject channelAuthDynObj = getF7Value("supplierid");
        String parentinvtype = channelAuthDynObj.getString("parentinvtype");
        // Inventory type "0" on the supplier forbids showing inventory.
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

    private void createRecEntityNewEntryRow() {
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        if (!CommonUtils.isNull(offsetDynObjColl)) {
            // Existing receipt rows are replaced as a whole; with no offsets the old rows stay.
            this.getModel().deleteEntryData("recentryentity");
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjColl.size());
            int index = 0;
            //批量赋值时不触发值改变事件
            this.triggerChangeEvent = false;
            for (DynamicObject offsetDynObj : offsetDynObjColl) {
                int rowIndex = addRowIndexs[index];
                setValue("receiptoffsetid", offsetDynObj.getLong("id"), rowIndex);
                setValue("accounttypeid", offsetDynObj.getLong("moneyaccountid"), rowIndex);
                index++;
            }
            this.triggerChangeEvent = true;
        }
    }

    private void setUseAmountByRecEntity() {
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        if (!CommonUtils.isNull(recEntryColl)) {
            DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
            for (DynamicObject entryDynObj : itemEntryColl) {
                // seq is 1-based, so seq - 1 is the row index; the receipt recalculation runs once
                // per item row.
                calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq") - 1);
            }
        }
    }

    private void cancelPricediscountByPromotion(DynamicObjectCollection itemcoll) {
        if (CommonUtils.isNull(itemcoll)) {
            return;
        }
        // Setting the flag keeps cancelMatchPromotion from prompting again for these pricediscount
        // edits; it is reset to false afterwards whatever it was before.
        setValue("autoedititementry", true);
        //重新设置折扣额为原始值
        for (DynamicObject itemobj : itemcoll) {
            int rowIndex = itemobj.getInt("seq") - 1;
            setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
        }
        setValue("autoedititementry", false);
    }

    private void copyCombineEntry(DynamicObjectCollection itemcoll, int rowIndex) {
        //检测是否是组合品
        DynamicObject itemObj = getEntryF7Value("itementry", "itemid", rowIndex);
        if (isCombEntry(itemObj)) {
            //新增一条分录以生成组合品id
            DynamicObject popCombineEntry = BusinessDataServiceHelper.newDynamicObject(getModelName()).getDynamicObjectCollection("itementry").addNew();
            // The id is generated up front and written to the combination row so its child rows
            // can point at it through combineparentid.
            long popId = DB.genLongId(((EntryType) popCombineEntry.getDataEntityType()).getAlias());
            //检测下面是否有赠品或者绑定品
            DynamicObject combineEntryRow = (DynamicObject) getModel().getEntryRowEntity("itementry", rowIndex);
            combineEntryRow.set("id", popId);
            int size = itemcoll.size() - rowIndex;
            // Scans every row after rowIndex, e.g. 5 rows with rowIndex 1 gives size 4 and visits
            // rows 2 to 4.
            for (int i = 1; i < size; i++) {
                int nextRowIndex = rowIndex + i;
                DynamicObject nextCombineEntry = getRowInfo("itementry", nextRowIndex);
                if (nextCombineEntry != null) {
                    // The "_id" suffix reads the raw primary key of the reference property.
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
                        return;
                    }
                }
            }
        }
    }

    private void setTaxRateIdEntryF7Select(BeforeF7SelectEvent args){
        //设置税率字段过滤条件
        Object orderbilltime = getValue("orderdate");
        // Tax rates are filtered by order date, so the lookup is cancelled until a date is set.
        if(orderbilltime==null){
            getView().showTipNotification("请先选择订单日期。");
            args.setCancel(true);
            return;
        }
        QFilter f = new QFilter("activedate", "<=", orderbilltime);
        // A rate applies when active on or before the order date and either expiring on or after
        // it or never expiring.
        QFilter fExpdate = new QFilter("expdate", ">=", orderbilltime).or(new QFilter("expdate", "is null", null));
        f = f.and(fExpdate);
        F7Utils.addF7Filter(args, f);

    }

    private void clearPaymentRecEntry(){
        DynamicObjectCollection orderEntryColl = this.getModel().getEntryEntity("itementry");
        // Money accounts of order lines whose line type has offset type "1".
        Set<Long> accountIdSet = orderEntryColl.stream().filter(t->"1".equals(DynamicObjectUtils.getString(t.getDynamicObject("orderlinetypeid"),"offsettype"))).map(t->DynamicObjectUtils.getPkValue(t.getDynamicObject("orderlinetypeid"),"moneyaccountid")).collect(Collectors.toSet());
        DynamicObjectCollection paymentRecColl = this.getModel().getEntryEntity("recentryentity");
        for(DynamicObject pop:paymentRecColl){
            // Clears used amount only on rows with this receipt offset whose account no order line
            // of offset type "1" uses.
            if(DynamicObjectUtils.getPkValue(pop,"receiptoffsetid") == 1026781817216422912L && !accountIdSet.contains(DynamicObjectUtils.getPkValue(pop,"accounttypeid"))){
                setValue("usedamount",null,pop.getInt("seq")-1,false);
            }
        }
        //恢复触发值改变事件
        this.triggerChangeEvent = true;
    }

    private void calculateRecBillAmount(String propertyName,int rowIndex){
        switch (propertyName){
            case "orderlinetypeid":
            case "approveqty":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":
                // A negative row index skips only the row-level steps; break still falls through
                // to the receipt recalculation below, while unlisted properties return without it.
                if(rowIndex<0){
                    break;
                }
                //是否程序自动修改分录
                boolean autoEdit = getBooleanValue("autoedititementry");
                //1、根据订单行分录类型设置是否赠品
                if("orderlinetypeid".equals(propertyName)){
                    // Program-made edits keep the present flag as already set.
                    if(!autoEdit){
                        long orderLineTypeId = DynamicObjectUtils.getPkValue(getF7Value("orderlinetypeid",rowIndex));
                        // The line is a present exactly when its line type is this fixed id.
                        boolean isPresent = 1275450424601722880L == orderLineTypeId;
                        this.setValue("ispresent", isPresent, rowIndex);
                    }

                }
                //2、判断商品是否赠品,赠品不需要计算标准金额
                boolean isPresent = getBooleanValue("ispresent", rowIndex);
                // Presents keep their standard price unchanged; other rows copy the actual tax
                // price.
                if (!isPresent){
                    //设置标准金额
                    setValue("standardprice",getValue("actualtaxprice",rowIndex),rowIndex);
                }
                break;
            case "settlecurrencyid":
            case "settleorgid":
            case "balancechannelid":
            case "salechannelid":
                break;
            default:
                return;
        }

        //获取收款分录
        DynamicObjectCollection orderEntryColl = this.getModel().getEntryEntity("recentryentity");
        //按照是否变更单分情况计算单据金额
        List<DynamicObject> orderEntrylist = new ArrayList<>(orderEntryColl);
        // A change bill is recognized only by its entity name.
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        // && binds tighter than ||, so on a change bill every change-type "A" row is kept, while
        // "B" rows are kept only when their receipt offset type is "2".
        if(isChangeBill){
            //按照变更单的变更类型过滤数据行
            orderEntrylist = orderEntryColl.stream().filter(t->"A".equals(t.getString("recentrychangetype")) || "B".equals(t.getString("recentrychangetype")) && "2".equals(DynamicObjectUtils.getString(t.getDynamicObject("receiptoffsetid"),"type"))).collect(Collectors.toList());
        }
        //明细分录明细
        DynamicObjectCollection ochcpoc_itementryColl = this.getModel().getEntryEntity("itementry");
        //先清空收款分录的金额和提示信息
        for(DynamicObject pop:orderEntrylist){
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
        Map<Long, List<DynamicObject>> pgMap = ochcpoc_itementryColl.stream().filter(t->"1".equals(DynamicObjectUtils.getString(t.getDynamicObject("orderlinetypeid"),"offsettype"))).collect(Collectors.groupingBy(t->DynamicObjectUtils.getPkValue(t.getDynamicObject("orderlinetypeid"),"moneyaccountid")));
        for(Map.Entry<Long,List<DynamicObject>> entry:pgMap.entrySet()){
            long accountId = entry.getKey();
            if(accountId==0){
                continue;
            }
            List<DynamicObject> itEntryList = entry.getValue();
            // Combination items are left out of the sum; an empty list sums to zero.
            BigDecimal sumTaxAmount = itEntryList.stream().filter(t->!isCombEntry(t.getDynamicObject("itemid"))).map(t->t.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            List<DynamicObject> pgEntryColl = orderEntrylist.stream().filter(t->DynamicObjectUtils.getPkValue(t,"accounttypeid") == accountId).collect(Collectors.toList());
            if(!isChangeBill){
                //非变更单时,直接取第一条进行设置，但需判断是否为空
                if(!CommonUtils.isNull(pgEntryColl)){
                    // On a normal bill only the first receipt row for an account gets the amount;
                    // the rest keep the cleared values.
                    DynamicObject pop = pgEntryColl.get(0);
                    int rIndex = pop.getInt("seq")-1;
                    //清空使用金额并填充单据金额
                    setValue("usedamount",null,rIndex);
                    setValue("billamount", sumTaxAmount,rIndex);
                    // During import the billamount change handler is invoked directly with the new
                    // sum.
                    if(isFromImport()){propertyChangedByData(null,"billamount", rIndex, null, sumTaxAmount);}
                }

            } else {
                //按照变更单类型处理情况
                List<DynamicObject> cgPgEntryColl = orderEntryColl.stream().filter(t->"B".equals(t.getString("recentrychangetype")) && DynamicObjectUtils.getPkValue(t,"accounttypeid") == accountId).collect(Collectors.toList());
                // "B" rows are taken from the full receipt collection, not the filtered list.
                setChangeBillRecBillAmount(pgEntryColl,cgPgEntryColl,accountId,sumTaxAmount);
            }


        }
        setRecentryentityEnable(orderEntryColl);

    }

    private void setChangeBillRecBillAmount(List<DynamicObject> pgEntryColl,List<DynamicObject> cgPgEntryColl,long accountId,BigDecimal sumTaxAmount){
        int rIndex = 0;
        //单据金额
        BigDecimal billAmount = BigDecimal.ZERO;
        //付款类型
        long receiptOffsetId = 1026781252864431104L;
        long accountTypeId = accountId;
        if(!CommonUtils.isNull(cgPgEntryColl)){
           DynamicObject pop = cgPgEntryColl.get(0);
           receiptOffsetId = DynamicObjectUtils.getPkValue(pop,"receiptoffsetid");
           accountTypeId = DynamicObjectUtils.getPkValue(pop,"accounttypeid");
           billAmount = cgPgEntryColl.stream().map(t->t.getBigDecimal("billamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        }
        // The change bill's own row carries only the difference from the amounts already on "B"
        // rows, e.g. order tax total 1000 with "B" rows summing 600 gives 400.
        BigDecimal newChangeAmount = sumTaxAmount.subtract(billAmount);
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
            // Available balance is filled in for the new account before its bill amount.
            setAvailableBalance(getF7Value("accounttypeid",rIndex), rIndex);
            setValue("usedamount",null,rIndex);
            setValue("billamount",newChangeAmount,rIndex);
        }
    }


    private void setTipMsgByBillAmount(int rIndex){
        //单据金额
        BigDecimal billAmount = BigDecimalUtil.toBigDecimal(getValue("billamount", rIndex));
        String tipMsg = "";
        // A zero bill amount leaves the row with no tip and no used amount.
        if (billAmount.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        boolean isEnough = getBooleanValue("isenough", rIndex);
        if(isEnough){
            return;
        }
        String accounType = DynamicObjectUtils.getString(getF7Value("accounttypeid",rIndex),"accounttype");
        boolean isPayment = "C".equals(accounType);
        if(isPayment){
            //付款类账户需启用付款返利账户
            boolean enable = RebateServiceHelper.isEnablePaymentRebateAccount(this.getModel().getDataEntity());
            // Payment-type accounts give no tip unless the payment rebate account is enabled.
            if(!enable){
                return;
            }
        }
        //可用余额
        BigDecimal availableBalanceAmount = BigDecimalUtil.toBigDecimal(getValue("availablebalance", rIndex));
        //订单金额充足
        if(availableBalanceAmount.compareTo(billAmount)>=0){
            tipMsg = "余额充足";
            //使用金额;
            setValue("usedamount",billAmount,rIndex);
            //是否充足为是
            setValue("isenough", true,rIndex);
        } else {
            if(isPayment){
                tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元",billAmount.subtract(availableBalanceAmount).setScale(this.getAmtPrecision()));
            }else {
                tipMsg = "订单超额";
            }
            setValue("usedamount",null,rIndex);
            //是否充足为否
            setValue("isenough", false,rIndex);
            setRecentryTipMsgColor(rIndex);
        }
        setValue("tipmsg", tipMsg,rIndex);
    }

    private void setRecentryentityEnable(DynamicObjectCollection entryColl){
        for(DynamicObject entry:entryColl){
            setRecentryentityEnable(entry.getInt("seq")-1);

        }

    }

}
