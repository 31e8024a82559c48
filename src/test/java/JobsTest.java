/*
 * Starts a Python platform process on a free port, waits until it accepts connections, then starts
 * the simulator in this JVM through RunSimulator.main on a second free port aimed at that
 * platform, and handshakes once for the whole class. Before each test, /control/reset replaces
 * RunSimulator.simulator, so tests read the fresh simulator's suppliers, products and cards
 * directly. Requests go straight to the simulator, through the platform's /api/service as a
 * forwarded call, or to the simulator's /api jobs with a date shifted by some days. The platform's
 * output file is read back to see what it received.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each job of the simulator, started as the README starts it: the platform stand-in, then RunSimulator.main. */
class JobsTest {
	/**
	 * Shared by every request and pinned to HTTP/1.1, so plain http calls go out without the
	 * HTTP/2 upgrade headers the default client adds.
	 */
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * Gets the platform's merged stdout and stderr; tests search it for what the platform
	 * received, and each start of the process rewrites it.
	 */
	static final File platformLog = new File("target/platform.log");
	static Process platform;
	static int simPort;
	static int platformPort;

	/**
	 * Binding to port 0 lets the system pick a free port; the socket closes before returning, so
	 * the number is only known free at that moment.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		platformPort = freePort();
		simPort = freePort();
		platform = new ProcessBuilder("python3", "stubs/platform.py", "" + platformPort)
				.redirectErrorStream(true).redirectOutput(platformLog).start();
		// Polls up to 100 times with 100 ms pauses, about ten seconds, and stops at the first
		// successful connect; if none succeeds, start goes on and later requests fail.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", platformPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Arguments are the working directory, the simulator's port, the platform's API base URL
		// and the host:port the handshake registers, which handshakesRegisterTheFourApplications
		// checks.
		RunSimulator.main(new String[] {".", "" + simPort, "http://localhost:" + platformPort + "/api/", "localhost:" + simPort});
		get("/control/handshake");
	}

	@AfterAll
	static void stop() {
		// Only the Python process is stopped; the simulator lives on in this JVM.
		platform.destroy();
	}

	/**
	 * A fresh simulation before each test keeps orders, stocks and cards from one test out of the
	 * next.
	 */
	@BeforeEach
	void reset() throws Exception {
		get("/control/reset");
	}

	/**
	 * With null data this is a GET; otherwise a form POST whose single field data holds the UTF-8
	 * URL-encoded text, so accented characters arrive intact. The body is returned whatever the
	 * status code.
	 */
	static String send(int port, String path, String data) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
		if (data != null) {
			req.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)));
		}
		return http.send(req.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static String get(String path) throws Exception {
		return send(simPort, path, null);
	}

	/** A service call through the platform, as another application makes it. */
	static String viaPlatform(String fct, String target, String data) throws Exception {
		// Wraps data in an envelope sent as application GC instance 1, and asks for instance 1 of
		// the target application.
		return send(platformPort, "/api/service?fct=" + fct + "&target=" + target + "&targetInstance=1",
				"{\"sender\":\"GC\",\"instanceID\":1,\"data\":" + data + "}");
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty parts, so a match at the very end still counts:
		// splitting "a,b," on "," gives three parts, two matches. Pattern.quote makes characters
		// such as [ and " literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** A supplier service called by the platform's agenda, as if the given number of days had passed. */
	static String inDays(String api, int days) throws Exception {
		// The long literal keeps the product from overflowing int, which it would from 25 days on;
		// the date uses the local time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + days * 86400000L));
		return send(simPort, "/api/" + api, "{\"date\":\"" + date + "\"}");
	}

	static Supplier supplier(String code) {
		// Reads whichever simulator is current, so the result reflects the last reset.
		return RunSimulator.simulator.suppliers.get(code);
	}

	@Test
	void startWithoutArgumentsOrDirectoryComplains() {
		// System.err is captured to see both start-up errors and put back in finally so later
		// output is not swallowed.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			RunSimulator.main(new String[0]);
			RunSimulator.main(new String[] {"no-such-directory"});
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().contains("Usage: "));
		// The empty call is expected to print the usage line and the missing directory a
		// FileNotFoundException.
		assertTrue(err.toString().contains("error: java.io.FileNotFoundException"));
	}

	@Test
	void monitorPageShowsTimeAndPath() throws Exception {
		String page = get("/some/where");
		assertTrue(page.contains("<title>Simulation monitor</title>"));
		// The requested path follows the timestamp directly.
		assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d/some/where").matcher(page).find());
		assertFalse(page.contains("@@content@@"));
		// %3C and %3E decode to angle brackets, which the page must show escaped rather than as
		// markup.
		String marked = get("/some/%3Cb%3Ewhere");
		assertTrue(marked.contains("/some/&lt;b&gt;where"));
		assertFalse(marked.contains("<b>"));
	}

	@Test
	void statusCountsANewSimulation() throws Exception {
		String page = get("/control/status");
		// Counts of a simulation nobody has used yet.
		for (String line : new String[] {"52 Accounts", "50 Customer accounts", "0 Customer cards", "100 Products",
				"0 for supplier 1, 0 for supplier 2"}) {
			assertTrue(page.contains(line), line);
		}
	}

	@Test
	void resetStartsANewSimulation() throws Exception {
		get("/control/order");
		Simulator before = RunSimulator.simulator;
		get("/control/reset");
		assertNotSame(before, RunSimulator.simulator);
		assertTrue(get("/control/status").contains("0 for supplier 1, 0 for supplier 2"));
	}

	@Test
	void handshakesRegisterTheFourApplications() throws Exception {
		// Both handshake pages must register the same four applications.
		for (String page : new String[] {get("/control/handshake"), get("/control/handshake2")}) {
			for (String app : new String[] {"FO 1", "FO 2", "UT 1", "BA 1"}) {
				assertTrue(page.contains(app + " registered at localhost:" + simPort), app);
			}
		}
		// The platform log must hold the simulator's generate_tickets address.
		assertTrue(Files.readString(platformLog.toPath()).contains("localhost:" + simPort + "/api/generate_tickets"));
	}

	@Test
	void logoutEndsTheRegistrations() throws Exception {
		// Logout ends all four registrations, so finally handshakes again for the tests that
		// follow.
		try {
			assertEquals(4, count(get("/control/logout"), "logged out"));
			String page = get("/control/test");
			// After logout each of the four pings comes back as an error.
			assertEquals(4, count(page, "\"result\": \"error\""));
			assertFalse(page.contains("\"result\":\"ok\""));
		} finally {
			get("/control/handshake");
		}
	}

	@Test
	void pingAnswersForEachApplication() throws Exception {
		String page = get("/control/test");
		for (String app : new String[] {"\"FO\",\"instanceID\":1", "\"FO\",\"instanceID\":2", "\"UT\",\"instanceID\":1", "\"BA\",\"instanceID\":1"}) {
			assertTrue(page.contains("{\"data\":{\"result\":\"ok\"},\"sender\":" + app + "}"), app);
		}
		assertTrue(get("/api/ping").contains("{\"result\":\"ok\"}"));
	}

	@Test
	void catalogueListsEachSuppliersProducts() throws Exception {
		String page = get("/control/test_catalogToRE");
		assertEquals(2, count(page, "\"produits\":["));
		assertEquals(2, count(page, "\"codeProduit\":\"X-49\""));
	}

	@Test
	void orderIsKeptAtBothSuppliers() throws Exception {
		get("/control/order");
		for (String code : new String[] {"1", "2"}) {
			assertEquals(1, supplier(code).orders.size());
			Order order = supplier(code).orders.get(0);
			assertEquals("327", order.orderNumber);
			assertEquals(3, order.lines.get(0).quantity);
			// Delivery must lie in the future even when the requested date has passed.
			assertTrue(order.shipDate.after(new Date()), "a past delivery date moves to tomorrow");
		}
	}

	@Test
	void fidelityCardPageSendsAnEmptyOrder() throws Exception {
		String page = get("/control/fidelitycard");
		assertEquals(2, count(page, "\"result\":\"error\""));
		assertTrue(supplier("1").orders.isEmpty());
	}

	@Test
	void stocksPageShowsBothBackOffices() throws Exception {
		String page = get("/control/stocks");
		assertTrue(page.contains("\"BO1-A\""));
		assertTrue(page.contains("\"BO2-A\""));
	}

	@Test
	void updateStocksFilesEachBackOfficeUnderItsOwnKey() throws Exception {
		send(simPort, "/api/update_stocks", "{}");
		Product x3 = supplier("1").productsByCode.get("X-3");
		assertEquals(12, x3.stocks.get("1"));
		assertEquals(4, x3.stocks.get("2"));
		assertEquals(5, supplier("2").productsByCode.get("X-7").stocks.get("1"));
		assertNull(supplier("2").productsByCode.get("X-7").stocks.get("2"));
		assertEquals(9, supplier("2").productsByCode.get("X-8").stocks.get("2"));
	}

	@Test
	void initStocksGivesEveryProductTen() throws Exception {
		assertTrue(get("/control/init_stocks").contains("products initialized"));
		for (Product p : RunSimulator.simulator.allProducts) {
			assertEquals(10, p.stocks.get("1"));
			assertEquals(10, p.stocks.get("2"));
		}
	}

	@Test
	void ticketsSellFromStockAndNewCustomersGetACard() throws Exception {
		get("/control/init_stocks");
		int tickets = 0;
		// Ticket generation is random, so up to 20 rounds run until there is at least one ticket
		// and one customer card.
		for (int i = 0; i < 20 && (tickets == 0 || RunSimulator.simulator.customerCards.isEmpty()); i++) {
			Matcher m = Pattern.compile("ok, (\\d+) tickets generated").matcher(get("/control/tickets"));
			assertTrue(m.find());
			tickets += Integer.parseInt(m.group(1));
		}
		assertTrue(tickets > 0);
		int left = 0;
		for (Product p : RunSimulator.simulator.allProducts) {
			left += p.stocks.get("1") + p.stocks.get("2");
		}
		// After init_stocks the 100 products hold 10 in each of two back offices, 2000 in all, so
		// a lower total shows sales drew on stock.
		assertTrue(left < 2000);
		assertTrue(RunSimulator.simulator.customerCards.get(0).fidelityCard.startsWith("FID"));
	}

	@Test
	void shippingThenBillingSendsDueOrdersAndRemovesThem() throws Exception {
		get("/control/order");
		// Delivery is tomorrow, so shipping now sends nothing; two days on, both suppliers' orders
		// ship.
		assertTrue(get("/control/shippings").contains("ok, 0 orders shipped"), "delivery is tomorrow");
		assertTrue(inDays("ship_orders", 2).contains("ok, 2 orders shipped"));
		assertEquals(Order.OrderStatus.SHIPPED, supplier("2").orders.get(0).status);
		assertTrue(Files.readString(platformLog.toPath()).contains("EN 1 received"));

		// Billing today finds nothing; four days on, both orders are billed and leave their
		// suppliers.
		assertTrue(get("/control/bills").contains("ok, 0 factures emises"), "billing is in three days");
		assertTrue(inDays("bill_orders", 4).contains("ok, 2 factures emises"));
		assertTrue(supplier("1").orders.isEmpty());
		assertTrue(supplier("2").orders.isEmpty());
		assertTrue(Files.readString(platformLog.toPath()).contains("\"numeroFacture\": \"FAC327\""));

		get("/control/order");
		String platformUrl = RunSimulator.baseURL;
		// Pointing the base URL at a closed port makes the delivery note fail, and such an order
		// is not counted as shipped; the static URL is restored in finally for later tests.
		RunSimulator.baseURL = "http://localhost:" + freePort() + "/api/";
		try {
			assertTrue(inDays("ship_orders", 2).contains("ok, 0 orders shipped"), "the platform took no delivery note");
		} finally {
			RunSimulator.baseURL = platformUrl;
		}
	}

	@Test
	void checkAccountKnowsTheBanksAccounts() throws Exception {
		String known = "{\"compteBancaire\":\"BKN1CST3\"}";
		boolean ok = false;
		// Asks up to ten times and passes on the first ok answer.
		for (int i = 0; i < 10 && !ok; i++) {
			ok = viaPlatform("check_account", "BA", known).contains("\"result\":\"ok\"");
		}
		assertTrue(ok);
		assertTrue(viaPlatform("check_account", "BA", "{\"compteBancaire\":\"NOPE\"}").contains("\"result\":\"nok\""));
	}

	@Test
	void debitPagesAnswerPerAccount() throws Exception {
		// n?ok accepts either answer, and (?s) lets .* run across line breaks.
		assertTrue(get("/control/debit_account").matches("(?s).*result =\\{\"data\":\\{\"result\":\"n?ok\"}.*"));
		String page = get("/control/debit_accounts");
		assertTrue(page.matches("(?s).*\\{\"compteBancaire\":\"BKN1CST3\",\"result\":\"n?ok\"}.*"));
		assertTrue(page.matches("(?s).*\\{\"compteBancaire\":\"BKN1CST7\",\"result\":\"n?ok\"}.*"));
		// An accented account name goes through UTF-8, and the reply must end with the envelope's
		// closing instanceID, so none of it is cut off.
		assertTrue(send(simPort, "/api/debit_accounts", "{\"data\":[{\"compteBancaire\":\"H\u00e9l\u00e8ne\"}]}")
				.endsWith("\"instanceID\":1}"), "the whole reply, accents included");
	}

	@Test
	void creditAccountPaysKnownAccountsOnly() throws Exception {
		assertTrue(get("/control/credit_account").contains("result ={\"data\":{\"result\":\"ok\"}"));
		assertTrue(viaPlatform("pay_supplier", "BA", "{\"compteBancaire\":\"NOPE\"}").contains("\"result\":\"nok\""));
	}

	@Test
	void serviceWithoutOrWithUnknownFunctionIsRefused() throws Exception {
		// No fct gives a warning, fct=ping needs no app, instance or data, and an unknown function
		// sent through the platform gives an error.
		assertTrue(send(simPort, "/api/service", "{\"data\":{},\"yourApp\":\"FO\",\"yourInstance\":1}")
				.contains("{\"result\":\"warning\""));
		assertTrue(send(simPort, "/api/service?fct=ping", "{}").contains("{\"result\":\"ok\"}"), "no app, instance or data");
		assertTrue(viaPlatform("no_such_service", "FO", "{}").contains("{\"result\":\"error\""));
	}
}
