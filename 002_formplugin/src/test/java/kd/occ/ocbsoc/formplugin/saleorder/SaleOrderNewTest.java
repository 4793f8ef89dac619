package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** F1: a new sale order takes its defaults. */
class SaleOrderNewTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(), Map.of());
	}

	@Test
	void newOrderTakesDefaults() {
		assertEquals("A", form.getModel().getValue("billstatus"));
		assertEquals(4, form.getModel().getEntryRowCount("recentryentity"));
	}
}
