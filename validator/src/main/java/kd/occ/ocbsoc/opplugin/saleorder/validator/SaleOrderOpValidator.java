/*
 * Validates sales orders on save, submit and audit by attaching error, fatal-error or warning
 * messages to each bill instead of throwing. Save and submit first run billCommonCheck on every
 * bill, using a money-use rule map fetched once per batch by settlement organization and channel.
 * Each operation then keeps only the bills that pass the per-organization order time windows in
 * verifyOperateByParamTimeEntity. The remaining bills go to verifySaleOrderRebateAccountAmount,
 * which gets balance results from the rebate service and writes pay status back onto the bills;
 * submit checks sellable and on-hand inventory before that. Audit instead picks bills by the
 * money-use setting of their bill type.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.service.KDDateUtils;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderReceStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * Each of save, audit and submit receives the whole batch of bills at once, so the service lookups
 * are made once per batch and then read per bill.
 */
public class SaleOrderOpValidator extends BatchFastValidator {
    public void save(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        List<ExtendedDataEntity> saveList = new ArrayList<>(datas.length);
        //获取资金使用规则的使用方式和可用金额系数
        Map<String, OcdbdMoneyRuleResult> resultMap = getOcdbdMoneyRuleResultMap(datas);
        for (ExtendedDataEntity data : datas) {
            // The common check is skipped only when the options carry both notShowSaveMessage and
            // ignoreautopromotion; if either is absent the bill is checked. A bill that is not
            // checked never enters saveList, so it gets no balance check either.
            if (!getOption().containsVariable("notShowSaveMessage") || !getOption().containsVariable("ignoreautopromotion")) {
                result = this.billCommonCheck(data.getDataEntity(), resultMap);
                if (!result.isSuccess()) {
                    addErrorMessage(data, result.getMsg());
                } else {
                    saveList.add(data);
                }
            }
            // Runs for every bill whether or not the common check ran; it does nothing unless the
            // importtype option is set.
            this.verifySaleControlItemIdByImport(data);
        }
        // Any error already recorded in the validation context stops save before the time-window
        // and balance checks, so one failing bill also blocks the balance check of all the others.
        ValidateResultCollection vColl = this.getValidateContext().getValidateResults();
        if (vColl != null && vColl.errorSize() > 0) {
            return;
        }
        //校验参数中的下单时间范围是否限制了操作
        List<ExtendedDataEntity> billList = this.verifyOperateByParamTimeEntity(datas, "save");
        // retainAll keeps only bills that passed both the common check and the time window; bills
        // rejected by the window already received their error inside
        // verifyOperateByParamTimeEntity.
        saveList.retainAll(billList);
        if (!CommonUtils.isNull(saveList)) {
            //校验额度使用，不能超过可用金额
            boolean isForceUuid = getOption().containsVariable("forceuuid");
            // Only the first item entry of the first remaining bill decides isCheck, and the
            // result applies to the whole list; a bill with no item entries cannot reach this
            // point because billCommonCheck rejects it.
            DynamicObject entryDynObj = saveList.get(0).getDataEntity().getDynamicObjectCollection("itementry").get(0);
            // isCheck is true for entries with srcbillid 0 or for entries pushed from an advance
            // order; entries from any other source bill skip the balance check.
            boolean isCheck = entryDynObj.getLong("srcbillid") == 0L || "ocbsoc_advanceorder".equals((DynamicObjectUtils.getStrPkValue(entryDynObj,
                    "srcbillentity")));
            boolean ignoreRecCheck = this.getOption().containsVariable("ignorereccheck");
            // The forceuuid and ignorereccheck options each turn the balance check off. The call
            // passes false for both the submit and audit flags, so it only refreshes the pay
            // status of drafts and never adds a balance message.
            if (!isForceUuid && isCheck && !ignoreRecCheck) {
                this.verifySaleOrderRebateAccountAmount(saveList.toArray(new ExtendedDataEntity[0]), false, false);
            }
        }
    }

    /**
     * Audit recomputes the balance only for submitted bills whose bill type has a money-use
     * setting with a suitable control time, after the time window has also been checked.
     */
    @Override
    public void audit(ExtendedDataEntity[] datas) {
        List<ExtendedDataEntity> auditList = new ArrayList<>(datas.length);
        // 取资金使用设置
        Map<Long, String> moneyUseSetDataMap = RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder");
        for (ExtendedDataEntity data : datas) {
            DynamicObject orderDynObj = data.getDataEntity();
            long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
            String valueStr = moneyUseSetDataMap.get(billTypeId);
            if (StringUtils.isNotEmpty(valueStr)) {
                String value = valueStr.split("_")[2];
                // A submitted bill qualifies when the control time is audit, or when the control
                // time is submit and the bill is still unreceived; for example, a submitted bill
                // with control time submit that is no longer unreceived is skipped.
                if (StatusEnum.SUBMIT.getValue().equals(DynamicObjectUtils.getString(orderDynObj, "billstatus"))
                        && ((SaleOrderReceStatus.NO_RECE.getFlagStr().equals(DynamicObjectUtils.getString(orderDynObj, "paystatus"))
                        && ControlTimeEnum.SUBMIT.getValue().equals(value)) || ControlTimeEnum.AUDIT.getValue().equals(value))) {
                    auditList.add(data);
                }
            }
        }
        // Time windows are checked on the whole batch, so every bill outside its window gets an
        // error, including bills that were not picked for the balance check.
        List<ExtendedDataEntity> billList = this.verifyOperateByParamTimeEntity(datas, "audit");
        // With the audit flag true, verifySaleOrderRebateAccountAmount reports shortages only for
        // results whose control time is audit.
        auditList.retainAll(billList);
        // 校验资金余额是否足够
        this.verifySaleOrderRebateAccountAmount(auditList.toArray(new ExtendedDataEntity[0]), false, true);
    }

    /**
     * Submit runs the common check and the delivery-plan quantity check per bill and rejects batch
     * or list submission of bills with unhandled promotion gifts. It then sends error-free draft
     * bills through the time window, inventory and balance checks, in that order.
     */
    @Override
    public void submit(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        List<ExtendedDataEntity> submitList = new ArrayList<>(datas.length);
        //获取资金使用规则的使用方式和可用金额系数
        Map<String, OcdbdMoneyRuleResult> resultMap = getOcdbdMoneyRuleResultMap(datas);
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            result = this.billCommonCheck(billDynObj, resultMap);
            // Stays false when the common check fails, so the advance-order rule below then
            // depends only on batch size and whether the call came from a list page.
            boolean isFromAdvanceOrder = false;
            if (!result.isSuccess()) {
                this.addErrorMessage(data, result.getMsg());
            } else {
                DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
                StringBuilder msgStrBuff = new StringBuilder();
                for (DynamicObject entryDynObj : entryColl) {
                    int seq = entryDynObj.getInt("seq");
                    DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                    long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
                    // Only real, non-combined items on an order whose supplyrelation is A must
                    // have their approved quantity spread exactly over the delivery plan rows; for
                    // example, approveqty 10 with plan rows of 4 and 5 sums to 9 and is reported.
                    if (itemId > 0L
                            && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))
                            && "A".equals(billDynObj.getString("supplyrelation"))) {
                        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                        BigDecimal sumPlanQty = subPlanEntryColl.stream().map(obj -> obj.getBigDecimal("sub_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (entryDynObj.getBigDecimal("approveqty").compareTo(sumPlanQty) != 0) {
                            msgStrBuff.append(ResManager.loadKDString("第", "SaleOrderOpValidator_4",
                                    "occ-ocbsoc-opplugin")).append(seq).append(ResManager.loadKDString(
                                    "行商品明细中的", "SaleOrderOpValidator_5", "occ-ocbsoc-opplugin")).append(entryColl.getDynamicObjectType().getProperty("approveqty").getDisplayName())
                                    .append("必须等于交付计划行中的").append(subPlanEntryColl.getDynamicObjectType().getProperty("sub_qty").getDisplayName()).append('。');
                        }
                    }
                }
                // All plan mismatches of one bill are reported together as a single error message.
                if (msgStrBuff.length() > 0) {
                    this.addErrorMessage(data, msgStrBuff.toString());
                }

                //校验是否有分录来源于定金订单
                isFromAdvanceOrder = !entryColl.stream().filter(obj -> "ocbsoc_advanceorder".equals(DynamicObjectUtils.getStrPkValue(obj, "srcbillentity"))).collect(Collectors.toList()).isEmpty();
            }

            //校验是否含有需要手工选择的销售赠品促销信息，如有，需要单笔提交处理
            boolean isShowPresent = this.isNonProcessStatus(billDynObj);
            // A bill with unprocessed promotion rows fails when it is submitted in a batch of more
            // than one, when any of its entries comes from an advance order, or when it is
            // submitted from a list page; only a lone bill with no advance-order entries,
            // submitted outside a list page, passes.
            if (((datas.length > 1 || isFromAdvanceOrder) && isShowPresent) || (isShowPresent && this.isFromListPage())) {
                this.addErrorMessage(data, "需手工选择促销赠品，请逐个提交处理。");
            }

            //无校验错误的草稿单据参与资金余额校验
            if (this.isVerifyRebateAccountAmount() && StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(billDynObj, "billstatus"))) {
                // isVerifyRebateAccountAmount looks at every error recorded so far in the
                // validation result, not just this bill's, so once any bill has failed, later
                // bills are not collected. updatemoneytime is reset to the no-control value before
                // the balance service sees the bill.
                billDynObj.set("updatemoneytime", ControlTimeEnum.NO_CONTROL.getValue());
                submitList.add(data);
            }
        }

        //校验参数中的下单时间范围是否限制了操作
        List<ExtendedDataEntity> billList = this.verifyOperateByParamTimeEntity(datas, "submit");
        // Bills rejected by the time window are dropped here, before the inventory and balance
        // checks run on the rest.
        submitList.retainAll(billList);
        ExtendedDataEntity[] submitDatas = submitList.toArray(new ExtendedDataEntity[0]);
        //校验各明细的可销量是否足够
        this.verifyInventoryEnough(submitDatas);
        //校验资金余额是否足够
        this.verifySaleOrderRebateAccountAmount(submitDatas, true, false);
    }


    /**
     * 校验额度，设置订单上实际的付款状态
     *
     * @param datas
     * @param isSubmitVerify
     * @param isAuditVerify
     */
    private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas, boolean isSubmitVerify, boolean isAuditVerify) {
        // Returns with no effect for an empty batch, for a business change (bizchange option) or
        // for an import (importtype option); in these cases pay status is not rewritten either.
        if (datas == null || datas.length == 0) {
            return;
        }
        //修改业务变更，不需要校验额度
        if (this.getOption().containsVariable("bizchange")) {
            return;
        }
        if (this.getOption().containsVariable("importtype")) {
            return;
        }
        //检验额度是否足够
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        if (!isSubmitVerify && !isAuditVerify) {
            billDynObjList = billDynObjList.stream().filter(obj -> StatusEnum.DRAFT.getValue().equals(obj.getString("billstatus"))).collect(Collectors.toList());
        }
        // The service returns results carrying order id, receipt check status, control time and
        // control type. Pay status is written back from these results before any message is
        // decided, so it is updated even when a warning or error follows.
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(billDynObjList);
        //回写付款状态
        SaleOrderHelper.saveSaleOrderPaystatus(billDynObjList, checkResultList);
        //提交或审核时，按控制方式提示余额不足
        if ((isSubmitVerify || isAuditVerify) && !"ocbsoc_xsaleorder".equals(datas[0].getDataEntity().getDynamicObjectType().getName())) {
            String message = "预付款余额不足，不允许交易";
            String warnMessage = "预付款余额不足，是否允许交易？";
            // Each bill follows the control type of its own result: CANCEL stops it, WARNNING warns.
            for (ExtendedDataEntity data : datas) {
                DynamicObject billDynObj = data.getDataEntity();
                long orderId = billDynObj.getLong("id");
                // Linear scan for the result whose order id matches this bill; the break after the
                // first match means a second result for the same order is ignored.
                for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
                    if (orderId != orderRecCheckResult.getOrderId()) {
                        continue;
                    }
                    // A result raises a message only when its status is not PAYMENT and its
                    // control time matches the running operation; for example, control time AUDIT
                    // seen during submit adds nothing.
                    if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                            && ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime()) && isSubmitVerify)
                            || (ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime()) && isAuditVerify))) {
                        // Any control type other than these two adds no message for the bill.
                        if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType())) {
                            this.addFatalErrorMessage(data, message);
                        } else if (ControlTypeEnum.WARNNING.equals(orderRecCheckResult.getControlType())) {
                            this.addWarningMessage(data, warnMessage);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 导入时校验销售控制的商品
     *
     * @param data
     */
    private void verifySaleControlItemIdByImport(ExtendedDataEntity data) {
        if (!this.getOption().containsVariable("importtype")) {
            return;
        }

        DynamicObject billDynObj = data.getDataEntity();
        // Each map value is a formatted message for one sales-controlled item and is added as a
        // separate error; the item id keys are not used.
        Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(billDynObj);
        for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
            this.addErrorMessage(data, entryMap.getValue());
        }
    }

    /**
     * Checks sellable (allot) and on-hand (entity) inventory for all bills with one service call,
     * then splits the results per bill by matching each result's customer key, parsed as a long,
     * against the bill's entry ids.
     */
    private void verifyInventoryEnough(ExtendedDataEntity[] dataEntitys) {
        // Skips empty input and batches whose first bill is of entity type ocbsoc_xsaleorder.
        if (!CommonUtils.isNull(dataEntitys)
                && !"ocbsoc_xsaleorder".equals(dataEntitys[0].getDataEntity().getDynamicObjectType().getName())) {
            List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(dataEntitys);
            List<InventoryMatchResultVO> matchInvResultVOList = SaleOrderMatchInventoryHelper.verifyInventoryEnoughByBill(billDynObjList);
            for (ExtendedDataEntity data : dataEntitys) {
                DynamicObject billDynObj = data.getDataEntity();
                long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
                // Both control settings are read from the sales organization of each bill, so
                // bills of different organizations in one batch can be treated differently.
                InventoryMatchType entityInvControlType = CustomerParamsUtil.getInventoryMatch(saleOrgId);
                ControlType allotControlType = CustomerParamsUtil.getAllotControlType(saleOrgId);
                DynamicObjectCollection entriesColl = data.getDataEntity().getDynamicObjectCollection("itementry");
                List<Long> entryIdList = entriesColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj)).collect(Collectors.toList());
                // Collects ids of this bill's entries whose allot status is NO_ENOUGH; results
                // that belong to other bills fail the entryIdList test.
                List<Long> allotInvNoEnoughEntryIdList = matchInvResultVOList.stream().filter(matchInvResultVo -> {
                    return entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                            && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getQueryAllotStatus());
                }).map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey())).collect(Collectors.toList());
                if (!CommonUtils.isNull(allotInvNoEnoughEntryIdList)) {
                    List<String> allotInvNoEnoughSeqList = entriesColl.stream().filter(entryDynObj -> allotInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))).map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                    // Seq numbers are joined with commas, so entries with seq 2 and 5 are named
                    // together as 2,5 in one message.
                    String allotInvNoEnoughMsg = MessageFormat.format("第{0}行商品可销量不足，", String.join(",", allotInvNoEnoughSeqList));
                    // A sellable-quantity shortage is only ever a warning, and only when the allot
                    // control type is WARNNING; under any other control type the message is built
                    // but not added.
                    if (ControlType.WARNNING.equals(allotControlType)) {
                        allotInvNoEnoughMsg = MessageFormat.format("{0}是否继续提交?", allotInvNoEnoughMsg);
                        this.addWarningMessage(data, allotInvNoEnoughMsg);
                    }
                }

                List<Long> entityInvNoEnoughEntryIdList = matchInvResultVOList.stream().filter(matchInvResultVo -> {
                    return entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                            && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getEntityInvStatus());
                }).map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey())).collect(Collectors.toList());
                if (!CommonUtils.isNull(entityInvNoEnoughEntryIdList)) {
                    List<String> entityInvNoEnoughSeqList = entriesColl.stream().filter(entryDynObj -> entityInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))).map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                    String entityInvNoEnoughMsg = MessageFormat.format("第{0}行商品即时库存不足，", String.join(",", entityInvNoEnoughSeqList));
                    // An on-hand shortage becomes a fatal error under InventoryMatchType ERROR and
                    // a warning under WARNNING; other match types add nothing.
                    if (InventoryMatchType.ERROR.equals(entityInvControlType)) {
                        entityInvNoEnoughMsg = MessageFormat.format("{0}不允许交易。", entityInvNoEnoughMsg);
                        this.addFatalErrorMessage(data, entityInvNoEnoughMsg);
                    } else if (InventoryMatchType.WARNNING.equals(entityInvControlType)) {
                        entityInvNoEnoughMsg = MessageFormat.format("{0}是否继续提交?", entityInvNoEnoughMsg);
                        this.addWarningMessage(data, entityInvNoEnoughMsg);
                    }
                }
            }

        }
    }

    /**
     * Applies all structural and amount rules to one bill and appends every failure to one buffer,
     * so they are reported together. It returns false with the whole text if anything was found
     * and true otherwise, and stops early only when there are no item entries.
     */
    private CheckResult billCommonCheck(DynamicObject billDynObj, Map<String, OcdbdMoneyRuleResult> resultMap) {
        CheckResult result = this.checkOrderEntryData(billDynObj);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        StringBuilder msgStrBuff = new StringBuilder();
        // When the system parameter allows zero order quantity, the zero checks on approved
        // quantities are skipped for every entry.
        boolean isOrderQtyZero = SysParamsUtil.isOrderQtyZero();
        for (DynamicObject entryDynObj : entryColl) {
            DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
            int seq = entryDynObj.getInt("seq");
            // Entries without an item, and combined-goods entries, are exempt from the material
            // check.
            if (itemDynObj != null && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))) {
                DynamicObject materialDynObj = entryDynObj.getDynamicObject("materialid");
                if (materialDynObj == null) {
                    msgStrBuff.append(ResManager.loadKDString("第", "SaleOrderOpValidator_4",
                            "occ-ocbsoc-opplugin")).append(seq).append(ResManager.loadKDString(
                            "行商品明细中的", "SaleOrderOpValidator_5", "occ-ocbsoc-opplugin"))
                            .append(entryColl.getDynamicObjectType().getProperty("materialid").getDisplayName())
                            .append(ResManager.loadKDString("不能为空。", "SaleOrderOpValidator_13", "occ-ocbsoc-opplugin"));
                }
            }

            // Only entries with combineparentid 0 are checked against the order line type; entries
            // whose combineparentid is set are skipped.
            if (entryDynObj.getLong("combineparentid") == 0L) {
                boolean isVerify = this.isVerifyItemByOrderLineType(DynamicObjectUtils.getPkValue(itemDynObj),
                        DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid"),
                        entryDynObj.getDynamicObject("orderlinetypeid"));
                if (isVerify) {
                    msgStrBuff.append(ResManager.loadKDString("第",
                            "SaleOrderOpValidator_4", "occ-ocbsoc-opplugin"))
                            .append(seq)
                            .append("行商品明细中的商品不满足订单行类型的商品控制要求，请咨询业务管理员。");
                }
            }

            if (!isOrderQtyZero) {
                BigDecimal qty = entryDynObj.getBigDecimal("approveqty");
                // Approved quantity 0 is reported first, and approved base quantity is checked
                // only when approved quantity is non-zero, so each entry gets at most one of the
                // two messages.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的批准数量不能为0。", seq));
                } else if (entryDynObj.getBigDecimal("approvebaseqty").compareTo(BigDecimal.ZERO) == 0) {
                    msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的批准基本数量不能为0。", seq));
                }
            }

            //单据类型为收货渠道仓时，对应ERP仓库不能与交付计划中的发货仓库相同
            long billTypeId = DynamicObjectUtils.getPkValue(billDynObj, "billtypeid");
            // The helper returns an empty string when the rule does not apply or is met, so
            // appending it then adds nothing.
            msgStrBuff.append(this.verifyChannelWarehouseByBillType(billTypeId, entryDynObj));

            //供货关系为B时不做校验
            DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            // Plan rows without a shipping stock organization yield id 0, which the contains(0L)
            // test catches; orders with supplyrelation B and entries without plan rows are
            // skipped.
            if (!CommonUtils.isNull(subPlanEntryColl) && !"B".equals(DynamicObjectUtils.getString(billDynObj, "supplyrelation"))) {
                Set<Long> stockOrgIdSet = subPlanEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_stockorgid")).collect(Collectors.toSet());
                // 交付计划中存在未填发货库存组织的行
                if (stockOrgIdSet.contains(0L)) {
                    // Entries pushed from a source bill are reported by source bill number and
                    // source entry seq as well as their own seq.
                    if (entryDynObj.getLong("srcbillid") > 0L) {
                        msgStrBuff.append(MessageFormat.format("订单编号{0}"
                                        + "第{1}行生成的目标单据中"
                                        + "第{2}行商品明细对应交付计划中的发货库存组织不能为空。",
                                entryDynObj.getString("srcbillnumber"),
                                entryDynObj.getInt("srcbillentryseq"),
                                seq));
                    } else {
                        msgStrBuff.append(MessageFormat.format("第{0}行商品明细对应交付计划中的发货库存组织不能为空。", seq));
                    }
                }
            }
        }
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        BigDecimal sumRebateUsedAmount = BigDecimal.ZERO;
        BigDecimal sumManualUsedAmount = BigDecimal.ZERO;
        // Walks the receipt offset rows. A non-zero used amount needs an offset type; types 1 and
        // 4 add to the rebate total and type 3 to the manual total, and type 1 also needs an
        // account type. Other types add to neither total.
        for (DynamicObject recEntryDynObj : recEntryColl) {
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            int recSeq = recEntryDynObj.getInt("seq");
            // A row with no offset type and a used amount of 0 is accepted and adds to no total.
            if (receiptOffsetDynObj == null && usedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff.append(ResManager.loadKDString("第",
                        "SaleOrderOpValidator_4", "occ-ocbsoc-opplugin")).append(recSeq)
                        .append(ResManager.loadKDString("行收款抵扣中的收款抵扣类型不能为空。", "SaleOrderOpValidator_7",
                                "occ-ocbsoc-opplugin"));
            } else if (receiptOffsetDynObj != null) {
                if ("1".equals(receiptOffsetDynObj.getString("type"))) {
                    sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
                    if (recEntryDynObj.getDynamicObject("accounttypeid") == null) {
                        msgStrBuff.append(ResManager.loadKDString("第",
                                "SaleOrderOpValidator_4", "occ-ocbsoc-opplugin")).append(recSeq)
                                .append(ResManager.loadKDString("行收款抵扣中的抵扣账户不能为空。", "SaleOrderOpValidator_12",
                                        "occ-ocbsoc-opplugin"));
                    }

                } else if ("4".equals(receiptOffsetDynObj.getString("type"))) {
                    sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
                } else if ("3".equals(receiptOffsetDynObj.getString("type"))) {
                    sumManualUsedAmount = sumManualUsedAmount.add(usedAmount);
                }
            }
            String accountType = DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("accounttypeid"), "accounttype");
            // Rows whose account type is C are exempt; for other rows, a positive billamount with
            // isenough false is reported as exceeding the limit.
            if (!"C".equals(accountType)) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                if (billAmount.compareTo(BigDecimal.ZERO) > 0 && !recEntryDynObj.getBoolean("isenough")) {
                    msgStrBuff.append(ResManager.loadKDString("第",
                            "SaleOrderOpValidator_4", "occ-ocbsoc-opplugin")).append(recSeq)
                            .append("行收款抵扣中的本单金额超额，请修改订单数量。");
                }
            }
        }
        BigDecimal sumreceivableamount = billDynObj.getBigDecimal("sumreceivableamount");
        // A negative receivable is treated as 0, so any positive deduction then fails the final
        // used-versus-receivable test.
        sumreceivableamount = sumreceivableamount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : sumreceivableamount;

        // 汇总抵扣类型不为2的本次抵扣金额
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj -> !"2".equals(DynamicObjectUtils.getString(obj.getDynamicObject(
                "receiptoffsetid"), "type"))).map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The incentive rules below run only when the system parameter enables rebate use; the
        // receivable check after them runs in either case.
        if (SysParamsUtil.isUseRebateAmount()) {
            long settleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "settleorgid");
            long channelId = DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid");
            // 读参数-资金使用规则表
            OcdbdMoneyRuleResult ruleResult = this.getOcdbdMoneyRuleResult(resultMap, settleOrgId, channelId);
            // With enable 0, any non-zero rebate total is rejected, whether positive or negative.
            if ("0".equals(ruleResult.getEnable())) {
                if (sumRebateUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
                    msgStrBuff.append("订货渠道对应的资金使用规则中设置不允许使用激励。");
                }
            }
            // 应收金额小于设定金额时不允许使用激励
            BigDecimal billAmount = sumreceivableamount.add(sumManualUsedAmount);
            // With threshold 1500, a billAmount of 1000 and any positive deduction fails; a
            // billAmount of 0 or less is exempt from this rule.
            if ("1".equals(ruleResult.getEnable()) && sumUsedAmount.compareTo(BigDecimal.ZERO) > 0 && billAmount.compareTo(BigDecimal.ZERO) > 0 && billAmount.compareTo(ruleResult.getAmount()) < 0) {
                msgStrBuff.append("订货渠道对应的资金使用规则中"
                        + "设置的订单金额不满足，不允许使用激励。");
            }
            // 激励资金校验
            if ("1".equals(ruleResult.getEnable()) && billAmount.compareTo(ruleResult.getAmount()) >= 0) {
                // The cap is billAmount times the rate divided by ONEHUNDRED: billAmount 1000 at
                // rate 30 allows rebate deductions up to 300, so 350 is reported. Only one of this
                // check and the threshold check can fire, since one needs billAmount below the
                // threshold and the other at or above it.
                BigDecimal amount = billAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                if (sumRebateUsedAmount.compareTo(amount) > 0) {
                    msgStrBuff.append(MessageFormat.format("使用激励的本次抵扣金额之和不能大于应收金额的百分之{0}。",
                            ruleResult.getAmountRate()));
                }
            }
        }
        // Deductions of every type except 2 must not exceed the clamped receivable; for example, a
        // receivable of 500 with deductions of 300 and 250 fails.
        if (sumreceivableamount.compareTo(sumUsedAmount) < 0) {
            msgStrBuff.append(ResManager.loadKDString("本次抵扣金额不能大于应收金额。",
                    "SaleOrderOpValidator_10", "occ-ocbsoc-opplugin"));
        }

        if (msgStrBuff.length() > 0) {
            return CheckResult.returnFalse(msgStrBuff.toString());
        } else {
            return CheckResult.returnTrue();
        }

    }


    /**
     * 校验单据的分录信息
     *
     * @param billDynObj
     * @return
     */
    private CheckResult checkOrderEntryData(DynamicObject billDynObj) {
        // An empty item entry collection fails at once, and billCommonCheck returns this result
        // without running its other rules.
        if (CommonUtils.isNull(billDynObj.getDynamicObjectCollection("itementry"))) {
            return CheckResult.returnFalse(ResManager.loadKDString("至少要有一条商品明细分录。", "SaleOrderOpValidator_11",
                    "occ-ocbsoc-opplugin"));
        }
        return CheckResult.returnTrue();

    }

    /**
     * 是否没有校验错误，可进行额度校验
     *
     * @return 是/否
     */
    private boolean isVerifyRebateAccountAmount() {
        // True only when the validator's result holds no error info; it is batch-wide, not per
        // bill.
        return (this.getValidateResult() == null || this.getValidateResult().getAllErrorInfo() == null
                || CommonUtils.isNull(this.getValidateResult().getAllErrorInfo()));
    }

    /**
     * 获取资金使用规则的使用方式和可用金额系数
     *
     * @param datas
     * @return
     */
    private Map<String, OcdbdMoneyRuleResult> getOcdbdMoneyRuleResultMap(ExtendedDataEntity[] datas) {
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(16);
        if (datas == null || datas.length == 0) {
            return resultMap;
        }
        List<DynamicObject> list = DynamicObjectUtils.convertDynamicObjList(datas);

        //按结算组织分组订货渠道，批量查询
        Map<Long, List<Long>> idMap = list.stream().collect(Collectors.groupingBy(
                dynObj -> DynamicObjectUtils.getPkValue(dynObj, "settleorgid"),
                Collectors.mapping(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderchannelid"), Collectors.toList())));

        // Settlement organizations map to lists of channel ids, duplicates allowed, for one batch
        // query; getOcdbdMoneyRuleResult reads the result with a key joined by '.' from the
        // settlement organization and channel ids.
        resultMap = MoneyUseRuleHelper.batchQueryUesTypeAndOrderAmountRate(idMap);
        return resultMap;
    }

    /**
     * 获取资金使用规则的使用方式和可用金额系数
     *
     * @param resultMap
     * @param settleOrgId
     * @param channelId
     * @return
     */
    private OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, long settleOrgId, long channelId) {
        // A new default is built on every call and returned when the map is empty or has no entry
        // for the key.
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        String key = StringUtils.join(".", settleOrgId, channelId);
        OcdbdMoneyRuleResult result = resultMap.get(key);
        if (result != null) {
            return result;
        } else {
            return defaultMoneyRuleVO;
        }
    }

    /**
     * 校验此商品是否与订单行类型中的商品不符
     *
     * @param itemId
     * @param lineTypeDynObj
     * @return
     */
    private boolean isVerifyItemByOrderLineType(long itemId, long auxptyId, DynamicObject lineTypeDynObj) {
        // Returns false, meaning no violation, when there is no line type, no item, or no
        // line-type rows.
        if (lineTypeDynObj == null || itemId == 0L) {
            return false;
        }

        DynamicObjectCollection entryColl = lineTypeDynObj.getDynamicObjectCollection("entryentity");
        if (CommonUtils.isNull(entryColl)) {
            return false;
        }
        // Collects the logicalrealtion values of the line-type rows that match both item and
        // auxiliary property; a 1 among them marks a violation.
        Set<String> logicalRealtionSet = entryColl.stream().filter(obj -> DynamicObjectUtils.getPkValue(obj, "itemid") == itemId && DynamicObjectUtils.getPkValue(obj, "auxptyid") == auxptyId).map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
        if (logicalRealtionSet.contains("1")) {
            return true;
        }
        // When no row matches, the entry violates if any row of the line type has logicalrealtion
        // 0; for example, rows for other items with 0 make an unlisted item fail, while rows
        // holding only 1 let it pass.
        if (CommonUtils.isNull(logicalRealtionSet)) {
            Set<String> set = entryColl.stream().map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
            if (set.contains("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验单据类型为收货渠道仓时，对应的ERP仓库不能为空，且不能与交付计划中的发货仓库相同
     *
     * @param billTypeId
     * @param entryDynObj
     * @return
     */
    private String verifyChannelWarehouseByBillType(long billTypeId, DynamicObject entryDynObj) {
        String msg = "";
        //单据类型为收货渠道仓
        if (billTypeId == 100002L) {
            int seq = entryDynObj.getInt("seq");
            long erpWarehouseId = DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("channelwarehouseid"), "erpwarehouseid");
            // An ERP warehouse id of 0 gives the empty message; otherwise that warehouse must not
            // appear among the shipping warehouses of the delivery plan rows.
            if (erpWarehouseId == 0L) {
                msg = MessageFormat.format("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能为空。", seq);
            } else {
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                Set<Long> warehouseIdSet = subPlanEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_warehouseid")).collect(Collectors.toSet());
                if (warehouseIdSet.contains(erpWarehouseId)) {
                    msg = MessageFormat.format("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能与交付计划行中的发货仓库相同。", seq);
                }
            }
        }
        return msg;
    }
    /**
     * 获取需验证的销售订单
     *
     * @param datas
     */
    private List<ExtendedDataEntity> verifyOperateByParamTimeEntity(ExtendedDataEntity[] datas, String operateKey) {
        // Returns the bills allowed by the time window and adds an error to each rejected bill
        // here, so callers only intersect their own lists with the result.
        if (CommonUtils.isNull(datas)) {
            return new ArrayList<ExtendedDataEntity>(0);
        }
        List<ExtendedDataEntity> billList = new ArrayList<ExtendedDataEntity>(datas.length);
        List<DynamicObject> dynObjList = DynamicObjectUtils.convertDynamicObjList(datas);

        //根据销售组织批量取下单时间范围参数
        Set<Object> saleOrgIdSet = dynObjList.stream().map(obj -> DynamicObjectUtils.getPkId(obj, "saleorgid")).collect(Collectors.toSet());
        // Parameters are fetched once for the set of sales organization ids in the batch, then
        // read per bill by that bill's organization id.
        Map<Object, List<DynamicObject>> paramTimeEntityMap = CustomerParamsUtil.getParamTimeEntityMap(saleOrgIdSet);

        //根据销售组织批量取是否校验的参数
        Map<Object, Boolean> isByOcbsocMap = CustomerParamsUtil.isByOcbsoc(saleOrgIdSet);
        Map<Object, Boolean> isByOcbmallMap = CustomerParamsUtil.isByOcbmall(saleOrgIdSet);

        Date nowDate = KDDateUtils.now();
        String nowDateStr = DateUtil.getDateFormat(nowDate);
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            String sourceApply = billDynObj.getString("sourceapply");
            Object saleOrgId = DynamicObjectUtils.getPkId(billDynObj, "saleorgid");
            boolean isVerify = false;
            // sourceapply 2 and 4 follow the mall switch; every other value, null included,
            // follows the ocbsoc switch.
            if (!"2".equals(sourceApply) && !"4".equals(sourceApply)) {
                isVerify = isByOcbsocMap.get(saleOrgId);
            } else {
                isVerify = isByOcbmallMap.get(saleOrgId);
            }
            List<DynamicObject> timeEntityDynObjList = paramTimeEntityMap.get(saleOrgId);
            // A bill passes without any time check when its switch is off or its organization has
            // no time rows.
            if (!isVerify || CommonUtils.isNull(timeEntityDynObjList)) {
                billList.add(data);
                continue;
            }

            //未保存直接提交时，同时校验保存的时间范围
            if ("submit".equals(operateKey) && !billDynObj.getDataEntityState().getFromDatabase()) {
                List<DynamicObject> saveTimeEntityDynObjList = timeEntityDynObjList.stream().filter(obj -> obj.getString("operation").contains("save")).collect(Collectors.toList());
                boolean isAllow = this.verifyAllowOrder(saveTimeEntityDynObjList, nowDate, nowDateStr);
                if (!isAllow) {
                    this.addErrorMessage(data, "当前时间超出下单时间范围，不允许下单，请联系管理员");
                    continue;
                }
            }
            //校验当前操作的时间范围
            timeEntityDynObjList = timeEntityDynObjList.stream().filter(obj -> obj.getString("operation").contains(operateKey)).collect(Collectors.toList());
            boolean isAllow = this.verifyAllowOrder(timeEntityDynObjList, nowDate, nowDateStr);
            if (!isAllow) {
                this.addErrorMessage(data, "当前时间超出下单时间范围，不允许下单，请联系管理员");
            } else {
                billList.add(data);
            }
        }

        return billList;
    }

    /**
     * 校验当前时间是否在允许下单的时间范围内
     *
     * @param timeEntityDynObjList
     * @param nowDate
     * @param nowDateStr
     * @return
     */
    private boolean verifyAllowOrder(List<DynamicObject> timeEntityDynObjList, Date nowDate, String nowDateStr) {
        // Allowed when the current time falls in any row's window; an empty row list, such as no
        // row for this operation, allows.
        boolean isAllow = true;
        for (DynamicObject timeEntityDynObj : timeEntityDynObjList) {
            int beginTime = timeEntityDynObj.getInt("begintimemillis");
            // Stored begin and end values are split as seconds of the day, so 30600 gives 8 hours,
            // 30 minutes and 0 seconds, which is joined with today's date into a full date.
            int beginHour = beginTime / 3600;
            int beginMinute = (beginTime % 3600) / 60;
            int beginSecond = (beginTime % 3600) % 60;
            Date startDate = DateUtil.toDate4yyyyMMdd(String.join(" ", nowDateStr,
                    StringUtils.join(":", beginHour, beginMinute, beginSecond)));
            int endTime = timeEntityDynObj.getInt("endtimemillis");
            int endHour = endTime / 3600;
            int endMinute = (endTime % 3600) / 60;
            int endSecond = (endTime % 3600) % 60;
            Date endDate = DateUtil.toDate4yyyyMMdd(String.join(" ", nowDateStr,
                    StringUtils.join(":", endHour, endMinute, endSecond)));

            // A begin later than the end means the window crosses midnight. For example, 79200
            // (22:00) to 7200 (02:00) allows from 22:00 on and up to 02:00 of the same day.
            // Both ends are inclusive, compared to the second.
            if (beginTime > endTime) {
                isAllow = nowDate.compareTo(startDate) >= 0 || nowDate.compareTo(endDate) <= 0;
            } else {
                isAllow = nowDate.compareTo(startDate) >= 0 && nowDate.compareTo(endDate) <= 0;
            }
            if (isAllow) {
                break;
            }
        }

        return isAllow;
    }

    /**
     * 是否存在未处理的促销行
     *
     * @param billDynObj
     * @return
     */
    private boolean isNonProcessStatus(DynamicObject billDynObj) {
        // True when any promotion row has processstatus 0, which submit treats as gifts still
        // waiting for a manual choice.
        DynamicObjectCollection promotionEntryColl = billDynObj.getDynamicObjectCollection("promotion_entry");
        List<DynamicObject> nonProcessDynObjList = promotionEntryColl.stream().filter(obj -> "0".equals(obj.getString("processstatus"))).collect(Collectors.toList());
        return !CommonUtils.isNull(nonProcessDynObjList);
    }
}
