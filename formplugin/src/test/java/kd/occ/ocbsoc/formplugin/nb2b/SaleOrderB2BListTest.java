/*
 * Opens the portal sale-order list as user 1004 over the example data. It checks that every listed
 * row belongs to order channel 1001, that orders 1001 and 1002 are among them, and that no emitted
 * line starts with "form ", meaning no form was opened.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** The portal list shows only the orders of the login channel; double-click opens nothing. */
class SaleOrderB2BListTest {

	@Test
	void listShowsTheLoginChannelsOrders() {
		Store.open("../example/data");
		FormRunner form = new FormRunner();
		form.user(1004);
		List<DynamicObject> rows = form.list("ocbsoc_saleorder", SaleOrderB2BList.class.getName(), 1001L);
		assertTrue(rows.stream().allMatch(r -> r.getLong("orderchannelid") == 1001L));
		assertTrue(rows.stream().map(DynamicObject::getPkValue).toList().containsAll(List.of(1001L, 1002L)));
		assertTrue(form.take().stream().noneMatch(line -> line.startsWith("form ")));
	}
}
