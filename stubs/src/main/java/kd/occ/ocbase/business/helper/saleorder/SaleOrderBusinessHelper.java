// Stand-in for the base module: sale-order defaults, lookups and checks computed from the store's records.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.occba.service.Occba_RebateAccountPoolService;
import kd.occ.ococic.service.SharedInventoryService;

public class SaleOrderBusinessHelper {

	// Row defaults (line type, tax rate, channels, date); the quantities in base and assist units, the list
	// prices with the amounts at them (a loaded order has no discounts yet) and the receivable, and under
	// supply relation A the delivery plan of each row but combination parents.
	public static void autoLoadSaleOrderData(DynamicObject bill, Boolean isLoadDefault, Boolean isCalQty) {
		BigDecimal receivable = BigDecimal.ZERO;
		for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
			if (Boolean.TRUE.equals(isLoadDefault)) {
				loadRowDefault(bill, row);
			}
			if (Boolean.TRUE.equals(isCalQty)) {
				calRowQty(row);
				calRowAmount(bill, row);
				if (GoodsTypeEnum.COMBINEGOODS.getValue().equals(row.getString("itemid.itemtypeid"))) {
					continue;
				}
				receivable = receivable.add(row.getBigDecimal("taxamount"));
				if ("A".equals(bill.getString("supplyrelation"))) {
					inventoryMatchByEntry(bill, row, false);
				}
			}
		}
		if (Boolean.TRUE.equals(isCalQty)) {
			bill.set("sumreceivableamount", receivable);
			bill.set("sumunrecamount", receivable.subtract(bill.getBigDecimal("sumrecamount")));
		}
	}

	// The row's list price (a child's share of its parent's), and its amounts at that price.
	private static void calRowAmount(DynamicObject bill, DynamicObject row) {
		BigDecimal taxPrice = row.getLong("combineparentid") == 0L ? SaleOrderFetchTaxPriceForm.listPrice(bill, row)
				: bill.getDynamicObjectCollection("itementry").stream()
						.filter(parent -> parent.getLong("id") == row.getLong("combineparentid")).findFirst()
						.map(parent -> SaleOrderFetchTaxPriceForm.childTaxPrice(parent.getBigDecimal("taxprice"), row))
						.orElse(null);
		if (taxPrice == null) {
			return;
		}
		DynamicObject currency = bill.getDynamicObject("settlecurrencyid");
		int precision = currency == null ? 2 : currency.getInt("amtprecision");
		BigDecimal onePlusRate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").movePointLeft(2));
		BigDecimal taxAmount = row.getBigDecimal("approveqty").multiply(taxPrice).setScale(precision, RoundingMode.HALF_UP);
		BigDecimal tax = taxAmount.multiply(onePlusRate.subtract(BigDecimal.ONE)).divide(onePlusRate, precision,
				RoundingMode.HALF_UP);
		row.set("taxprice", taxPrice);
		row.set("actualtaxprice", taxPrice);
		row.set("price", taxPrice.divide(onePlusRate, currency == null ? 10 : currency.getInt("priceprecision"),
				RoundingMode.HALF_UP));
		row.set("taxamount", taxAmount);
		row.set("tax", tax);
		row.set("amount", taxAmount.subtract(tax));
	}

	private static void loadRowDefault(DynamicObject bill, DynamicObject row) {
		setIfEmpty(row, "orderlinetypeid", getDefaultOrderlinetypeId());
		if (row.getLong("taxrateid") == 0L && row.getLong("materialid.taxrate") > 0L) {
			row.set("taxrateid", row.getLong("materialid.taxrate"));
			row.set("taxrate", row.getBigDecimal("taxrateid.taxrate"));
		}
		setIfEmpty(row, "entryreceivechannelid", bill.getLong("orderchannelid"));
		setIfEmpty(row, "invoicechannelid", bill.getLong("balancechannelid"));
		setIfEmpty(row, "paychannelid", bill.getLong("orderchannelid.paychannel"));
		if (row.get("entryrequestdate") == null) {
			row.set("entryrequestdate", bill.get("requestdate"));
		}
	}

	private static void setIfEmpty(DynamicObject row, String field, long id) {
		if (row.getLong(field) == 0L) {
			row.set(field, id);
		}
	}

	private static void calRowQty(DynamicObject row) {
		long material = row.getLong("materialid");
		long unit = row.getLong("unit");
		BigDecimal qty = row.getBigDecimal("approveqty");
		BigDecimal reqQty = row.getBigDecimal("reqqty");
		row.set("approvebaseqty", convert(qty, material, unit, row.getLong("baseunit")));
		row.set("reqbaseqty", convert(reqQty, material, unit, row.getLong("baseunit")));
		row.set("approveassistqty", convert(qty, material, unit, row.getLong("assistunitid")));
		row.set("assistreqqty", convert(reqQty, material, unit, row.getLong("assistunitid")));
	}

	// Zero without a destination unit.
	private static BigDecimal convert(BigDecimal qty, long material, long unit, long destUnit) {
		return destUnit == 0L ? BigDecimal.ZERO : UnitConvertHelper.calculateDestQty(qty, material, unit, destUnit);
	}

	// The accounting system (exratetable, basecurrrency) of the settle org, null if none.
	public static DynamicObject getAccountingSysbase(long settleOrgId) {
		return Store.rows("bd_accountingsysbase").stream().filter(r -> r.getLong("org") == settleOrgId).findFirst()
				.orElse(null);
	}

	// The available balance of the rebate account of the account type (0 without one).
	public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId,
			long saleChannelId, long currencyId, long accountId) {
		return Occba_RebateAccountPoolService.availableBalance(Occba_RebateAccountPoolService.findAccount(settleOrgId,
				customerId, channelId, saleChannelId, currencyId, accountId));
	}

	// The channel's sale-org rows (saleorg, saler, department) of the sale org.
	public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject channel, long saleOrgId) {
		if (channel == null) {
			return new ArrayList<>();
		}
		return channel.getDynamicObjectCollection("salerentry").stream().filter(r -> r.getLong("saleorg") == saleOrgId)
				.collect(Collectors.toList());
	}

	// {id, contactname, telephone, address, address2} of the channel's default address (else its
	// first), null if it has none.
	public static Map<Object, Object> getDefaultChannelAddress(long channelId, IPageCache pageCache) {
		DynamicObject address = Store.rows("ocdbd_address").stream().filter(r -> r.getLong("orderchannel") == channelId)
				.min(Comparator.comparing((DynamicObject r) -> !r.getBoolean("isdefault"))).orElse(null);
		if (address == null) {
			return null;
		}
		Map<Object, Object> map = new HashMap<>();
		map.put("id", address.getLong("id"));
		for (String field : new String[] { "contactname", "telephone", "address", "address2" }) {
			map.put(field, address.getString(field));
		}
		return map;
	}

	// The channel's default warehouse that has an ERP warehouse, 0 if none.
	public static long getDefaultErpChanelWarehouse(long channelId) {
		return Store.rows("ocdbd_channelwarehouse").stream()
				.filter(r -> r.getLong("ownerchannelid") == channelId && r.getLong("erpwarehouseid") > 0L
						&& r.getBoolean("isdefault"))
				.mapToLong(r -> r.getLong("id")).findFirst().orElse(0L);
	}

	public static long getDefaultOrderlinetypeId() {
		return Store.rows("ocdbd_orderlinetype").stream().filter(r -> r.getBoolean("isdefault"))
				.mapToLong(r -> r.getLong("id")).findFirst().orElse(0L);
	}

	// {use the promotion discount, keep the price discount}. Customer type: the larger discount
	// wins; company type: the smaller one; any other type keeps both.
	public static boolean[] getDiscountType(String discountType, BigDecimal priceDiscount, BigDecimal planeDeductAmount) {
		int c = planeDeductAmount.compareTo(priceDiscount);
		if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			return new boolean[] { c >= 0, c < 0 };
		}
		if (PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			return new boolean[] { c <= 0, c > 0 };
		}
		return new boolean[] { true, true };
	}

	// Null when a currency is missing, 1 for the same currency, else the table's rate of the date.
	public static BigDecimal getExchangeRate(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date date) {
		if (srcCurrencyId == 0L || destCurrencyId == 0L) {
			return null;
		}
		if (srcCurrencyId == destCurrencyId) {
			return BigDecimal.ONE;
		}
		return BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, destCurrencyId, date);
	}

	// Planned deduction of the promotion rows summed by item row id.
	public static Map<Long, BigDecimal> getPlaneDeductAmountMap(DynamicObjectCollection promotionRows) {
		Map<Long, BigDecimal> map = new HashMap<>();
		for (DynamicObject row : promotionRows) {
			map.merge(row.getLong("orderentryid"), row.getBigDecimal("planedeductamount"), BigDecimal::add);
		}
		return map;
	}

	// The enabled receipt offsets: id, type, moneyaccountid.
	public static DynamicObjectCollection getReceiptOffsetDynObjColl() {
		return QueryServiceHelper.query("ocdbd_receiptoffset", "id, type, moneyaccountid",
				new QFilter("enable", "=", "1").toArray());
	}

	// The nearest superior org of the department in the region org pattern, 0 if none.
	public static long getRegionidByDepartment(long departmentId) {
		long pattern = (Long) SysParamsUtil.getOrgPatternId();
		for (long orgId : OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId)) {
			DynamicObject org = Store.find("bos_org", orgId);
			if (org != null && pattern > 0L && org.getLong("orgpattern") == pattern) {
				return orgId;
			}
		}
		return 0L;
	}

	// Rebuilds the row's plan rows from the stock that the shared inventory allots (the rest on a
	// row without warehouse); a sale org without inventory match gets one row. Imported plan rows
	// are kept. Null when nothing was matched.
	public static InventoryMatchResultVO inventoryMatchByEntry(DynamicObject bill, DynamicObject row, boolean isImport) {
		DynamicObjectCollection planRows = row.getDynamicObjectCollection("subentryentity");
		if (isImport && !planRows.isEmpty()) {
			return null;
		}
		planRows.clear();
		BigDecimal qty = row.getBigDecimal("approveqty");
		if (row.getLong("itemid") == 0L || qty.signum() <= 0) {
			return null;
		}
		BigDecimal baseQty = convert(qty, row.getLong("materialid"), row.getLong("unit"), row.getLong("baseunit"));
		if (!CustomerParamsUtil.isInventoryMatch(bill.getLong("saleorgid"))) {
			addPlanRow(row, 0L, 0L, baseQty);
			fixLastPlanRow(row, baseQty);
			return null;
		}
		JSONObject result = SharedInventoryService
				.matchDistributionWarehouse(List.of(SaleOrderMatchInventoryHelper.param(row, baseQty))).get(0);
		BigDecimal rest = baseQty;
		for (Object o : result.getJSONArray("warehouses")) {
			JSONObject warehouse = (JSONObject) o;
			addPlanRow(row, warehouse.getLongValue("stockOrgId"), warehouse.getLongValue("warehouseId"),
					warehouse.getBigDecimal("qty"));
			rest = rest.subtract(warehouse.getBigDecimal("qty"));
		}
		if (rest.signum() > 0) {
			addPlanRow(row, 0L, 0L, rest);
		}
		fixLastPlanRow(row, baseQty);
		return SaleOrderMatchInventoryHelper.toResult(result);
	}

	private static void addPlanRow(DynamicObject row, long stockOrgId, long warehouseId, BigDecimal baseQty) {
		DynamicObject plan = row.getDynamicObjectCollection("subentryentity").addNew();
		setDeliverPlanEntry(plan, row);
		plan.set("sub_stockorgid", stockOrgId);
		plan.set("sub_warehouseid", warehouseId);
		long material = row.getLong("materialid");
		plan.set("sub_baseqty", baseQty);
		plan.set("sub_qty", convert(baseQty, material, row.getLong("baseunit"), row.getLong("unit")));
		plan.set("sub_assistqty", convert(baseQty, material, row.getLong("baseunit"), row.getLong("assistunitid")));
	}

	// The last plan row takes what the others leave of the row's quantities, so they add up.
	private static void fixLastPlanRow(DynamicObject row, BigDecimal baseQty) {
		DynamicObjectCollection planRows = row.getDynamicObjectCollection("subentryentity");
		DynamicObject last = planRows.get(planRows.size() - 1);
		BigDecimal qty = row.getBigDecimal("approveqty");
		BigDecimal assistQty = convert(qty, row.getLong("materialid"), row.getLong("unit"), row.getLong("assistunitid"));
		last.set("sub_qty", qty.subtract(sumOthers(planRows, "sub_qty", last)));
		last.set("sub_baseqty", baseQty.subtract(sumOthers(planRows, "sub_baseqty", last)));
		last.set("sub_assistqty", assistQty.subtract(sumOthers(planRows, "sub_assistqty", last)));
	}

	private static BigDecimal sumOthers(List<DynamicObject> rows, String field, DynamicObject last) {
		return rows.stream().filter(r -> r != last).map(r -> r.getBigDecimal(field)).reduce(BigDecimal.ZERO,
				BigDecimal::add);
	}

	// {channel id: its vehicle ids}.
	public static Map<Long, List<Long>> queryVehicle(long channelId) {
		Map<Long, List<Long>> map = new HashMap<>();
		map.put(channelId, Store.rows("ocdbd_vehicle").stream().filter(r -> r.getLong("channel") == channelId)
				.map(r -> r.getLong("id")).collect(Collectors.toList()));
		return map;
	}

	// A plan row takes the item, sale attribute, units and request date of its item row.
	public static void setDeliverPlanEntry(DynamicObject planRow, DynamicObject itemRow) {
		planRow.set("sub_itemid", itemRow.get("itemid"));
		planRow.set("sub_saleattrid", itemRow.get("saleattrid"));
		planRow.set("sub_unitid", itemRow.get("unit"));
		planRow.set("sub_baseunitid", itemRow.get("baseunit"));
		planRow.set("sub_assistunitid", itemRow.get("assistunitid"));
		planRow.set("sub_requestdate", itemRow.get("entryrequestdate"));
	}

	// {item id: message} for the items of the order outside its saleable range (the item filter
	// of its sale org and channels).
	public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject bill) {
		List<QFilter> filters = SaleOrderUtil.getItemFilter(bill.getLong("saleorgid"), bill.getLong("salechannelid"),
				bill.getLong("orderchannelid"));
		Map<Long, String> map = new LinkedHashMap<>();
		for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
			DynamicObject item = row.getDynamicObject("itemid");
			if (item != null && !filters.stream().allMatch(f -> f.test(item))) {
				map.put(item.getLong("id"), MessageFormat.format("商品{0}不在可销商品范围内。", item.getString("name")));
			}
		}
		return map;
	}
}
