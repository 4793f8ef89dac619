/*
 * Keeps a sales order's figures and its rebate-account postings consistent. It builds
 * inventory-match requests from order lines and sends them to a shared inventory service. It
 * spreads receipt-offset amounts (recdiscount) and knead-price tax amounts over order lines and
 * their sub-entries. It keeps the receivable totals sumrecamount and sumunrecamount in step with
 * the recentryentity rows. It turns those rows into AccountRecord lists for the rebate account
 * pool on submit, unsubmit, audit, unaudit, close, unclose and batch quantity edits. Most methods
 * change the passed DynamicObjects in place, and the edits rely on SaleOrderAlgorithmForBotp
 * recalculating each row they touch.
 */
package kd.occ.ocbsoc.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ISetAccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.status.SaleOrderReceStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

/**
 * @description: 销售订单工具类
 */
public class SaleOrderHelper {

	// 配销模式--基重
	private static final long DISTRIBUTIONMODECONST_LEN_PS_JIZHONG = 926596971228197888L;
	
    /**
     * 根据参数对库存进行匹配，返回标识与参数一致的第一个结果
     *
     * @param param
     * @return
     */
    public static JSONObject inventoryMatch(JSONObject param) {
        // Wraps the single request in a one-element list and reuses the batch query, then picks
        // the result whose customerKey string equals the request's. Returns null when param is
        // null, the service returns nothing, or no result carries the same key.
        if (param != null) {
			List<JSONObject> params = new ArrayList<>(1);
            params.add(param);
            List<JSONObject> results = inventoryMatchQuery(params);
            if (!CollectionUtils.isEmpty(results)) {
                for (JSONObject result : results) {
                    if (result.getString("customerKey").equals(param.getString("customerKey"))) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 库存匹配查询
     *
     * @param params
     * @return
     */
    private static List<JSONObject> inventoryMatchQuery(List<JSONObject> params) {
        // Calls the ococic SharedInventoryService operation matchDistributionWarehouse in the occ
        // cloud, passing the whole list as its one argument. The unchecked cast assumes the
        // service answers with a list of JSONObjects.
        @SuppressWarnings("unchecked")
        List<JSONObject> results = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService",
                "matchDistributionWarehouse", new Object[]{params});
        return results;
    }

    /**
     * 库存匹配
     *
     * @param params
     * @param invStatus 只需要符合哪些状态的库存，可传空
     * @return
     */
    public static Map<String, JSONObject> inventoryMatch(List<JSONObject> params, List<String> invStatus) {
        // Starts as an empty map, so callers get an empty map rather than null when params or the
        // service result are empty.
        Map<String, JSONObject> resultMap = new HashMap<String, JSONObject>(0);
        if (!CollectionUtils.isEmpty(params)) {
            List<JSONObject> results = inventoryMatchQuery(params);
            if (!CollectionUtils.isEmpty(results)) {
                Stream<JSONObject> resultsStream = results.stream();
                if (!CollectionUtils.isEmpty(invStatus)) {
                    // The status filter applies only when invStatus has entries; a null or empty
                    // list keeps every result.
                    resultsStream = resultsStream.filter(r -> invStatus.contains(r.getString("invstatus")));
                }
                // Results are keyed by customerKey. Collectors.toMap throws IllegalStateException
                // if two results share a key, so each request must carry a distinct customerKey.
                resultMap = resultsStream.collect(Collectors.toMap(r -> r.getString("customerKey"), r -> r));
            }
        }
        return resultMap;
    }

	/**
	 * 根据订单明细创建库存查询参数
	 * 
	 * @param bill     订单
	 * @param entryDynObj 订单明细
	 * @return
	 */
    public static JSONObject buildInventoryParamByEntry(DynamicObject bill, DynamicObject entryDynObj) {
        // Stays null unless the line has every required id and a non-zero approved base quantity.
        // Callers treat null as "skip this line".
        JSONObject paramJsonObj = null;
		long orderChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "orderchannelid");
		long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");
		long adminDivisionId = 0;
		// The line address is stored as a string id. A value that is not a number makes
		// Long.parseLong throw NumberFormatException, and a missing one leaves the division id at
		// 0, which blocks the request.
		if (!CommonUtils.isNull(entryDynObj.getString("entryaddressid"))) {
			adminDivisionId = Long.parseLong(entryDynObj.getString("entryaddressid"));
		}
        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "itemid");
        long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "materialid");
        long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "auxptyid");
        long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "baseunit");
        BigDecimal baseUnitQty = entryDynObj.getBigDecimal("approvebaseqty");
        // Sales org, admin division, item, material and base unit must all be positive and the
        // base quantity non-zero. Channel, aux property and stock type may be 0 and are still
        // sent.
        if (saleOrgId > 0 && adminDivisionId > 0 && itemId > 0 && materialId > 0
                && baseUnitId > 0 && BigDecimal.ZERO.compareTo(baseUnitQty) != 0) {
			paramJsonObj = new JSONObject();
            paramJsonObj.put("saleChannelID", orderChannelId);
			paramJsonObj.put("saleOrgId", saleOrgId);
			paramJsonObj.put("adminDivisionId", adminDivisionId);
            paramJsonObj.put("itemId", itemId);
            paramJsonObj.put("materialId", materialId);
            paramJsonObj.put("auxPtyID", auxptyId);
            paramJsonObj.put("baseUnitID", baseUnitId);
            paramJsonObj.put("baseUnitQty", baseUnitQty);
            paramJsonObj.put("unitId", DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "unit"));
            paramJsonObj.put("unitQty", entryDynObj.getBigDecimal("approveqty"));
            // The distribution mode is fixed to the class constant for every request, whatever the
            // order holds.
            paramJsonObj.put("distributionModeId", DISTRIBUTIONMODECONST_LEN_PS_JIZHONG);
            paramJsonObj.put("deliveryDate", bill.get("requestdate"));
			// 库存类型
			long stockTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "stocktype");
			paramJsonObj.put("invtypeid", stockTypeId);
            // The line's primary key is the key that ties each service result back to its line.
            // Lines not yet saved carry 0 here, which buildInventoryParamByBill replaces with a
            // row number.
            paramJsonObj.put("customerKey", entryDynObj.getPkValue());
        }
        return paramJsonObj;
    }

    /**
     * 根据订单创建库存查询参数
     *
     * @param bill 单据DynamicObject
     * @return
     */
    public static List<JSONObject> buildInventoryParamByBill(DynamicObject bill) {
        // Matching runs only when CustomerParamsUtil.isInventoryMatch allows it for the order's
        // sales org. Otherwise, or when there are no lines, an empty list is returned rather than
        // null.
        List<JSONObject> params = null;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("itementry");
        if (!CollectionUtils.isEmpty(entries)) {
			long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");
            if (CustomerParamsUtil.isInventoryMatch(saleOrgId)) {
                params = new ArrayList<>(entries.size());
				JSONObject param = null;
                // seq advances for every line, including those that produce no request. Row-number
                // keys therefore match line positions: with rows 1 to 3 and row 2 incomplete, the
                // keys sent are 1 and 3.
                int seq = 1;
				// 明细没有主键时使用行号作为标识
                for (DynamicObject entry : entries) {
                    param = buildInventoryParamByEntry(bill, entry);
                    // Only a zero key is replaced, so saved lines keep their primary key and new
                    // lines get their 1-based row number.
                    if (param != null && param.getLong("customerKey") == 0) {
                        param.put("customerKey", seq);
                    }
                    seq++;
                    if (param != null) {
                        params.add(param);
                    }
                }
            }
        }
        return params == null ? new ArrayList<>(0) : params;
    }

    /**
     * 核算核价税额
     *
     * @param orderDynObjs
     */
    public static void calculateKneadtaxamount(DynamicObject[] orderDynObjs) {
        // For each order, the tax amount of knead-priced lines is split in two. Lines with a
        // specified knead price count as approveqty × kneadprice. The rest of the tax is shared
        // among the other lines in proportion to their standard amount. Example: tax 100 + 50 + 30
        // = 180, and a specified line of 2 × 30 = 60 leaves 120. Shared over standard amounts 40
        // and 20, the unspecified lines get 80 and 40.
        if (CommonUtils.isNull(orderDynObjs)) {
            return;
        }
        // Default of two decimals, replaced by the settlement currency's amount precision when the
        // order has a currency.
        int amountPrecision = 2;
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObject currency = orderDynObj.getDynamicObject("settlecurrencyid");
            if (currency != null) {
                amountPrecision = currency.getInt("amtprecision");
            }
            // Combined-goods parent lines are left out; only knead-priced lines of other item
            // types count.
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            // 过滤要核价的非组合商品
            List<DynamicObject> kneadPriceList = entryColl.stream().filter(obj -> obj.getBoolean("iskneadprice")
                    && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())
                            != DynamicObjectUtils.getPkValue(obj.getDynamicObject("itemid"), "itemtypeid"))
                    .collect(Collectors.toList());
            // 核价税额合计
            BigDecimal sumTaxAmount = kneadPriceList.stream().map(obj -> obj.getBigDecimal("taxamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 未指定核价单价：使用成交标准金额
            BigDecimal sumStandardAmount =
                    kneadPriceList.stream().filter(obj -> !obj.getBoolean("isspecifykneadprice"))
                            .map(obj -> obj.getBigDecimal("standardamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The lambda below needs an effectively final variable, and amountPrecision is
			// reassigned inside the order loop, so the current value is copied first.
			int precision = amountPrecision;
			// 指定核价单价：核准数量*核价单价
            BigDecimal sumKneadStandardAmount =
                    kneadPriceList.stream().filter(obj -> obj.getBoolean("isspecifykneadprice"))
							.map(obj -> obj.getBigDecimal("approveqty")
									.multiply(obj.getBigDecimal("kneadprice"))
									.setScale(precision, RoundingMode.HALF_UP))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 过滤未指定核价单价且成交标准金额大于0的
            kneadPriceList = kneadPriceList.stream().filter(dynObj -> !dynObj.getBoolean("isspecifykneadprice")
                    && dynObj.getBigDecimal("standardamount").compareTo(BigDecimal.ZERO) > 0)
					.collect(Collectors.toList());
            // 核价税额合计 = 核价税额合计 - 指定核价单价的金额合计
            sumTaxAmount = sumTaxAmount.subtract(sumKneadStandardAmount);
			calculateKneadtaxamount(kneadPriceList, sumTaxAmount, sumStandardAmount, amountPrecision);
        }
    }

    /**
     * Shares sumTaxAmount among the lines in proportion to standardamount / sumStandardAmount,
     * rounding half-up to the currency precision. The last line absorbs the rounding difference so
     * the shares add up to the total. Example: 100 over three equal lines gives 33.33, 33.33 and
     * 100 − 66.66 = 33.34.
     */
    private static void calculateKneadtaxamount(List<DynamicObject> kneadPriceList, BigDecimal sumTaxAmount,
            BigDecimal sumStandardAmount, int amountPrecision) {
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        int i = 0;
		for (DynamicObject entryDynObj : kneadPriceList) {
            BigDecimal standardAmount = entryDynObj.getBigDecimal("standardamount");
            // A zero standard total would make the division fail, so every line then gets a zero
            // share.
            BigDecimal sumKneadTaxAmount = sumStandardAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : standardAmount.multiply(sumTaxAmount).divide(sumStandardAmount, amountPrecision,
                            RoundingMode.HALF_UP);
            // 最后一行且大于0
            if (i == kneadPriceList.size() - 1 && sumKneadTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                sumKneadTaxAmount = sumTaxAmount.subtract(useKneadTaxAmount);
            }
            // Each line's share is then split again over its sub-entries by setKneadtaxamount.
            setKneadtaxamount(entryDynObj, sumKneadTaxAmount, standardAmount, amountPrecision);
            useKneadTaxAmount = useKneadTaxAmount.add(sumKneadTaxAmount);
            i++;
        }
    }

    /**
     * 重新计算折让的分摊金额
     *
     * @param orderDynObjs
     */
    public static void calRecDiscount(DynamicObject[] orderDynObjs) {
        // Re-spreads receipt offsets over the lines of each order whose total receivable is
        // positive. Non-rebate lines share the pooled offsets in proportion to tax amount. Rebate
        // lines share the offsets booked against their own money account. Knead tax amounts are
        // then recomputed for every order in the array, including those skipped here.
        if (CommonUtils.isNull(orderDynObjs)) {
            return;
        }
        int amountPrecision = 2;
        for (DynamicObject orderDynObj : orderDynObjs) {
            BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
            // 应收总额大于0才进行分摊
            if (sumreceivableamount.compareTo(BigDecimal.ZERO) > 0) {
				DynamicObject currency = orderDynObj.getDynamicObject("settlecurrencyid");
                if (currency != null) {
                    amountPrecision = currency.getInt("amtprecision");
                }
                // The algorithm object wraps this order, so the per-row recalculations it runs
                // write straight into the order's line fields.
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // 初始化订单算法
                SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
                // 需要分摊的订单折让总金额
                BigDecimal sumUsedAmount = getRecEntitySumUsedAmount(recEntryColl);
                DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
                // 过滤要计算的明细
                List<DynamicObject> orderEntryList = entryColl.stream().filter(dynObj ->

                dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 && !"1".equals(
                        DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
						.collect(Collectors.toList());
				setEntryRecDiscount(orderEntryList, orderAlgo, sumUsedAmount, sumreceivableamount,
                        amountPrecision);
				// The whole line collection is passed; the method picks out the type "1" lines
				// itself.
				setEntryRecDiscountByOrderLineType(entryColl, recEntryColl, orderAlgo, amountPrecision);
            }
        }
		calculateKneadtaxamount(orderDynObjs);
    }

    /**
     * 清除订单明细折让金额
     *
     * @param orderDynObjs
     */
    public static void CancelCalRecDiscount(DynamicObject[] orderDynObjs) {
        // Clears every line's recdiscount and each sub-entry's knead figures, then rebuilds the
        // receivable totals from the offset rows. Receivable minus that sum gives the unreceived
        // amount. Example: used 100 on a type "1" row and 20 on a type "3" row give sumrecamount
        // 80; with 500 receivable, sumunrecamount is 420.
        if (!CommonUtils.isNull(orderDynObjs)) {
            int amountPrecision = 2;
            for (DynamicObject orderDynObj : orderDynObjs) {
				DynamicObject currency = orderDynObj.getDynamicObject("settlecurrencyid");
                if (currency != null) {
                    amountPrecision = currency.getInt("amtprecision");
                }
                // 初始化订单算法
                SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
                DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
                int size = entryColl.size();
                for (int i = 0; i < size; i++) {
                    // The field is zeroed before the algorithm runs for that row index, so the
                    // row's amounts are recalculated without any offset.
                    entryColl.get(i).set("recdiscount", BigDecimal.ZERO);
                    orderAlgo.calByEntryChange("recdiscount", i);
                    // Zero totals make every sub-entry's knead tax amount and sub standard amount
                    // zero.
                    setKneadtaxamount(entryColl.get(i), BigDecimal.ZERO, BigDecimal.ZERO, amountPrecision);
                }
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // Rows without a receipt offset are left out of both sums. Type "3" rows are
                // manual write-offs and are subtracted rather than added.
                BigDecimal sumUsedAmount =
                        recEntryColl.stream().filter(obj -> obj.getDynamicObject("receiptoffsetid") != null && !"3"
                                .equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                BigDecimal manualUsedAmount =
                        recEntryColl.stream()
                                .filter(obj -> obj.getDynamicObject("receiptoffsetid") != null && "3"
                                        .equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add)
                                        .negate();
                sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
                BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
                orderDynObj.set("sumrecamount", sumUsedAmount);
                orderDynObj.set("sumunrecamount", sumreceivableamount.subtract(sumUsedAmount));
            }
        }
    }

    /**
     * 计算总的已回款金额和未回款金额
     *
     * @param orderDynObj
     */
    public static void calcualteSumUnRecAmount(DynamicObject orderDynObj) {
        // Same total rule as the cancel path: type "3" manual write-offs are subtracted from the
        // sum of all other rows. The unreceived amount is receivable minus that sum; a type "1"
        // row of 100 and a type "3" row of 20 against 500 give 80 and 420.
        DynamicObjectCollection recEntryColl =
                orderDynObj.getDynamicObjectCollection("recentryentity");

        // 排除手工回款冲销，其他回款方式之和
        BigDecimal sumUsedAmount =
                recEntryColl.stream().filter(obj -> !"3".equals(DynamicObjectUtils
                        .getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 手工回款冲销
        BigDecimal manualUsedAmount =
                recEntryColl
                        .stream().filter(obj -> "3".equals(
                                DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add)
                                .negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
        orderDynObj.set("sumrecamount", sumUsedAmount);
        orderDynObj.set("sumunrecamount", sumreceivableamount.subtract(sumUsedAmount));
    }

    /**
     * 保存销售订单-订单付款状态
     *
     * @param billDynObjList
     * @param checkResultList
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList,
            List<OrderRecCheckResult> checkResultList) {
        // For each order, the first check result with the same order id sets its pay status and
        // money-update timing. Its default payment offset row is then created or refreshed and its
        // receivable totals recomputed. Orders with no check result are not changed or saved.
        List<DynamicObject> saveDynObjList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject billDynObj : billDynObjList) {
			List<OrderRecCheckResult> saleOrderCheckResultList = checkResultList.stream().filter(
					orderRecCheckResult -> billDynObj.getLong("id") == orderRecCheckResult.getOrderId())
                    .collect(Collectors.toList());
            if (CommonUtils.isNull(saleOrderCheckResultList)) {
                continue;
            }
            OrderRecCheckResult orderRecCheckResult = saleOrderCheckResultList.get(0);
            // 回款状态
            if (RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                billDynObj.set("paystatus", SaleOrderReceStatus.ALREADY_RECE.getFlagStr());
            } else {
                billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
            }
            // 更新资金时机，已配置为提交或审核时不更新
            String value = DynamicObjectUtils.getString(billDynObj, "updatemoneytime");
            // The check result's timing is written only when the order's own timing is neither
            // submit nor audit.
            if (!ControlTimeEnum.SUBMIT.getValue().equals(value) && !ControlTimeEnum.AUDIT.getValue().equals(value)) {
                billDynObj.set("updatemoneytime", orderRecCheckResult.getUpdateMoneyTime().getValue());
            }
            // 创建回款信息默认行
            createDefaultPaymentRecEntry(billDynObj, orderRecCheckResult);
            // 计算总的已回款金额和未回款金额
            calcualteSumUnRecAmount(billDynObj);
            saveDynObjList.add(billDynObj);
        }
        if (!CommonUtils.isNull(saveDynObjList)) {
            // Saves through SaveServiceHelper directly, not through a named operation, so
            // operation validators and plug-ins are not invoked here.
            SaveServiceHelper.save(saveDynObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 批量更新源销售订单的数量
     *
     * @param sourceBillNeedChangeQtyMap
     * @param isNeedSave
     * @return
     */
    public static String batchEditSourceOrder(Map<String, BigDecimal> sourceBillNeedChangeQtyMap, boolean isNeedSave) {

        // 1.根据orderID加载所有要修改数量的源销售订单
		List<Long> ids = sourceBillNeedChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(
                Collectors.toList());
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        // Orders that cannot be loaded are simply absent, and their keys are never matched below.
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(ids.toArray(), dataType);

        if (saleOrderList == null || saleOrderList.length == 0) {
            return "";
        }

        // 2.批量更新数量
        Map<Long, BigDecimal> oldRecDiscountMap = new HashMap<>();
        // Groups channel ids by settlement org so that one call fetches the money-use rules for
        // all loaded orders.
        Map<Long, List<Long>> idMap =
                Arrays.asList(saleOrderList).stream().collect(Collectors.groupingBy(
                        dynObj -> DynamicObjectUtils.getPkValue(dynObj, "settleorgid"),
                        Collectors.mapping(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderchannelid"), Collectors.toList())));

        Map<String, OcdbdMoneyRuleResult> resultMap =
                MoneyUseRuleHelper.batchQueryUesTypeAndOrderAmountRate(idMap);
        for (DynamicObject saleOrder : saleOrderList) {
            final long billId = saleOrder.getLong("id");
			final long settleOrgId = DynamicObjectUtils.getPkValue(saleOrder, "settleorgid");
			final long channelId = DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid");
			OcdbdMoneyRuleResult ruleResult = getOcdbdMoneyRuleResult(resultMap, settleOrgId, channelId);
            // 初始化订单算法
            SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(saleOrder);
            boolean isEdit = false;
            // Every key is scanned for every loaded order, and only keys whose bill id matches
            // this order act on it.
            for (Map.Entry<String, BigDecimal> qtyEntry : sourceBillNeedChangeQtyMap.entrySet()) {
                long needChangeBillId = Long.parseLong(qtyEntry.getKey().split("_")[0]);
                long needChangeEntryId = Long.parseLong(qtyEntry.getKey().split("_")[1]);
                if (billId == needChangeBillId) {
                    DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                    // A key whose line id is not found on the order is skipped without an error.
                    DynamicObject entry = itemEntry.stream().filter(r -> r.getLong("id") == needChangeEntryId).findFirst().orElse(
                            null);
                    if (entry == null) {
                        continue;
                    }
                    entry.set("approveqty", qtyEntry.getValue()); // 订单明细-核准数量
                    // 订单明细-子明细-下属数量
					DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                    if (subEntryList != null && !subEntryList.isEmpty()) {
                        // Only the first sub-entry gets the new quantity, and its quantities are
                        // recalculated from it.
                        subEntryList.get(0).set("sub_qty", qtyEntry.getValue());
                        saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                    }
                    // The algorithm works by row index, so the 1-based seq is turned into a
                    // 0-based position. This holds only while seq matches the line's place in
                    // itementry.
                    int needChangeRowId = entry.getInt("seq") - 1;

                    // 将折让设置为0
                    itemEntry.get(needChangeRowId).set("recdiscount", BigDecimal.ZERO);
                    // 重新计算数量和基本数量
                    saleOrderAlgo.calQtysByApproveQty(needChangeRowId);
                    saleOrderAlgo.calByQty(needChangeRowId);
                    saleOrderAlgo.calStandardAmount(needChangeRowId);
                    // 批量编辑改写组合商品子明细
                    editCombEntry(saleOrder, needChangeRowId, saleOrderAlgo);
                    isEdit = true;
                }
            }
            if (isEdit) {
                // The snapshot must be taken before setRecEntry overwrites usedamount; the
                // difference between the two is what the account pool is told later.
                saleOrderAlgo.calTotalFields();

                // 重新计算优惠分摊
                setRecDiscountMap(saleOrder, oldRecDiscountMap);
                setRecEntry(saleOrder, ruleResult);
                // 已回款金额
                saleOrder.set("sumrecamount", BigDecimal.ZERO);
                // 设置付款方式
                setPaymentRecEntry(saleOrder, oldRecDiscountMap);
            }
        }
        // 重新计算折让的分摊金额
        calRecDiscount(saleOrderList);
        if (isNeedSave) {
            OperateOption operateOption = CommonUtils.getOperateOption();
            // Sets the ignorereccheck variable on the save operation options.
            operateOption.setVariableValue("ignorereccheck", String.valueOf(true));
            OperationResult saveResult =
                    OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", saleOrderList,
                            operateOption);
            if (!saveResult.isSuccess()) {
                // On a failed save the error text is returned and the account pool is not updated.
                // An empty string means success.
                return OperationResultUtil.getErrorInfoMsg(saveResult);
            }
        }
        // 批量更新回款账户池
        batchEditUpdateRecDiscount(saleOrderList, oldRecDiscountMap);
        return "";
    }

    /**
     * 设置付款方式
     *
     * @param saleOrder
     * @param oldRecDiscountMap
     */
    private static void setPaymentRecEntry(DynamicObject saleOrder, Map<Long, BigDecimal> oldRecDiscountMap) {
        // When the order still has an unreceived amount, it is added to the offset rows with the
        // fixed receipt-offset id whose usedamount before the edit was positive. Example: 30 after
        // re-spreading plus 20 unreceived gives 50.
        BigDecimal sumunrecamount = saleOrder.getBigDecimal("sumunrecamount");
        // 未回款金额大于0，将付款方式的使用金额加上未回款金额
        if (sumunrecamount.compareTo(BigDecimal.ZERO) > 0) {
            DynamicObjectCollection recEntryList =
                    saleOrder.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryList) {
								if (recEntryDynObj.getLong("receiptoffsetid.id") == 1026781817216422912L
								&& oldRecDiscountMap.get(recEntryDynObj.getLong("id")).compareTo(BigDecimal.ZERO) > 0) {
                    recEntryDynObj.set("usedamount",
                            recEntryDynObj.getBigDecimal("usedamount").add(sumunrecamount));
                }

            }
        }
    }

    /**
     * 批量编辑改写组合商品子明细
     *
     * @param saleOrder
     * @param needChangeRowId
     * @param saleOrderAlgo
     */
    public static void editCombEntry(DynamicObject saleOrder, int needChangeRowId,
            SaleOrderAlgorithmForBotp saleOrderAlgo) {
        // Runs only when the edited row is a combined-goods parent. Each later row whose
        // combineparentid equals the parent's id gets parent approveqty × its subitemqty, so a
        // parent of 3 with subitemqty 2 sets the child to 6. That child is then recalculated the
        // same way as the parent.
        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
        DynamicObject entry = itemEntry.get(needChangeRowId);
        // 组合商品
        if (isCombEntry(entry.getDynamicObject("itemid"))) {
            int index = 1;
            long entryId = entry.getLong("id");
            // Rows after the parent up to the end of the collection are scanned. Child rows are
            // not required to follow directly, but rows above the parent are never checked.
            int count = itemEntry.size() - needChangeRowId;
            for (int i = 1; i < count; i++) {
                index = needChangeRowId + i;
                DynamicObject entryDynObj = itemEntry.get(index);
                // 是组合商品的子商品且组合商品的标识关联主商品
                if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                    BigDecimal approveQty = entry.getBigDecimal("approveqty");
                    BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                    entryDynObj.set("approveqty", approveQty.multiply(subItemQty));
                    saleOrderAlgo.calQtysByApproveQty(index);
                    saleOrderAlgo.calByQty(index);
                    saleOrderAlgo.calStandardAmount(index);
                    // 订单明细-子明细-下属数量
                    DynamicObjectCollection subEntryList =
                            entryDynObj.getDynamicObjectCollection("subentryentity");
                    if (subEntryList != null && !subEntryList.isEmpty()) {
                        subEntryList.get(0).set("sub_qty", approveQty.multiply(subItemQty));
                        saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                    }
                }
            }
        }
    }

    /**
     * 设置折让Map
     *
     * @param saleOrder
     * @param recDiscountMap
     */
    private static void setRecDiscountMap(DynamicObject saleOrder, Map<Long, BigDecimal> recDiscountMap) {
        // Stores each offset row's current usedamount by row id; a later row with the same id
        // overwrites the earlier one.
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryList) {
            recDiscountMap.put(recEntryDynObj.getLong("id"), recEntryDynObj.getBigDecimal("usedamount"));
        }
    }

    /**
     * 设置回款信息
     *
     * @param saleOrder
     * @param ruleResult
     */
    public static void setRecEntry(DynamicObject saleOrder, OcdbdMoneyRuleResult ruleResult) {
        // 折让信息
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        // 明细信息
        DynamicObjectCollection itemEntryColl = saleOrder.getDynamicObjectCollection("itementry");

		// 过滤所有的返利返款方式的ID用于后续使用
		Set<Long> accountIdSet = itemEntryColl.stream().filter(dynObj -> "1".equals(
                DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                        "moneyaccountid")).collect(Collectors.toSet());
        // 付款回款行的账户不在明细的返款方式中时，清除其使用金额
        for (DynamicObject recEntryDynObj : recEntryList) {
						if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L
								&& !accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj,
										"accounttypeid"))) {
                recEntryDynObj.set("usedamount", null);
            }
        }
        // 返款方式和明细间的映射
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(
                dynObj -> "1".equals(
                        DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(
                        dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                                "moneyaccountid")));
		Set<Long> accountIds = orderLineTypeMap.keySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            // Lines with no money account are grouped under 0 and skipped.
            if (accountId == 0) {
                continue;
            }

            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // 非组合商品的的金额之和
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream()
					.filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
					.map(dynObj -> dynObj.getBigDecimal("taxamount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList =
					recEntryList.stream().filter(
							dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttypeid") == accountId).collect(
                            Collectors.toList());

            // Only the first offset row for the account is set; usedamount and billamount both
            // become the group total, and the row is marked as enough.
            if (!CommonUtils.isNull(recEntryDynObjList)) {
                DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
                recEntryDynObj.set("usedamount", sumTaxAmount);
                recEntryDynObj.set("billamount", sumTaxAmount);
                recEntryDynObj.set("isenough", Boolean.TRUE);
            }
        }
        // Sum of every line's tax amount, combined parents included, used as the base for the
        // usage limit.
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject itemEntry : itemEntryColl) {
            sumTaxAmount = sumTaxAmount.add(itemEntry.getBigDecimal("taxamount"));
        }
        // Despite the name, this adds up every offset row with a receipt offset whose type is not
        // "2", rebate and manual rows included.
        BigDecimal sumManualUsedAmount = BigDecimal.ZERO;
        for (DynamicObject recEntryDynObj : recEntryList) {
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            if (receiptOffsetDynObj != null && !"2".equals(receiptOffsetDynObj.getString("type"))) {
                sumManualUsedAmount = sumManualUsedAmount.add(usedAmount);
            }
        }
        // Dividing the rate by 100 always ends in a finite decimal, so the scale-less
        // BigDecimal.divide cannot throw. Example: a 30% rate on 1000 gives a limit of 300.
        BigDecimal limitAmount = sumTaxAmount
                .multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
        // The excess over the limit is taken back row by row, in row order, from non-"2" rows
        // whose account is not a rebate-line account. Example: excess 150, rows of 100 and 80: the
        // first drops to 0, leaving 50, and the second drops to 30.
        if (sumManualUsedAmount.compareTo(limitAmount) > 0) {
            BigDecimal balance = sumManualUsedAmount.subtract(limitAmount);
            for (DynamicObject recEntryDynObj : recEntryList) {
                DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
                if (receiptOffsetDynObj != null && !"2".equals(receiptOffsetDynObj.getString("type"))
						&& !accountIds.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"))) {
                    BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                    if (usedAmount.compareTo(balance) >= 0) {
                        recEntryDynObj.set("usedamount", usedAmount.subtract(balance));
                        recEntryDynObj.set("isenough", Boolean.TRUE);
                        break;
                    } else {
                        recEntryDynObj.set("usedamount", BigDecimal.ZERO);
                        recEntryDynObj.set("isenough", Boolean.TRUE);
                        balance = balance.subtract(usedAmount);
                    }
                }
            }

        }
        // 计算回款总额
        BigDecimal sumUsedAmount =
                recEntryList.stream()
                        .filter(obj -> "1".equals(
                                DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
                                || "4".equals(
                                        DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),
                                                "type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // 手工回款冲销
        BigDecimal manualUsedAmount =
                recEntryList
                        .stream().filter(obj -> "3".equals(
                                DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add)
                                .negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumReceivableAmount = saleOrder.getBigDecimal("sumreceivableamount");
        saleOrder.set("sumrecamount", sumUsedAmount);
        saleOrder.set("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));

    }

    /**
     * 获取返利政策的规则参数,如果规则参数没有配置，使用默认规则
     *
     * @param resultMap
     * @param settleOrgId
     * @param channelId
     * @return
     */
    public static OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap,
            long settleOrgId, long channelId) {
        // A fresh default is built on every call: enabled, a 30% amount rate and a zero amount. It
        // is returned when the map is empty or has no entry for this org and channel.
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);

        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        // The key joins settlement org id and channel id with ".", and must match how
        // MoneyUseRuleHelper keys its result map.
        String key = StringUtils.join(".", new Object[]{settleOrgId, channelId});
        OcdbdMoneyRuleResult result = resultMap.get(key);
        if (result != null) {
            return result;
        } else {
            return defaultMoneyRuleVO;
        }
    }

    /**
     * 是否是组合商品
     *
     * @param itemDynObj
     * @return
     */
    private static boolean isCombEntry(DynamicObject itemDynObj) {
        // Reads the item's type id through the "itemtypeid_id" property and compares it as a
        // string with the combined-goods value. A null item counts as not combined.
        if (itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue()
                .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")))) {
            return true;
        }
        return false;
    }

    /**
     * 批量更新回款账户池金额
     *
     * @param saleOrderList
     * @param oldRecDiscountMap
     */
    public static void batchEditUpdateRecDiscount(DynamicObject[] saleOrderList,
            Map<Long, BigDecimal> oldRecDiscountMap) {
        // For each offset row, the snapshot minus the current usedamount is sent to the rebate
        // account pool. A positive change is a release, and a negative one is extra use with
        // updateOccupy off. Example: 50 before and 80 now gives −30, so 30 more is used.
        if (CommonUtils.isNull(saleOrderList)) {
            return;
        }
        List<AccountRecord> accountRecordList = new ArrayList<>(saleOrderList.length);
        for (DynamicObject orderDynObj : saleOrderList) {
            DynamicObjectCollection recEntryColl =
                    orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
				// Rows of an order that had no line edited have no snapshot and send nothing.
				BigDecimal oldUseamount = oldRecDiscountMap.getOrDefault(recEntryDynObj.getLong("id"), usedamount);
                // 占用金额之差
				BigDecimal changeAmount = oldUseamount.subtract(usedamount);
                if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The record is built as a plain sales order, not a change bill; its amount is
                // replaced by the absolute change just below.
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                if (changeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                } else {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                    accountRecord.setUpdateOccupy(false);
                }
                accountRecord.setAmount(changeAmount.abs());
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            // One remote call to Occba_RebateAccountPoolService.batchUpdateRebateAccountList for
            // all orders; its return value is not read.
            DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService",
                    "batchUpdateRebateAccountList", new Object[]{accountRecordList});
        }
    }

    /**
     * 批量提交更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs,
            boolean isBillChange) {
        // Same as the three-argument form with no callback to adjust the records.
        return batchUpdateOccupyAmountBySubmit(orderDynObjs, isBillChange, null);
    }

    /**
     * 批量提交更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @param iAccountRecord
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs,
                                                                    boolean isBillChange, ISetAccountRecord iAccountRecord) {
        // Returns null when there are no orders or nothing to post, and otherwise the result of
        // the account update with any per-bill errors.
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList =
                getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "submit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 批量更新账户池金额
     *
     * @param accountRecordList 账户明细记录
     * @return
     */
    private static OperationResult saleOrderBatchUpdateRebateAccount(List<AccountRecord> accountRecordList) {

        // Each failed ServiceResult becomes an error entry with code saleordererrorcode_001, the
        // failing bill id and the service's message. If every call succeeds, an empty result is
        // returned.
        OperationResult operationResult = new OperationResult();
        List<ServiceResult> serviceResultList =
                BizServiceHelper.batchUpdateRebateAccount(accountRecordList);

        if (!CollectionUtils.isEmpty(serviceResultList)) {

            for (ServiceResult serviceResult : serviceResultList) {

                if (!serviceResult.isSuccess()) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("saleordererrorcode_001", // 销售单更新账户池失败
                            ErrorLevel.Error, serviceResult.getBillId());
                    errorInfo.setMessage(serviceResult.getErrorMsg());
                    operationResult.addErrorInfo(errorInfo);
                }
            }
        }
        return operationResult;
    }

    /**
     * 批量反提交更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs,
            boolean isBillChange) {
        // Same as the three-argument form with no record callback.
        return batchUpdateOccupyAmountByCancel(orderDynObjs, isBillChange, null);
    }

    /**
     * 批量反提交更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @param iAccountRecord
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs,
                                                                    boolean isBillChange, ISetAccountRecord iAccountRecord) {
        // Returns null when there are no orders or no records to post.
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList =
                getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "unsubmit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 批量审核更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs,
            boolean isBillChange) {
        // Same as the three-argument form with no record callback.
        return batchUpdateOccupyAmountByAudit(orderDynObjs, isBillChange, null);
    }

    /**
     * 批量审核更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @param iAccountRecord
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs,
                                                                    boolean isBillChange, ISetAccountRecord iAccountRecord) {
        // Returns null when there are no orders or no records to post.
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList =
                getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "audit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 批量反审核更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs,
            boolean isBillChange) {
        // Same as the three-argument form with no record callback.
        return batchUpdateOccupyAmountByUnAudit(orderDynObjs, isBillChange, null);
    }

    /**
     * 批量反审核更新账户池占用金额
     *
     * @param orderDynObjs
     * @param isBillChange
     * @param iAccountRecord
     * @return
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs,
                                                                    boolean isBillChange, ISetAccountRecord iAccountRecord) {
        // Returns null when there are no orders or no records to post.
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList =
                getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "unaudit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 业务校验时批量更新账户池金额
     *
     * @param orderDynObjs
     * @return
     */
    public static OperationResult batchUpdateAccountAmountByBizValid(DynamicObject[] orderDynObjs) {
        // Posts only the change in usedamount on type "2" offset rows, measured against
        // oldusedamount. The records are built as change-bill records. Example: old 100 and new 60
        // give −40, posted as a release of 40; old 60 and new 100 give a use of 40.
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl =
                    orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                // 使用金额
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal oldUsedAmount = recEntryDynObj.getBigDecimal("oldusedamount");
                // 只处理付款回款且使用金额有变化的行
                if (!"2".equals(DynamicObjectUtils
                        .getString(recEntryDynObj.getDynamicObject("receiptoffsetid"), "type"))
                        || (usedamount.compareTo(BigDecimal.ZERO) <= 0
                                && oldUsedAmount.compareTo(BigDecimal.ZERO) <= 0)
                        || BigDecimal.ZERO.compareTo(usedamount.subtract(oldUsedAmount)) == 0) {
                    continue;
                }
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, true);
                // createAccountRecord set the amount to the current usedamount, so subtracting the
                // old amount leaves the signed change.
                BigDecimal amount = accountRecord.getAmount().subtract(oldUsedAmount);
                accountRecord.setAmount(amount.abs());
                accountRecord.setUpdateOccupy(false);
                accountRecord.setUpdateType(
                        amount.compareTo(BigDecimal.ZERO) > 0 ? AccountUpdateTypeEnum.useAmount.getValue()
                                : AccountUpdateTypeEnum.useAmountRelease.getValue());
                paymentAccountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(paymentAccountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(paymentAccountRecordList);
        }
        return operationResult;
    }

    /**
     * 关闭销售订单时对返利账户进行释放
     *
     * @param billDynObjs
     * @return
     */
    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] billDynObjs) {
        // First releases what each closing order still holds, then does the same for the source
        // sales orders of the orders that CommonUtils.getOperateSuccessDynObjList keeps from that
        // result. Both results are merged into one; null is returned for an empty input.
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        OperationResult operationResult = releaseRebateAccountBySaleOrder(billDynObjs, true);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(
                new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        OperationResult operationSrcBillResult =
                releaseRebateAccountBySourceSaleOrder(successDynObjList, true);
        operationResult.mergeOperateResult(operationSrcBillResult);
        return operationResult;
    }

    /**
     * 反关闭销售订单时对返利账户重新使用
     *
     * @param billDynObjs
     * @return
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] billDynObjs) {
        // Mirror of the close path: the remaining amounts are used again, and source orders that
        // are closed are handled and reopened.
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        OperationResult operationResult = releaseRebateAccountBySaleOrder(billDynObjs, false);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(
                new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        OperationResult operationSrcBillResult =
                releaseRebateAccountBySourceSaleOrder(successDynObjList, false);
        operationResult.mergeOperateResult(operationSrcBillResult);
        return operationResult;
    }

    /**
     * 当前单据对返利账户进行释放
     *
     * @param billDynObjs
     * @param isClose
     * @return
     */
    private static OperationResult releaseRebateAccountBySaleOrder(DynamicObject[] billDynObjs, boolean isClose) {
        // Each order is rebuilt in memory as a new sales order with the same id, lines cut to what
        // is not yet shipped and offsets re-spread. The rebuilt orders' usedamounts are what gets
        // released on close or used again on unclose.
        OperationResult operationResult = new OperationResult();
        if (CommonUtils.isNull(billDynObjs)) {
            return operationResult;
        }
        List<DynamicObject> billDynObjList = new ArrayList<>(billDynObjs.length);
        for (DynamicObject oldOrderDynObj : billDynObjs) {
            DynamicObject newOrderDynObj = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder");
            Set<String> ignoreKeySet = new HashSet<>(1);
            ignoreKeySet.add("itementry");
            ignoreKeySet.add("recentryentity");
            // Lines and offset rows are not copied with the header, because both are rebuilt below
            // with new figures.
            DynamicObjectUtils.copyPropertiesWithOutId(newOrderDynObj, oldOrderDynObj, ignoreKeySet);
            newOrderDynObj.set("id", oldOrderDynObj.getPkValue());
            // 明细信息
            DynamicObjectCollection oldItemEntryColl =
                    oldOrderDynObj.getDynamicObjectCollection("itementry");
            DynamicObjectCollection newItemEntryColl =
                    newOrderDynObj.getDynamicObjectCollection("itementry");
            // The line collection is emptied so seq, set from its size, equals each line's 1-based
            // position.
            newItemEntryColl.clear();
            // 过滤所有的返利返款方式的ID用于后续使用
			Set<Long> accountIdSet = oldItemEntryColl.stream().filter(dynObj -> "1".equals(
                    DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                    .map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                            "moneyaccountid")).collect(Collectors.toSet());
            // 折让信息
            DynamicObjectCollection oldRecEntryColl =
                    oldOrderDynObj.getDynamicObjectCollection("recentryentity");
            DynamicObjectCollection newRecEntryColl =
                    newOrderDynObj.getDynamicObjectCollection("recentryentity");
            // 创建的订单折让信息先将使用金额全部设置为0，后续重新分配使用金额
            for (DynamicObject oldRecEntryDynObj : oldRecEntryColl) {
				DynamicObject newRecEntryDynObj = newRecEntryColl.addNew();
                DynamicObjectUtils.copyPropertiesWithOutId(newRecEntryDynObj, oldRecEntryDynObj);
                newRecEntryDynObj.set("id", oldRecEntryDynObj.getPkValue());
                // Offset rows keep their ids but start at zero; setUsedamountByAccountId fills
                // them again from the new line amounts.
                newRecEntryDynObj.set("usedamount", BigDecimal.ZERO);
            }
            // 初始化订单算法
            SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(newOrderDynObj);
            // 重新设置数量，并处理折让信息
            for (DynamicObject oldEntryDynObj : oldItemEntryColl) {
				DynamicObject newEntryDynObj = newItemEntryColl.addNew();
                DynamicObjectUtils.copyPropertiesWithOutId(newEntryDynObj, oldEntryDynObj);
                newEntryDynObj.set("seq", newItemEntryColl.size());
                // 累计出库基本数量
				BigDecimal outBaseQty = oldEntryDynObj.getBigDecimal("totaloutstockbaseqty");
                // 订单明细的核准基本数量
                BigDecimal baseQty = oldEntryDynObj.getBigDecimal("approvebaseqty");
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal oldQty = oldEntryDynObj.getBigDecimal("approveqty");
                // Partly shipped lines get the unshipped base quantity converted to the line unit;
                // example: 10 approved and 4 shipped convert 6. Unshipped lines keep their
                // quantity. Lines shipped in full or beyond stay at 0.
                if (baseQty.compareTo(outBaseQty) > 0 && BigDecimal.ZERO.compareTo(outBaseQty) != 0) {
					// 出库后重新计算数量
					long materialId = DynamicObjectUtils.getPkValue(oldEntryDynObj, "materialid");
					long unitId = DynamicObjectUtils.getPkValue(oldEntryDynObj, "unit");
					long baseUnitId = DynamicObjectUtils.getPkValue(oldEntryDynObj, "baseunit");
					qty = UnitConvertHelper.calculateDestQty(baseQty.subtract(outBaseQty), materialId,
							baseUnitId, unitId);
                } else if (BigDecimal.ZERO.compareTo(outBaseQty) == 0) {
                    qty = oldQty;
                }
                newEntryDynObj.set("approveqty", qty);
                int rowIndex = newEntryDynObj.getInt("seq") - 1;
                // 返款方式
				long accountId = DynamicObjectUtils.getPkValue(oldEntryDynObj.getDynamicObject("orderlinetypeid"),
                        "moneyaccountid");
                // Lines whose money account is not a rebate-line account, or is unset, keep their
                // offset scaled by new over old quantity to 10 decimals, so 30 at 6 of 10 becomes
                // 18. A zero old quantity gives 0.
                if (!accountIdSet.contains(accountId) || accountId <= 0) {
                    // 不是返款方式，回款折让乘以新旧数量之比
                    newEntryDynObj.set("recdiscount",
							oldQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
							newEntryDynObj.getBigDecimal("recdiscount").multiply(qty).divide(oldQty, 10,
                                    RoundingMode.HALF_UP));
                } else {
                    // 是返款方式，回款折让为0
                    newEntryDynObj.set("recdiscount", BigDecimal.ZERO);
                }
                // 重新计算含税金额等
                saleOrderAlgo.calByQty(rowIndex);

            }
            // 重新设置使用金额
            setUsedamountByAccountId(newOrderDynObj);
            billDynObjList.add(newOrderDynObj);

        }

		return releaseRebateAccountByClose(billDynObjList.toArray(new DynamicObject[billDynObjList.size()]),
				isClose);
    }

    /**
     * 源销售订单对返利账户进行释放
     *
     * @param successDynObjList
     * @return
     */
    private static OperationResult releaseRebateAccountBySourceSaleOrder(
            List<DynamicObject> successDynObjList, boolean isClose) {
        // Collects the source order ids of lines whose source entity is a sales order and loads
        // them. It keeps those that are not closed (on close) or are closed (on unclose), runs the
        // same rebuild and release on them, and then writes their new close status.
        OperationResult operationResult = new OperationResult();
        if (CommonUtils.isNull(successDynObjList)) {
            return operationResult;
        }
        Set<Long> orderIdSet = new HashSet<>(successDynObjList.size());
        for (DynamicObject orderDynObj : successDynObjList) {
            DynamicObjectCollection itemEntryColl =
                    orderDynObj.getDynamicObjectCollection("itementry");
            // The source entity is compared case-insensitively, and lines from other source bill
            // types are ignored.
            orderIdSet.addAll(itemEntryColl.stream().filter(obj -> "ocbsoc_saleorder"
                    .equalsIgnoreCase(DynamicObjectUtils.getStrPkValue(obj, "srcbillentity")))
                    .map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet()));
        }
        if (CommonUtils.isNull(orderIdSet)) {
            return operationResult;
        }

        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] billDynObjs = BusinessDataServiceHelper.load(orderIdSet.toArray(), dataType);
        if (CommonUtils.isNull(billDynObjs)) {
            return operationResult;
        }
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(billDynObjs);
        if (isClose) {
            // 关闭时，只释放没有关闭的销售单
			billDynObjList = billDynObjList.stream().filter(
					obj -> !CloseStatus.CLOSED.toString().equals(obj.getString("closestatus")))
                    .collect(Collectors.toList());
        } else {
            // 反关闭时，只处理关闭状态的销售单
			billDynObjList = billDynObjList.stream().filter(
					obj -> CloseStatus.CLOSED.toString().equals(obj.getString("closestatus")))
                    .collect(Collectors.toList());

        }

		operationResult = releaseRebateAccountBySaleOrder(
				billDynObjList.toArray(new DynamicObject[billDynObjList.size()]), isClose);
        // The status is written with one batched SQL update on the DRP route, not through a save
        // operation. It runs for every filtered order whatever the release result holds.
        String sql = "UPDATE T_OCBSOC_ORDER SET fclosestatus=?,fcloserid=?,fclosetime=? WHERE FID=?";
        long userId = UserUtil.getCurrUserId();
        Date nowDate = KDDateUtils.now();
        List<Object[]> paramsList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject billDynObj : billDynObjList) {
            Object[] paramObj = new Object[4];
            // Close stores CLOSED with the current user and time; unclose stores NORMAL, closer 0
            // and a null time.
            paramObj[0] = isClose ? CloseStatus.CLOSED.toString() : CloseStatus.NORMAL.toString();
            paramObj[1] = isClose ? userId : 0L;
            paramObj[2] = isClose ? nowDate : null;
            paramObj[3] = billDynObj.getLong("id");
            paramsList.add(paramObj);
        }
        if (!CommonUtils.isNull(paramsList)) {
            DB.executeBatch(DBRouteConst.DRP, sql, paramsList);
        }
        return operationResult;
    }

    /**
     * 基于返款方式设置使用金额
     *
     * @param orderDynObj
     */
    private static void setUsedamountByAccountId(DynamicObject orderDynObj) {
        // Each rebate account's first offset row gets usedamount and billamount equal to the
        // non-combined tax total of its lines. On a fully paid order, the first row with the fixed
        // receipt-offset id also gets the non-rebate, non-combined tax total added. Example:
        // rebate lines of 40 and other lines of 60 set 40 on the account's row and 60 on that row.
        DynamicObjectCollection itemEntryColl =
                orderDynObj.getDynamicObjectCollection("itementry");
        // 返款方式和明细间的映射
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(
                dynObj -> "1".equals(
                        DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(
                        dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                                "moneyaccountid")));
        // 折让信息
        DynamicObjectCollection recEntryColl =
                orderDynObj.getDynamicObjectCollection("recentryentity");
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {
                continue;
            }

            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // 非组合商品的的金额之和
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream()
					.filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
					.map(dynObj -> dynObj.getBigDecimal("taxamount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList =
					recEntryColl.stream().filter(
							dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttypeid") == accountId).collect(
                            Collectors.toList());

            if (!CommonUtils.isNull(recEntryDynObjList)) {
                DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
                recEntryDynObj.set("usedamount", sumTaxAmount);
                recEntryDynObj.set("billamount", sumTaxAmount);
            }
        }
        // 已完成回款，处理付款回款的使用金额
        if (SaleOrderReceStatus.ALREADY_RECE.getFlagStr().equals(orderDynObj.getString("paystatus"))) {

            // 非组合商品、非返款方式的金额之和
			BigDecimal sumReceivableAmount = itemEntryColl.stream().filter(
					dynObj -> !"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
								"offsettype"))
							&& !isCombEntry(dynObj.getDynamicObject("itemid")))
									.map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,
											BigDecimal::add);
            for (DynamicObject recEntryDynObj : recEntryColl) {
						if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L) {
                    recEntryDynObj.set("usedamount",
                            recEntryDynObj.getBigDecimal("usedamount").add(sumReceivableAmount));
                    // Only the first matching row receives the amount.
                    break;
                }
            }
        }

    }

    /**
     * 销售订单关闭或反关闭时，更新返利账户池的使用金额
     *
     * @param billDynObjs
     * @param isClose
     * @return
     */
    private static OperationResult releaseRebateAccountByClose(DynamicObject[] billDynObjs, boolean isClose) {
        // Every offset row with a non-zero usedamount becomes one record for that amount with
        // updateOccupy off. Close posts it as a use release and unclose as a use. An empty result,
        // never null, is returned when nothing is posted.
        List<AccountRecord> accountRecordList = new ArrayList<>(billDynObjs.length);
        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection recEntryColl =
                    orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                // 使用金额
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                if (usedamount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
				accountRecord.setUpdateType(isClose ? AccountUpdateTypeEnum.useAmountRelease.getValue() :
						AccountUpdateTypeEnum.useAmount.getValue());
                accountRecord.setUpdateOccupy(false);
                accountRecord.setAmount(usedamount);
                accountRecordList.add(accountRecord);
            }
        }
        OperationResult operationResult = new OperationResult();
        // 更新账户池
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 销售订单相关操作获取账户池明细
     *
     * @param orderDynObjs
     * @param isBillChange
     * @param iAccountRecord
     * @param operatorStr
     * @return
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs, boolean isBillChange,
            ISetAccountRecord iAccountRecord, String operatorStr) {
        // 付款回款的账户池明细
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);

        // Unsubmit counts as a submit-stage operation, and unaudit is passed on as its own flag.
        // Together they decide which payment rows are included and whether submit-time amount
        // checks apply.
        boolean isSubmit = "submit".equals(operatorStr) || "unsubmit".equals(operatorStr);

        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange,
                "unaudit".equals(operatorStr), isSubmit, paymentAccountRecordList, iAccountRecord);

		// 提交，占用
		// 撤销提交，释放占用
		// 审核，使用
		// 反审核，释放使用
		// 变更单金额小于0时：审核，释放使用；反审核，使用
        AccountUpdateTypeEnum updateType = AccountUpdateTypeEnum.amountOccupy;
        switch (operatorStr) {
        case "submit":
            updateType = AccountUpdateTypeEnum.amountOccupy;
            break;
        case "unsubmit":
            updateType = AccountUpdateTypeEnum.amountRelease;
            break;
        case "audit":
            updateType = AccountUpdateTypeEnum.useAmount;
            break;
        case "unaudit":
            updateType = AccountUpdateTypeEnum.useAmountRelease;
            break;
        default:
            break;
        }
        for (AccountRecord accountRecord : accountRecordList) {
            // On a change bill, a negative amount on audit or unaudit is posted as its absolute
            // value with the opposite use type. For submit or unsubmit, isCanCreateRecord already
            // blocks amounts of zero or less.
            if (isBillChange && accountRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                accountRecord.setAmount(accountRecord.getAmount().abs());
                if ("audit".equals(operatorStr)) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                } else if ("unaudit".equals(operatorStr)) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                }
            } else {
                accountRecord.setUpdateType(updateType.getValue());
            }
        }
        // Every payment record is in both lists, because the six-argument overload appends
        // paymentAccountRecordList to the returned list. This loop runs after the one above, so
        // for payment rows its update type always wins; of the negative bill-change handling
        // above only the absolute amount stays.
        for (AccountRecord accountRecord : paymentAccountRecordList) {
            // 提交，使用
            // 反提交，释放使用
            if ("submit".equals(operatorStr)) {
                updateType = AccountUpdateTypeEnum.useAmount;
            } else if ("unsubmit".equals(operatorStr)) {
                updateType = AccountUpdateTypeEnum.useAmountRelease;
            }
            accountRecord.setUpdateType(updateType.getValue());
        }
        return accountRecordList;
    }

    /**
     * Builds one record per offset row that passes isCanCreateRecord. Non-payment rows go to the
     * returned list. Payment rows (type "2") go to paymentAccountRecordList, with updateOccupy
     * off, when the order's money timing matches the stage. That list is appended to the result,
     * so the caller's list and the result share those records.
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs,
            boolean isBillChange, boolean isUnAudit, boolean isSubmit,
            List<AccountRecord> paymentAccountRecordList, ISetAccountRecord iAccountRecord) {
        List<AccountRecord> accountRecordList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl =
                    orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                if (isCanCreateRecord(recEntryDynObj, isBillChange, isSubmit)) {
                    AccountRecord accountRecord =
                            createAccountRecord(orderDynObj, recEntryDynObj, isBillChange);
                    // Unaudit on a change bill leaves the occupied amount untouched.
                    if (isUnAudit && isBillChange) {
                        accountRecord.setUpdateOccupy(false);
                    }
                    if (iAccountRecord != null) {
                        // The optional callback may adjust each record with its order before it is
                        // sorted into a list.
                        iAccountRecord.setAccountRecord(accountRecord, orderDynObj);
                    }
                    // 回款方式类型为付款回款
                    if ("2".equals(DynamicObjectUtils
                            .getString(recEntryDynObj.getDynamicObject("receiptoffsetid"), "type"))) {
                        String value = DynamicObjectUtils.getString(orderDynObj, "updatemoneytime");
                        // 提交或反提交
                        if (((isSubmit || isUnAudit) && ControlTimeEnum.SUBMIT.getValue().equals(value))
                        // 审核或反审核
                                || (!isSubmit && ControlTimeEnum.AUDIT.getValue().equals(value))) {
                            accountRecord.setUpdateOccupy(false);
                            paymentAccountRecordList.add(accountRecord);
                        }
                    } else {
                        accountRecordList.add(accountRecord);
                    }
                }
            }
        }
        accountRecordList.addAll(paymentAccountRecordList);
        return accountRecordList;
    }

    /**
     * Returns false for a zero usedamount, for change-bill rows with a source row id, and for rows
     * with no account type. On submit and unsubmit it also returns false for amounts of zero or
     * less. Negative amounts pass only for audit and unaudit.
     */
    private static boolean isCanCreateRecord(DynamicObject recEntryDynObj, boolean isBillChange,
            boolean isSubmit) {
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        if (usedamount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        } else {
            boolean isCreateRecord = true;
            if (isBillChange) {
                // 变更单中来源主键大于0的行不生成记录
                if (recEntryDynObj.getLong("recentrysrcid") > 0) {
                    isCreateRecord = false;
                }
            }
            if (!isCreateRecord) {
                return false;
            }
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid") > 0) {
                // 提交时使用金额不大于0，不生成记录
                if (isSubmit && BigDecimal.ZERO.compareTo(usedamount) >= 0) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Fills the record from the order header and one offset row, with the row's usedamount as the
     * signed amount. Change bills are tagged "D" with the change bill number, and plain orders "B"
     * with the order number. A positive sale channel selects the channel pool; otherwise the brand
     * pool is keyed by the balance channel's customer and the settlement org.
     */
    private static AccountRecord createAccountRecord(DynamicObject orderDynObj,
            DynamicObject recEntryDynObj, boolean isBillChange) {
        // 账户池明细
        AccountRecord accountRecord = new AccountRecord();
        if (isBillChange) {
            accountRecord.setBillType("D");
            accountRecord.setBillEntity("ocbsoc_xsaleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("changebillno"));
        } else {
            accountRecord.setBillType("B");
            accountRecord.setBillEntity("ocbsoc_saleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("billno"));
        }
        accountRecord.setChannelId(
                DynamicObjectUtils.getPkValue(orderDynObj, "balancechannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(orderDynObj));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntryDynObj));
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"));
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        accountRecord.setAmount(usedamount);
        accountRecord
                .setCurrencyId(DynamicObjectUtils.getPkValue(orderDynObj, "settlecurrencyid"));
        // Only lines whose money account equals this row's account type are listed, so the pool
        // sees the items behind the amount.
        accountRecord.setSupList(getItemSupList(orderDynObj.getDynamicObjectCollection("itementry"),
                accountRecord.getAccountType()));
        long saleChannelId = DynamicObjectUtils.getPkValue(orderDynObj, "salechannelid");
        if (saleChannelId > 0) {
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        } else {
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
            accountRecord.setCustomerId(DynamicObjectUtils
                    .getPkValue(orderDynObj.getDynamicObject("balancechannelid"), "customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(orderDynObj, "settleorgid"));
        }
        return accountRecord;
    }

    /**
     * 获取商品信息集合
     *
     * @param itemEntryColl
     * @param moneyAccountId
     * @return
     */
    private static List<ItemSup> getItemSupList(DynamicObjectCollection itemEntryColl,
            long moneyAccountId) {
        // 商品信息
		List<ItemSup> supList = itemEntryColl.stream().filter(
				dynObj -> moneyAccountId == DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
						"moneyaccountid") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils
								.getPkValue(dynObj.getDynamicObject("itemid"), "itemtypeid"))
				.map(dynObj -> {
                    ItemSup itemSup = new ItemSup();
					itemSup.setItemId(DynamicObjectUtils.getPkValue(dynObj, "itemid"));
					itemSup.setMaterialId(DynamicObjectUtils.getPkValue(dynObj, "materialid"));
                    itemSup.setAuxptyId(DynamicObjectUtils.getPkValue(dynObj, "auxptyid"));
                    itemSup.setUnitId(DynamicObjectUtils.getPkValue(dynObj, "unit"));
                    itemSup.setUpdateQty(dynObj.getBigDecimal("approveqty"));
					return itemSup;
				}).collect(Collectors.toList());
        return supList;
    }

    /**
     * Refreshes the first offset row with the fixed receipt-offset id, or appends one if the order
     * has none. On a received order the row takes the positive unreceived amount; otherwise it
     * takes the check result's used amount. Its enough flag and tip text are then set from the
     * used and bill amounts.
     */
    private static void createDefaultPaymentRecEntry(DynamicObject billDynObj,
            OrderRecCheckResult orderRecCheckResult) {
        DynamicObjectCollection recEntryColl =
                billDynObj.getDynamicObjectCollection("recentryentity");
        // 是否存在付款回款方式
        boolean isExistPayment = false;
        int amountPrecision = 2;
        DynamicObject currency = billDynObj.getDynamicObject("settlecurrencyid");
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }
        for (DynamicObject recEntryDynObj : recEntryColl) {
						if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") != 1026781817216422912L) {
                // 不是付款回款方式
                continue;
            }
            // On a received order with nothing left unreceived, the row keeps its existing
            // usedamount.
            if (SaleOrderReceStatus.ALREADY_RECE.getFlagStr().equals(billDynObj.getString("paystatus"))) {
                // 使用未回款金额
                BigDecimal sumUnRecAmount = billDynObj.getBigDecimal("sumunrecamount");
                if (sumUnRecAmount.compareTo(BigDecimal.ZERO) > 0) {
                    recEntryDynObj.set("usedamount", sumUnRecAmount);
                }
            } else {
                recEntryDynObj.set("usedamount", orderRecCheckResult.getUsedAmount());
            }
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");

            boolean isEnough = recEntryDynObj.getBoolean("isenough");

            BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");

            // An enough row whose amount drops to zero loses its tip and is marked not enough. A
            // row that now uses exactly its non-zero bill amount is marked enough with a balance
            // tip.
            if (isEnough && BigDecimal.ZERO.compareTo(usedAmount) == 0) {
                recEntryDynObj.set("tipmsg", null);
                recEntryDynObj.set("isenough", Boolean.FALSE);
            } else if (!isEnough && usedAmount.compareTo(billAmount) == 0
					&& BigDecimal.ZERO.compareTo(usedAmount) != 0) {
                recEntryDynObj.set("tipmsg", "余额充足");
                recEntryDynObj.set("isenough", Boolean.TRUE);
            }
            // 订单超额，设置提示信息
            if (billAmount.compareTo(BigDecimal.ZERO) > 0
                    && (BigDecimal.ZERO.compareTo(usedAmount) == 0)) {

                String tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元",
					billAmount.subtract(orderRecCheckResult.getAvailableBalanceAmount())
						.setScale(amountPrecision));
                recEntryDynObj.set("tipmsg", tipMsg);
                recEntryDynObj.set("isenough", Boolean.FALSE);
            }
            isExistPayment = true;
            break;
        }
        if (!isExistPayment) {
            // The appended row takes the next seq and loads its receipt offset and account type by
            // fixed ids. Its usedamount is the check result's used amount.
            DynamicObject recEntryDynObj =
                    new DynamicObject(recEntryColl.getDynamicObjectType());
            recEntryDynObj.set("seq", recEntryColl.size() + 1);
            recEntryDynObj.set("receiptoffsetid", BusinessDataServiceHelper.loadSingle(1026781817216422912L,
                    "ocdbd_receiptoffset"));
            recEntryDynObj.set("accounttypeid", BusinessDataServiceHelper.loadSingle(1176015964144286720L,
				"ocdbd_incentiveaccount"));
            recEntryDynObj.set("usedamount", orderRecCheckResult.getUsedAmount());
            recEntryColl.add(recEntryDynObj);
        }
    }

    /**
     * 参与分摊的折让已使用金额减去手工冲销的已使用金额
     *
     * @param recEntryColl
     * @return
     */
    private static BigDecimal getRecEntitySumUsedAmount(DynamicObjectCollection recEntryColl) {
        // 参与分摊、无单据金额且非手工冲销的已使用金额之和
        BigDecimal sumUsedAmount =
                recEntryColl.stream()
                        .filter(obj -> obj.getBoolean("isshareoffset")
                                && obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) == 0
                                && !"3".equals(
                                        obj.getDynamicObject("receiptoffsetid").getString("type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 参与分摊的手工冲销
        BigDecimal manualUsedAmount =
                recEntryColl.stream()
                        .filter(obj -> obj.getBoolean("isshareoffset") && "3"
                                .equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add)
                                .negate();
        return sumUsedAmount.add(manualUsedAmount);
    }

    /**
     * 设置明细的优惠分摊金额
     *
     * @param entryColl
     * @param orderAlgo
     * @param sumUsedAmount
     * @param sumreceivableamount
     * @param amountPrecision
     */
    private static void setEntryRecDiscount(List<DynamicObject> entryColl,
            SaleOrderAlgorithmForBotp orderAlgo, BigDecimal sumUsedAmount,
			BigDecimal sumreceivableamount, int amountPrecision) {
        // Lines are sorted by taxprice ascending, so the line with the highest price takes the
        // remainder. Each non-combined line gets taxamount × sumUsedAmount / sumreceivableamount,
        // rounded half-up. Example: 100 spread over lines of 100 and 200 out of 300 gives 33.33,
        // then 100 − 33.33 = 66.67.
        BigDecimal sumRecdiscount = BigDecimal.ZERO;
        entryColl = entryColl.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice")))
                .collect(Collectors.toList());
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            // 不分摊组合商品主商品
            DynamicObject itemDynObj = entryColl.get(i).getDynamicObject("itemid");
            // Combined-goods parents get nothing and are not counted in the running total.
            if (itemDynObj == null || !GoodsTypeEnum.COMBINEGOODS.getValue()
                    .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")))) {
                BigDecimal recdiscount;
                if (i == size - 1) {
                    // 最后一行取剩余的折让金额
                    recdiscount = sumUsedAmount.subtract(sumRecdiscount);
                } else {
                    // A zero receivable total would make the division fail, so every line except
                    // the last then gets zero.
                    recdiscount = sumreceivableamount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                            : entryColl.get(i).getBigDecimal("taxamount")
							.multiply(sumUsedAmount)
							.divide(sumreceivableamount, amountPrecision, RoundingMode.HALF_UP);
                }
                entryColl.get(i).set("recdiscount", recdiscount);
                // The sorted list is a subset, so the row index for the algorithm comes from the
                // line's own seq, not its place in the list.
                orderAlgo.calByEntryChange("recdiscount", entryColl.get(i).getInt("seq") - 1);
                sumRecdiscount = sumRecdiscount.add(recdiscount);
            }
        }
    }

    /**
     * Rebate lines (offset type "1") with a positive tax amount, excluding combined goods, are
     * grouped by money account. Each group shares the shared, type "1", positive-bill-amount
     * offset rows booked against that account, in proportion to tax amount over the group's total.
     */
    private static void setEntryRecDiscountByOrderLineType(List<DynamicObject> entryColl,
									DynamicObjectCollection recEntryColl,
            SaleOrderAlgorithmForBotp orderAlgo, int amountPrecision) {
        // 返款方式对应的明细
        Map<Long, List<DynamicObject>> orderLineTypeMap = entryColl.stream().filter(dynObj ->
        // 只取金额大于0、返款类型的非组合商品
        dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 && "1".equals(
                DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
                && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils
                        .getPkValue(dynObj.getDynamicObject("itemid"), "itemtypeid"))
                .collect(Collectors.groupingBy(
                        dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                                "moneyaccountid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long moneyAccountId = entry.getKey();
            // 折让金额
            BigDecimal sumUsedAmount =
                    recEntryColl.stream()
                            .filter(obj -> obj.getBoolean("isshareoffset")
                                    && obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) > 0
                                    && "1".equals(obj.getDynamicObject("receiptoffsetid").getString("type"))
                                    && moneyAccountId == DynamicObjectUtils.getPkValue(obj, "accounttypeid"))
                            .map(obj -> obj.getBigDecimal("usedamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 成交金额
			BigDecimal sumreceivableamount = entry.getValue().stream()
                    .map(obj -> obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            setEntryRecDiscount(entry.getValue(), orderAlgo, sumUsedAmount, sumreceivableamount,
                    amountPrecision);
        }
    }

    /**
     * 设置核价税额
     *
     * @param entryDynObj
     * @param sumKneadTaxAmount
     * @param sumStandardAmount
     * @param amountPrecision
     */
    private static void setKneadtaxamount(DynamicObject entryDynObj, BigDecimal sumKneadTaxAmount,
            BigDecimal sumStandardAmount, int amountPrecision) {
        // Shares a line's knead tax amount and standard amount over its sub-entries in proportion
        // to sub_qty / approveqty, and the last sub-entry takes what is left. Example: 10.00 over
        // sub quantities 1 and 2 of 3 gives 3.33, then 6.67. A line without sub-entries is left
        // unchanged.
        BigDecimal kneadTaxAmount = BigDecimal.ZERO;
        // 已使用的核价税额
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        BigDecimal standardAmount = BigDecimal.ZERO;
        // 已使用的成交标准金额
        BigDecimal useStandardAmount = BigDecimal.ZERO;
        // 子明细
        DynamicObjectCollection subPlanEntryColl =
                entryDynObj.getDynamicObjectCollection("subentryentity");
        int size = subPlanEntryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject subPlanEntryDynObj = subPlanEntryColl.get(i);
            // 最后一行
            if (i == size - 1) {
                kneadTaxAmount = sumKneadTaxAmount.subtract(useKneadTaxAmount);
                standardAmount = sumStandardAmount.subtract(useStandardAmount);
            } else {
                // 下属数量/数量*核价税额
                BigDecimal subqty = subPlanEntryDynObj.getBigDecimal("sub_qty");
                BigDecimal approveqty = entryDynObj.getBigDecimal("approveqty");
                kneadTaxAmount = sumKneadTaxAmount.multiply(subqty).divide(approveqty, amountPrecision,
                        RoundingMode.HALF_UP);
                standardAmount = sumStandardAmount.multiply(subqty).divide(approveqty, amountPrecision,
                        RoundingMode.HALF_UP);
            }
            subPlanEntryDynObj.set("kneadtaxamount", kneadTaxAmount);
            // 子明细成交标准金额
            subPlanEntryDynObj.set("substandardamount", standardAmount);
            useKneadTaxAmount = useKneadTaxAmount.add(kneadTaxAmount);
            useStandardAmount = useStandardAmount.add(standardAmount);
        }

    }
}
