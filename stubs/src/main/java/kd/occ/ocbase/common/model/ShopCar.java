// Stand-in for the base module: the portal cart handed to a new order (form parameter "shopcarparam").
package kd.occ.ocbase.common.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The parameter is a JSON object (text or map): {"orderChannelId":..,"saleOrgId":..,"saleChannelId":..,"cardList":[cart line ids]}. */
public class ShopCar {
	private long orderChannelId;
	private long saleOrgId;
	private long saleChannelId;
	private final List<Long> cardList = new ArrayList<>();

	public static ShopCar newInstance(Object param) {
		ShopCar car = new ShopCar();
		if (param == null || "".equals(param)) {
			return car;
		}
		String text = param instanceof String ? (String) param : JSON.toJSONString(param);
		JSONObject json = JSON.parseObject(text);
		car.orderChannelId = json.getLongValue("orderChannelId");
		car.saleOrgId = json.getLongValue("saleOrgId");
		car.saleChannelId = json.getLongValue("saleChannelId");
		JSONArray ids = json.getJSONArray("cardList");
		for (int i = 0; ids != null && i < ids.size(); i++) {
			car.cardList.add(ids.getLong(i));
		}
		return car;
	}

	public boolean isFromShopCar() {
		return !cardList.isEmpty();
	}

	public long getOrderChannelId() {
		return orderChannelId;
	}

	public long getSaleOrgId() {
		return saleOrgId;
	}

	public long getSaleChannelId() {
		return saleChannelId;
	}

	public List<Long> getCardList() {
		return cardList;
	}
}
