/*
 * Imports order JSON files from the example scripts into a new sale-order form and checks the
 * result through the model and the emitted lines. A clean import emits nothing, keeps the file's
 * values, fills defaults such as settle org, saler and department, and recalculates prices,
 * amounts, receipt rows and plan rows. A refused import emits "import refused" followed by one
 * line per refused row, naming the reason.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;
import kd.occ.ocbase.common.util.DateUtil;

/** Import of an order: refusals, defaults and recalculation. */
class SaleOrderImportTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(), Map.of());
	}

	@Test
	void importedOrderKeepsTheFilesValuesAndTakesDefaultsAndAmounts() throws IOException {
		form.importBill("../example/scripts/import-order.json");
		assertEquals(List.of(), form.take());
		DynamicObject bill = form.getModel().getDataEntity();
		assertEquals(List.of(1001L, 1001L, 1002L, 1003L, 1003L, 1032L), List.of(bill.getLong("supplierid"),
				bill.getLong("settleorgid"), bill.getLong("balancechannelid"), bill.getLong("pricechannelid"),
				bill.getLong("salerid"), bill.getLong("departmentid")));
		assertEquals("2026-12-28", DateUtil.getDateFormat((Date) bill.get("requestdate")));
		// Each row's net price goes with its tax-inclusive amount, and the amounts add up to the
		// receivable total: 120 + 45 = 165.
		assertEquals(List.of("8.8496/120", "13.2743/45"), form.getModel().getEntryEntity("itementry").stream()
				.map(r -> r.getBigDecimal("price").stripTrailingZeros() + "/" + r.getBigDecimal("taxamount").intValue()).toList());
		assertEquals(165, bill.getBigDecimal("sumreceivableamount").intValue());
		assertEquals(4, form.getModel().getEntryRowCount("recentryentity"));
		assertEquals(2, form.getModel().getEntryRowCount("plane_entry"));
	}

	@Test
	void channelOutsideTheUsersRightsAndSupplementLinesAreRefused() throws IOException {
		// User 1002 has no right to the file's channel, so row 0 is refused. User 1001 then
		// imports the supplement file, and row 1 is refused because it holds an item from the
		// supplement pool.
		form.user(1002L);
		form.importBill("../example/scripts/import-order.json");
		assertEquals(List.of("import refused", "  row 0: 暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。"),
				form.take());
		form.user(1001L);
		form.importBill("../example/scripts/import-supplement.json");
		assertEquals(List.of("import refused", "  row 1: 货补池中的商品不允许引入。"), form.take());
	}

	// An automatic order finds its channel by the channel's number among the user's authorized channels.
	@Test
	void automaticOrderFindsItsAuthorizedChannelByNumber(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("auto.json");
		// The order file is copied to a temporary file with isvaletorder changed from 1 to 0, so
		// the same data is imported as an automatic order.
		Files.writeString(file, Files.readString(Path.of("../example/scripts/import-order.json"))
				.replace("\"isvaletorder\": \"1\"", "\"isvaletorder\": \"0\""));
		form.importBill(file.toString());
		assertEquals(List.of(), form.take());
		assertEquals(1001L, form.getModel().getDataEntity().getLong("orderchannelid"));
	}
}
