/*
 * Builds simulator objects directly, with no servers, and checks the rules the HTTP jobs rest on:
 * how an order gets its dates and lines, when orders are shipped, billed and removed, what
 * delivery notes and bills contain, how a sale draws on back-office stock, how bank account codes
 * are numbered and how a stock update finds its supplier's product. json lets requests be written
 * inline with single quotes, and supplierWithProducts gives a supplier with two products from
 * fixed seeds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on, through the simulator's own classes. */
class RulesTest {

	static JsonObject json(String s) {
		// Every apostrophe becomes a double quote, so values written this way cannot contain one.
		return Json.createReader(new StringReader(s.replace('\'', '"'))).readObject();
	}

	static Supplier supplierWithProducts() {
		Supplier s = new Supplier(1, new String[] {"F1"}, new String[] {"P1"});
		// Fixed seeds give the same two products on each run; the tests order them as X-0 and X-1.
		s.generateProduct(new Random(1));
		s.generateProduct(new Random(2));
		return s;
	}

	static JsonObject orderRequest(String delivery, String items) {
		return json("{'date':'2024-01-10 12:00','data':{'commande':{'numeroCommande':'327','dateLivraison':'"
				+ delivery + "','items':[" + items + "]}}}");
	}

	@Test
	void orderMovesLateDeliveryAndDropsUnknownProducts() throws Exception {
		Supplier s = supplierWithProducts();
		s.order(orderRequest("2024-01-01", "{'codeProduit':'X-1','quantite':2},{'codeProduit':'Y-9','quantite':1}"));
		// An order whose only item is unknown is not kept, so three requests leave two orders.
		s.order(orderRequest("2024-01-01", "{'codeProduit':'Y-9','quantite':1}"));
		s.order(orderRequest("2024-02-01", "{'codeProduit':'X-0','quantite':1}"));

		assertEquals(2, s.orders.size());
		Order late = s.orders.get(0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A past delivery moves to one day after the request time; billing follows two days after
		// shipping and payment three days after billing. A future delivery keeps its own date at
		// midnight.
		assertEquals("2024-01-11 12:00", f.format(late.shipDate));
		assertEquals("2024-01-13 12:00", f.format(late.billDate));
		assertEquals("2024-01-16 12:00", f.format(late.payDate));
		assertEquals(1, late.lines.size());
		// A line costs quantity times unit price, compared with a small tolerance for float
		// rounding.
		assertEquals(2 * s.productsByCode.get("X-1").prix, late.lines.get(0).cost, 1e-4);
		assertEquals("2024-02-01 00:00", f.format(s.orders.get(1).shipDate));
	}

	@Test
	void ordersAreShippedThenBilledOnceWhenDueAndBilledOnesLeave() throws Exception {
		Supplier s = supplierWithProducts();
		s.order(orderRequest("2024-01-20", "{'codeProduit':'X-0','quantite':1}"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date today = f.parse("2024-01-21");

		assertTrue(s.billOrders(today).isEmpty(), "an order not shipped is not billed");
		assertTrue(s.shipOrders(f.parse("2024-01-19")).isEmpty(), "an order is not shipped before its date");
		List<Order> shipped = s.shipOrders(today);
		assertEquals(1, shipped.size());
		assertEquals(Order.OrderStatus.SHIPPED, shipped.get(0).status);
		// A shipped order is not shipped a second time.
		assertTrue(s.shipOrders(today).isEmpty());
		assertTrue(s.billOrders(today).isEmpty(), "an order is not billed before its bill date");

		List<Order> billed = s.billOrders(f.parse("2024-01-23"));
		assertEquals(1, billed.size());
		assertEquals(Order.OrderStatus.BILLED, billed.get(0).status);
		assertTrue(s.orders.isEmpty());
	}

	@Test
	void deliveryNoteGivesTheBillItsNumber() throws Exception {
		Supplier s = supplierWithProducts();
		s.order(orderRequest("2024-01-20", "{'codeProduit':'X-0','quantite':4}"));
		Order o = s.orders.get(0);

		JsonObject bl = o.getBL();
		assertEquals("2024-01-20", bl.getString("date"));
		assertEquals(4, bl.getJsonArray("items").getJsonObject(0).getInt("quantite"));
		JsonObject bill = o.getBill();
		assertEquals("FAC327", bill.getString("numeroFacture"));
		assertEquals("2024-01-22", bill.getString("dateFacture"));
		assertEquals("2024-01-25", bill.getString("datePaiement"));
		assertEquals("X-0", bill.getJsonArray("items").getJsonObject(0).getString("codeProduit"));
	}

	@Test
	void salesComeFromTheTillsBackOfficeAndStopAtItsStock() {
		Product p = supplierWithProducts().products.get(0);
		p.rotation = 2;
		// Only back office 2 gets stock, a single unit.
		p.setProductStock("2", null, 1);

		assertEquals(0, p.sellProduct("1", new Random()), "no stock in back office 1");
		// Till 4 sells from back office 2, as the drop to 0 shows; till 3 then finds nothing left.
		assertEquals(1, p.sellProduct("4", new Random(0)));
		assertEquals(0, p.stocks.get("2"));
		assertEquals(0, p.sellProduct("3", new Random()));
		assertEquals("1", p.getBackOffice("2"));
		assertEquals("1", p.getBackOffice(null));
	}

	@Test
	void bankAccountCodesCountTheAccountsBefore() {
		Bank bank = new Bank();
		bank.code = "N1";
		// The number is the count of accounts already created, whatever their kind: the first gets
		// 0, the second 1.
		assertEquals("BKN1CST0", bank.createAccount(new Customer()).code);
		assertEquals("BKN1SPL1", bank.createAccount(supplierWithProducts()).code);
	}

	@Test
	void stocksAreSetOnTheSuppliersProductAndUnknownAccountsFail() {
		Simulator sim = new Simulator();
		// The second entry names supplier 9, which the new simulation lacks; the first sets stock
		// under back office key 2 and the external code on supplier 2's product only.
		sim.updateStocks(json("{'data':{'stocks':["
				+ "{'codeProduit':'B7','numeroFournisseur':2,'codeFournisseur':'X-3','stockDisponible':7},"
				+ "{'codeProduit':'B8','numeroFournisseur':9,'codeFournisseur':'X-3','stockDisponible':8}]}}"), "2");

		Product p = sim.suppliers.get("2").productsByCode.get("X-3");
		assertEquals(7, p.stocks.get("2"));
		assertEquals("B7", p.externalCode);
		assertNull(sim.suppliers.get("1").productsByCode.get("X-3").stocks.get("2"));
		// An unknown account fails both the check and the credit.
		assertFalse(sim.checkAccount("BKN1CST999"));
		assertFalse(sim.creditAccount("BKN1CST999", 1f));
	}
}
