// Stand-in for the base module: prices an order line on the form from the price lists (ocdbd_pricelist).
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderFetchTaxPriceForm {

	private final IFormView view;

	public SaleOrderFetchTaxPriceForm(IFormView view) {
		this.view = view;
	}

	// Writes the line's taxprice and price (taxprice / (1 + taxrate/100)): 0 for a present, else the list price
	// when one is found (else left as it is). A combination's child lines get their share of it:
	// taxprice x pricepercent / 100 / subitemqty.
	public void fetchTaxPrice(int rowIndex, int entryCount) {
		IDataModel model = view.getModel();
		DynamicObject line = model.getEntryRowEntity("itementry", rowIndex);
		if (line == null || line.getLong("itemid") == 0) {
			return;
		}
		BigDecimal price = line.getBoolean("ispresent") ? BigDecimal.ZERO : listPrice(model.getDataEntity(), line);
		if (price == null) {
			return;
		}
		setPrices(model, rowIndex, price);
		for (int i = 0; i < model.getEntryRowCount("itementry") && line.getLong("id") != 0; i++) {
			DynamicObject child = model.getEntryRowEntity("itementry", i);
			if (child.getLong("combineparentid") == line.getLong("id") && child.getBigDecimal("subitemqty").signum() != 0) {
				setPrices(model, i, childTaxPrice(price, child));
			}
		}
	}

	// Base module: a combination child's share of its parent's tax price.
	public static BigDecimal childTaxPrice(BigDecimal parentTaxPrice, DynamicObject child) {
		return parentTaxPrice.multiply(child.getBigDecimal("pricepercent"))
				.divide(child.getBigDecimal("subitemqty").movePointRight(2), 10, RoundingMode.HALF_UP);
	}

	private static void setPrices(IDataModel model, int row, BigDecimal taxPrice) {
		DynamicObject currency = model.getDataEntity().getDynamicObject("settlecurrencyid");
		BigDecimal taxRate = model.getEntryRowEntity("itementry", row).getBigDecimal("taxrate");
		BigDecimal rate = BigDecimal.ONE.add(taxRate.movePointLeft(2));
		model.setValue("taxprice", taxPrice, row);
		model.setValue("price", taxPrice.divide(rate, currency == null ? 10 : currency.getInt("priceprecision"),
				RoundingMode.HALF_UP), row);
	}

	/**
	 * The tax price of the line's item and unit (a price row without a unit fits any) in the enabled lists of
	 * the order's currency valid on the order date, for the price channel (else the order channel) or for
	 * every channel; a channel's own list comes first, then the latest begin date.
	 */
	public static BigDecimal listPrice(DynamicObject bill, DynamicObject line) {
		long channelId = bill.getLong("pricechannelid") > 0 ? bill.getLong("pricechannelid") : bill.getLong("orderchannelid");
		Date date = DateUtil.dayOf((Date) bill.get("orderdate"));
		DynamicObject best = null;
		BigDecimal price = null;
		for (DynamicObject list : Store.rows("ocdbd_pricelist")) {
			if (!valid(list, channelId, bill.getLong("settlecurrencyid"), date) || best != null && !better(list, best)) {
				continue;
			}
			for (DynamicObject row : list.getDynamicObjectCollection("priceentry")) {
				if (row.getLong("item") == line.getLong("itemid")
						&& (row.getLong("unit") == 0 || row.getLong("unit") == line.getLong("unit"))) {
					best = list;
					price = row.getBigDecimal("taxprice");
					break;
				}
			}
		}
		return price;
	}

	private static boolean valid(DynamicObject list, long channelId, long currencyId, Date date) {
		return "1".equals(list.getString("enable")) && list.getLong("currency") == currencyId
				&& DynamicObjectUtils.appliesTo(list, "channel", channelId)
				&& DateUtil.isInRange(date, (Date) list.get("begindate"), (Date) list.get("enddate"));
	}

	private static boolean better(DynamicObject list, DynamicObject best) {
		if ((list.getLong("channel") > 0) != (best.getLong("channel") > 0)) {
			return list.getLong("channel") > 0;
		}
		Date a = (Date) list.get("begindate");
		Date b = (Date) best.get("begindate");
		return a != null && (b == null || a.after(b));
	}
}
