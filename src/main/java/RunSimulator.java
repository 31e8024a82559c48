/*
 * Runs an embedded HTTP server that plays several applications of a simulated retail system: it
 * answers JSON service calls under /api/ and drives the remote platform from HTML control pages
 * under /control/. Every /api/ path, and the fct parameter of the service handler, is resolved by
 * reflection to a public static method taking (JsonObject, Map, Response); that method reads or
 * changes the shared simulator and replies through sendResult in a data/sender/instanceID
 * envelope. Outgoing calls go through callService, which form-posts the same envelope as a "data"
 * field to baseURL plus an API path, using one lazily built HTTPS client. Control pages build
 * queries, call the platform and splice the replies into an HTML template through htmlrender. The
 * simulator is created on the first request and replaced on reset, and the stock, order, shipping,
 * billing and ticket handlers synchronize on the class, as does that first creation.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.net.ssl.SSLContext;

import net.freeutils.httpserver.HTTPServer;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;

/** 
 * A HTTP server that executes the commands sent by the clientsocket
 * 
 */

public class RunSimulator {

	/**
	 * Reads the whole stream into one string: the "\A" delimiter matches only at the start of
	 * input, so a single next() returns everything, and an empty stream yields "". Closing the
	 * Scanner also closes the stream it wraps.
	 */
	private static String convertStreamToString(InputStream is) {
		Scanner s = new Scanner(is).useDelimiter("\\A");
		String result = s.hasNext() ? s.next() : "";
		s.close();
		return result;
	}
	
    // Applications
	static Simulator simulator= null;
	/**
	 * Application codes used as the target parameter of outgoing service URLs; the other codes
	 * ("FO", "UT", "BA") appear as literals inside the handlers.
	 */
	static String CaisseApp = "CA";
	static String WareHouseApp = "EN";
	static String GescoApp = "GC";
	static String BackOfficeApp = "BO";
	static String FidelityApp = "FI";

	
	
	/**
	 * Shared HTTPS client, built on first use by getHttpClient and then reused by every
	 * callService call.
	 */
	static CloseableHttpClient globalClient = null;
	
	/**
	 * Builds the client only once; if building the SSL context fails, it prints the error and
	 * returns null without caching anything, so the next call tries again.
	 */
	static CloseableHttpClient getHttpClient() {
		if (globalClient == null) {
			SSLContext sslcontext;
			try {
				sslcontext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, (TrustStrategy) null).build();
			} catch (KeyManagementException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (KeyStoreException e) {
				e.printStackTrace();
				return null;
			}

			// Limits connections to TLS 1.2 and 1.3, keeps the default cipher suites (the null
			// argument) and checks host names with the library's default verifier.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext,
					new String[] { "TLSv1.2", "TLSv1.3" },
					null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			globalClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
		}
		return globalClient;
	}

	/**
	 * Platform base URL, replaced by the third command-line argument; callService appends API
	 * paths such as "handshake" or "service?fct=...&target=...".
	 */
	static String baseURL = "https://platform.example/api/";
	/**
	 * Address this server announces in handshakes, replaced by the fourth argument; agenda
	 * callbacks are built by appending "/api/" and a handler name.
	 */
	static String homeURL = "simulator-host.example:8080";
	
	/**
	 * Posts query as the single form field "data" to baseURL + api and returns the response body
	 * as a string. Any failure while executing or reading is printed and rethrown wrapped in
	 * IOException, so callers see one exception type. The response is closed in finally whether
	 * reading succeeded or not.
	 */
	public static String callService(String api, String query) throws IOException {
		CloseableHttpClient httpclient = getHttpClient();
		HttpPost httpPost = new HttpPost(baseURL + api);
		List <NameValuePair> nvps = new ArrayList <NameValuePair> ();
		nvps.add(new BasicNameValuePair("data", query));
		httpPost.setEntity(new UrlEncodedFormEntity(nvps));
		// Logs every outgoing query with its full URL before sending.
		System.out.println("Emitting query = "+ query + " at : " + baseURL + api);


		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(httpPost);

			System.out.println("Response status : " + response.getStatusLine());
			HttpEntity entity = response.getEntity();
			// Read the response body and ensure it is fully consumed
			String result = convertStreamToString(entity.getContent());
			System.out.println("Response result = " + result);
			EntityUtils.consume(entity);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			if (response != null)
				response.close();
		}
	}
	
	// Utility functions
	public static void result(JsonObjectBuilder result, HTTPServer.Response resp) {
		// Serializes the builder and sends status 200 as application/json, passing -1 for length
		// and last-modified so the headers leave them unset, then streams exactly bytes.length
		// bytes. Errors are only printed, so callers cannot tell a failed send from a good one.
		try {
			String response = result.build().toString();
			byte[] bytes = response.getBytes( StandardCharsets.UTF_8);
			InputStream stream = new ByteArrayInputStream( bytes );
			resp.sendHeaders(200, -1, -1, null, "application/json", null);
			resp.sendBody(stream, bytes.length, null);
			System.out.println("Returning result = " + response );

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Wraps a payload in the envelope {"data": jb, "sender": application, "instanceID": instance},
	 * the same shape as the outgoing requests, and sends it. For example, ping with no body
	 * replies with data {"result":"ok"}, sender "FO" and instanceID 1.
	 */
	public static void sendResult(String application, int instance, JsonObjectBuilder jb, HTTPServer.Response resp) {
		JsonObjectBuilder jc = Json.createObjectBuilder();
		jc.add("data", jb);
		jc.add("sender", application);
		jc.add("instanceID", instance);
		result(jc, resp);
	}
	
	/**
	 * Same envelope as sendResult but with an array as payload; debit_accounts uses it to return
	 * one result per account.
	 */
	public static void sendResults(String application, int instance, JsonArrayBuilder jb, HTTPServer.Response resp) {
		JsonObjectBuilder jc = Json.createObjectBuilder();
		jc.add("data", jb);
		jc.add("sender", application);
		jc.add("instanceID", instance);
		result(jc, resp);
	}
	
	// Service functions
	
	public synchronized static void update_stocks(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		// Asks back offices 1 and 2 in turn for their stocks and hands each reply to the
		// simulator, tagged with the instance as a string ("1", then "2"). An IOException from
		// either call ends the loop, so a failure on instance 1 means instance 2 is not asked; the
		// caller gets an empty data object in every case.
		try {
			for(int backoffice=1; backoffice <= 2; backoffice++) {
				
				JsonObjectBuilder data = Json.createObjectBuilder();
				JsonObjectBuilder request = Json.createObjectBuilder();
				
				// The outgoing request carries an empty data object, with sender "UT" and instance
				// 1.
				request.add("data", data);
				request.add("sender", "UT");
				request.add("instanceID", 1);
				
				String stocks = callService("service?fct=get_stocks&target=" + BackOfficeApp + "&targetInstance=" + backoffice, request.build().toString());
				JsonObject replyObject = null;
				if (stocks != null) {
					// A body that is not a JSON object makes readObject throw a runtime exception,
					// which leaves this method instead of being caught with the IOException.
					replyObject = Json.createReader(new StringReader(stocks)).readObject();	
					
					simulator.updateStocks(replyObject, "" + backoffice);				
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		JsonObjectBuilder jb = Json.createObjectBuilder();
		sendResult("UT", 1, jb, resp);						
	}

	/**
	 * Places an order with the supplier chosen by "yourInstance" (default 1), passing the whole
	 * request object on. Replies "ok" after the supplier call, or "nok" when the object is null or
	 * no supplier is stored under that number.
	 */
	public synchronized static void order(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		int supplierCode = 1;
		
		// Determine supplier
		if (object != null && object.getJsonNumber("yourInstance") != null)
			supplierCode = object.getInt("yourInstance");
		
		// Supplier keys are strings, so the number is turned into text first: yourInstance 3 looks
		// up key "3".
		Supplier supplier = simulator.suppliers.get(""+supplierCode);
				
		JsonObjectBuilder jb = Json.createObjectBuilder();
		
		if (supplier != null && object != null) {
			
			supplier.order(object);
			jb.add("result", "ok");
			sendResult("FO", supplierCode, jb, resp);

		} else {	
			jb.add("result", "nok");
			sendResult("FO", supplierCode, jb, resp);
		}
	}
	
	

	/**
	 * Replies with the catalogue of the supplier chosen by "yourInstance" (default 1) under
	 * "produits", one catalogueObject() per product, and uses that supplier number as instanceID.
	 */
	public synchronized static void catalogToRE(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		int supplierCode = 1;
		
		// Determine supplier
		if (object != null && object.getJsonNumber("yourInstance") != null)
			supplierCode = object.getInt("yourInstance");

		List<Product> products = simulator.getSupplierProducts(supplierCode);
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		for(Product product: products) {
			ja.add(product.catalogueObject());
		}
		jb.add("produits",ja);
		sendResult("FO", supplierCode, jb, resp);
		
	}
	
	/**
	 * Health check that echoes the caller's own identity back: sender and instanceID come from
	 * "yourApp" and "yourInstance" when present, otherwise "FO" and 1.
	 */
	public synchronized static void ping(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		String app = "FO";
		int instance = 1;
		
		if (object != null) {
			if (object.getString("yourApp", null) != null)
				app = object.getString("yourApp");

			if (object.getJsonNumber("yourInstance") != null)
				instance = object.getInt("yourInstance");
		}
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("result", "ok");
		
		sendResult(app, instance, jb, resp);
		
	}
	

	/**
	 * Ships due orders for every supplier as of the time given in "date" (pattern "yyyy-MM-dd
	 * HH:mm"), or as of now when that field is absent or cannot be parsed. For each supplier that
	 * has shipments, it sends one ship_orders request to warehouse instance 1 with the delivery
	 * notes under "livraisons" and the supplier code under "fournisseur".
	 */
	public synchronized static void ship_orders(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		Date today = new Date();
		
		// Counts supplier requests sent, not orders: two suppliers with 3 and 0 orders to ship
		// give one call and the reply "ok, 1 orders shipped".
		int actualCount = 0;
		
		if (object != null) {
			String date = object.getString("date", null);
			

			
			if (date != null){
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
				try {
					// On a ParseException, today keeps the current time; a bare date without hour
					// and minute fails the pattern and falls back this way.
					today = formatter.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			for (Supplier supplier : simulator.suppliers.values()) {
				List<Order> orders = supplier.shipOrders(today);
				// Suppliers with nothing to ship are skipped without any call.
				if (orders.size() == 0) continue;
				JsonObjectBuilder jb = Json.createObjectBuilder();
				JsonArrayBuilder ja = Json.createArrayBuilder();
				
				for(Order order: orders)
					ja.add(order.getBL());
				
				jb.add("livraisons", ja);
				jb.add("fournisseur", supplier.code);
				
				JsonObjectBuilder request = Json.createObjectBuilder();
				request.add("data", jb);
				request.add("sender", "FO");
				request.add("instanceID", supplier.code);
				
				// An IOException here ends the loop, so later suppliers are not sent, and the
				// count keeps only the requests that went through.
				callService("service?fct=ship_orders&target=" + WareHouseApp + "&targetInstance=1" , request.build().toString());
				actualCount ++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("result", "ok, " + actualCount + " orders shipped");
		sendResult("FO", 1, jb, resp);
	}
	
	/**
	 * Works like ship_orders but for invoices: same date rule, one bill_orders request per
	 * supplier that has invoices, sent to GC instance 1 with the bills under "factures". The count
	 * again tallies supplier requests, and an IOException stops the remaining ones.
	 */
	public synchronized static void bill_orders(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		Date today = new Date();

		int actualCount = 0;

		if (object != null) {
			String date = object.getString("date", null);

			if (date != null){
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
				try {
					today = formatter.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			for (Supplier supplier : simulator.suppliers.values()) {
				List<Order> orders = supplier.billOrders(today);
				// Suppliers with no invoices due produce no request and no count.
				if (orders.size() == 0) continue;
				JsonObjectBuilder jb = Json.createObjectBuilder();
				JsonArrayBuilder ja = Json.createArrayBuilder();
				
				for(Order order: orders)
					ja.add(order.getBill());
				
				jb.add("fournisseur", supplier.code);
				jb.add("factures", ja);
				
				JsonObjectBuilder request = Json.createObjectBuilder();
				request.add("data", jb);
				request.add("sender", "FO");
				request.add("instanceID", supplier.code);
				callService("service?fct=bill_orders&target=" + GescoApp + "&targetInstance=1" , request.build().toString());
				actualCount++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("result", "ok, " + actualCount + " factures emises");
		sendResult("FO", 1, jb, resp);
	}

	/**
	 * Sets a stock of 10 for every product under both keys "1" and "2", with null as the second
	 * argument, then reports success; nothing is read from the request.
	 */
	public synchronized static void initialize_products_stocks(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		for(Product product: simulator.allProducts) {
			product.setProductStock("1", null, 10);

			product.setProductStock("2", null, 10);
		}
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("result", "ok, products initialized for all suppliers");
		sendResult("FO", 1, jb, resp);
		
	}

	/**
	 * Generates between 1 and 10 tickets (nextInt(10) gives 0 to 9, plus 1) and sends each to a
	 * till chosen at random among instances 1 to 4. A null ticket is skipped, and a failed send is
	 * printed and skipped, so with count 3, one null ticket and one failed call, the reply reads
	 * "ok, 1 tickets generated".
	 */
	public synchronized static void generate_tickets(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
		int count = simulator.generator.nextInt(10) + 1;
		int actualCount = 0;
		for(int i = 0; i < count; i++) {
			
			int caisse = simulator.generator.nextInt(4) + 1;
			// The till number goes to the simulator as a string, the same instance that the ticket
			// is then sent to.
			JsonObjectBuilder ticket = simulator.generate_ticket(object, ""+caisse, params);
			System.out.println("Generating ticket " + i + " / " + count);
			if (ticket != null) {
				
				JsonObjectBuilder request = Json.createObjectBuilder();
				request.add("data", ticket);
				request.add("sender", "client");
				request.add("instanceID", 1);
				
				try {
					// Each ticket has its own try, so one failed call does not stop the rest of
					// the tickets.
					callService("service?fct=ticket&target=" + CaisseApp + "&targetInstance="+caisse , request.build().toString());
					actualCount ++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
		}
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("result", "ok, " + actualCount + " tickets generated");
		sendResult("UT", 1, jb, resp);			
	}

	/**
	 * Reads the account code from data.compteBancaire and replies "ok" or "nok" as creditAccount
	 * decides, with sender "BA". A null object sends no reply; a missing data object or account
	 * field throws, and the dispatcher receives that as an InvocationTargetException.
	 */
	public static void pay_supplier(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {		
		
		if (object != null) {
			JsonObject data = object.getJsonObject("data");
			
			String accountCode = data.getString("compteBancaire");
			 
			float amount = 0.0f;
			
			JsonObjectBuilder jb = Json.createObjectBuilder();
			if (simulator.creditAccount(accountCode, amount)){
				jb.add("result", "ok");
				sendResult("BA", 1, jb, resp);
			} else {	
				jb.add("result", "nok");
				sendResult("BA", 1, jb, resp);
			}
		}
	}
	/**
	 * Same request shape and reply as pay_supplier, but the simulator is asked to debit the
	 * account.
	 */
	public static void debit_account(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {		
		
		if (object != null) {
			JsonObject data = object.getJsonObject("data");
			
			String accountCode = data.getString("compteBancaire");
			 
			float amount = 0.0f;
			
			JsonObjectBuilder jb = Json.createObjectBuilder();
			if (simulator.debitAccount(accountCode, amount)){
				jb.add("result", "ok");
				sendResult("BA", 1, jb, resp);
			} else {	
				jb.add("result", "nok");
				sendResult("BA", 1, jb, resp);
			}
		}
	}
	

	/**
	 * Debits the accounts of the "data" array in order and replies with one entry per element,
	 * {"compteBancaire": code, "result": "ok" or "nok"}, inside the standard envelope. Two
	 * accounts where only the first succeeds give [{..., "ok"}, {..., "nok"}]; an empty array
	 * gives an empty result array.
	 */
	public static void debit_accounts(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {		
		
		if (object != null) {
			JsonArray data = object.getJsonArray("data");
			JsonArrayBuilder ja = Json.createArrayBuilder();
			
			for(int i = 0; i < data.size(); i++) {
				JsonObjectBuilder jb = Json.createObjectBuilder();
				JsonObject debit = data.getJsonObject(i);
				
				String accountCode = debit.getString("compteBancaire");				
				float amount = 0.0f;
				// The account code is copied into each result so the caller can match results to
				// requests.
				jb.add("compteBancaire", accountCode);
				if (simulator.debitAccount(accountCode, amount)){
					jb.add("result", "ok");
				} else {	
					jb.add("result", "nok");
				}
				ja.add(jb);
			}
			sendResults("BA", 1, ja, resp);		
		}
	}
	
	/**
	 * Replies "ok" or "nok" as checkAccount decides for the code in data.compteBancaire, with
	 * sender "BA"; a null object sends no reply.
	 */
	public static void check_account(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {		
		
		if (object != null) {
			JsonObject data = object.getJsonObject("data");
			
			String accountCode = data.getString("compteBancaire");
			
			JsonObjectBuilder jb = Json.createObjectBuilder();
			if (simulator.checkAccount(accountCode)){
				jb.add("result", "ok");
				sendResult("BA", 1, jb, resp);
			} else {	
				jb.add("result", "nok");
				sendResult("BA", 1, jb, resp);
			}
		}
	}

	
	/**
	 * Asks the fidelity application (instance 1) to register a customer, sending last name, first
	 * name, credit limit and payment term, and returns the parsed reply. Returns null when the
	 * call throws IOException.
	 */
	public static JsonObject allocateNewCustomer(Customer customer){
		
		JsonObjectBuilder request = Json.createObjectBuilder();
		
		JsonObjectBuilder data = Json.createObjectBuilder();
		data.add("Nom", customer.lastName);
		data.add("Prenom", customer.firstName);
		data.add("Credit", customer.creditMax);
		data.add("Paiement", customer.paymentTerm);
		request.add("data", data);
		request.add("sender", "UT");
		request.add("instanceID", 1);
		
		if (customer.account!=null){
			data.add("Compte", customer.account.code);
		}
		
		try{
			
		String fidelityRecord = callService("service?fct=idFidToUser&target="+FidelityApp+"&targetInstance=1", request.build().toString());
		
		JsonObject replyObject = null;
		
		if (fidelityRecord != null) {		
			// The reply must be a JSON object; any other body makes readObject throw a runtime
			// exception.
			replyObject = Json.createReader(new StringReader(fidelityRecord)).readObject();		
		}
		
		return replyObject;	
		
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
    
    /**
     * Second dispatcher, reached as /api/service: the method name comes from the "fct" parameter
     * instead of the path, with the same (JsonObject, Map, Response) signature. target and
     * targetInstance are only logged. Error replies use yourApp and yourInstance from the body, or
     * "FO" and 1 by default.
     */
    public static void service(JsonObject object, Map<String, String> params, HTTPServer.Response resp) {
    	String app = "FO";
    	int instance = 1;
    	String api = null;
    	
    	System.out.println("Service in URL = " + params.get("fct"));
    	if (params.get("fct") != null)	api = params.get("fct");
    	
    	System.out.println("App in URL = " + params.get("target"));

    	System.out.println("Instance in URL = " + params.get("targetInstance"));

    	System.out.println("Query object received = " + object);

    	if (object != null) {
    		JsonValue data = object.get("data");
    		
    		System.out.println("App = " + object.getString("yourApp", null));

    		System.out.println("Instance = " + object.get("yourInstance"));
    		
        	System.out.println("Payload = " + data);

    		if (object.get("yourApp") != null)	app = object.getString("yourApp");
    		if (object.get("yourInstance") != null)	instance = object.getInt("yourInstance");
    	}
    	
    	// Without fct there is nothing to dispatch, so the caller gets a "warning" result instead
    	// of an error.
    	if (api == null) {
    		JsonObjectBuilder jb = Json.createObjectBuilder();
    		jb.add("result", "warning");
    		jb.add("error", "Service called not specified");
    		sendResult(app, instance, jb, resp);
    		return;
    	}
    	try{

    		// Dispatch to the static service method named by "fct"
    		Method method = RunSimulator.class.getMethod(api, JsonObject.class, Map.class, HTTPServer.Response.class);
    		if (method != null)
    			method.invoke(null, object, params, resp);
    		else {
    			JsonObjectBuilder jb = Json.createObjectBuilder();
    			jb.add("result", "error");
    			jb.add("error", "No such service : " + api);
    			sendResult(app, instance, jb, resp);
    		}
    	} catch(Exception e) {
			// Any failure, including an unknown fct (NoSuchMethodException) or an exception thrown
			// by the called handler, becomes an "error" result carrying e.toString().
			e.printStackTrace();
			JsonObjectBuilder jb = Json.createObjectBuilder();
			jb.add("result", "error");
			jb.add("error", e.toString());
			sendResult(app, instance, jb, resp);
    	}

    } 
    
    /**
     * Renders the classpath template MonitorSimulation.html with the given status code, putting
     * content in place of the marker line and ending each line with "\n".
     */
    public static void htmlrender(HTTPServer.Response resp, int returnCode, String content) {
    	resp.getHeaders().add("Content-Type", "text/html; charset=utf-8");

    	try {
    		StringBuilder result = new StringBuilder();

    		String newLine = "\n";
    		ClassLoader classLoader = RunSimulator.class.getClassLoader();
    		InputStream stream = classLoader.getResourceAsStream("MonitorSimulation.html");

    		// Insert the content in place of the @@content@@ marker line of the template
    		try (Scanner scanner = new Scanner(stream)) {
    			while (scanner.hasNextLine()) {
    				String line = scanner.nextLine();
    				// The marker must fill a whole line to match, with case ignored; a marker
    				// inside other text is copied unchanged. content is inserted as raw HTML, so
    				// callers escape whatever must not be read as markup, as the fallback page
    				// does with the path.
    				if("@@content@@".equalsIgnoreCase(line)) {
    					result.append(content).append(newLine);
    				} else {
    					result.append(line).append(newLine);
    				}

    			}
    		}

    		resp.send(returnCode, result.toString());

    	} catch (IOException e) {
    		e.printStackTrace();
    	}  
    }
    
    /**
     * Handles every GET or POST. Favicon requests get 204; /api/<name> paths are dispatched by
     * reflection to the public static method <name>(JsonObject, Map, Response) with the parsed
     * "data" parameter; known /control/ paths run their page builder; anything else renders the
     * template with the current time and the escaped path. 0 means the response has already been
     * sent, and 404 or 500 is returned when dispatch fails.
     */
    public static int processRequest(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
        long now = System.currentTimeMillis();
        String query="none";

    	if (req.getPath().startsWith("/favicon.ico")) {
    		resp.send(204, "NONE");
    		return 0;
    	}
    	System.out.println("Received request at : " + req.getPath());
    	System.out.println("Received request data : " + req.getParams().get("data"));
    	// Creates the simulator on the first request under the class lock, the same lock the
    	// synchronized handlers use, so two first requests cannot each build one.
    	synchronized (RunSimulator.class) { if (simulator == null) simulator = new Simulator(); }

    	// HTTP API calls handler	
    	if (req.getPath().startsWith("/api/")) {
    		// substring(5) removes "/api/", so "/api/ping" yields "ping".
    		String api = req.getPath().substring(5);

    		Map<String, String> params = req.getParams();
    		try {
    			// getMethod finds only public methods with exactly these parameter types, so the
    			// control_* methods and helpers such as sendResult cannot be reached this way; an
    			// unknown name ends in 404.
    			Method method = RunSimulator.class.getMethod(api, JsonObject.class, Map.class, HTTPServer.Response.class);
    			String requestData = req.getParams().get("data");

    			JsonObject requestObject = null;
    			// The data parameter must hold a JSON object; without it the handler receives null
    			// and uses its own defaults.
    			if (requestData != null)
    				requestObject = Json.createReader(new StringReader(requestData)).readObject();


    			method.invoke(null, requestObject, params, resp );
    		} catch (NoSuchMethodException e) {
    			e.printStackTrace();
    			return 404;
    		} catch (InvocationTargetException e) {
    			// Exceptions thrown inside the handler arrive wrapped here and map to 500.
    			e.printStackTrace();
    			return 500;
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    			return 500;
    		}
    		return 0;
    	} 
    	
    	else switch (req.getPath()) {

	    		// Paths must match exactly, with no trailing slash; anything unmatched falls
	    		// through to the generic page below.
	    		case "/control/tickets":
	    			control_tickets(req, resp); return 0;

	    		case "/control/bills":
	    			control_billings(req, resp); return 0;
	    			
				case "/control/shippings":
					control_shippings(req, resp); return 0;
					
				case "/control/test":
					control_test(req, resp); return 0;
					
				case "/control/logout":
	    			control_logout(req, resp); return 0;

	    		case "/control/status":				
	    			control_status(req, resp); return 0;	

	    		case "/control/credit_account":				
	    			control_credit_account(req, resp);return 0;
	    			
	    		case "/control/debit_account":				
	    			control_debit_account(req, resp);return 0;
	    			
	    		case "/control/debit_accounts":				
	    			control_debit_accounts(req, resp);return 0;
					
				case "/control/stocks":
					control_stocks(req, resp); return 0;

	    		case "/control/fidelitycard":								
	    			control_fidelitycard(req, resp); return 0;
					
				case "/control/order":
					control_order(req, resp); return 0;

				case "/control/handshake":
					control_handshake(req, resp); return 0;
					
				case "/control/handshake2":
					control_handshake2(req, resp); return 0;

				case "/control/test_catalogToRE":				
					control_catalog(req, resp); return 0;
					
	    		case "/control/reset":				
	    			control_reset(req, resp); return 0;
					
	    		case "/control/init_stocks":				
	    			control_init_stocks(req, resp); return 0;		    			
	    	}

        // "%tF %<tT" formats now as date and then time of day, with %< reusing the same argument;
        // the escaped path follows with no separator.
        query = String.format("%tF %<tT", now) + HTTPServer.escapeHTML(req.getPath()) ;

        htmlrender(resp, 200, query);
        return 0;
    }
    
	/**
	 * Registers this server with the platform for suppliers 1 and 2, the POS ("UT" 1) and the bank
	 * ("BA" 1). Each handshake carries homeURL as address and an agenda of timed callbacks. Only
	 * supplier 1 and the POS get entries; supplier 2 and the bank send empty agendas. Each
	 * platform reply is added to the page as a list item.
	 */
	static int control_handshake(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Sending handshakes ... <ul>";
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonObjectBuilder jo = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		JsonObjectBuilder je = Json.createObjectBuilder();
		
		
		// Suppliers agenda
		for (int i = 1; i <= 2; i++) {
			// Fresh builders for each message, so no field carries over from the previous
			// supplier.
			jb = Json.createObjectBuilder();
			jo = Json.createObjectBuilder();
			ja = Json.createArrayBuilder();
			je = Json.createObjectBuilder();
		jb.add("sender", "FO");
		jb.add("instanceID", i);
		
		

		/*Fill the data json object*/
		jo.add("address", homeURL);

		if (i == 1) {
			/*Fill the agenda array with agenda items*/
			je = Json.createObjectBuilder();
			je.add("time", "01:00");
			je.add("repeat", 1);
			je.add("repeat_number", 1);
			// Callbacks point at this server's /api/ paths, which processRequest dispatches to the
			// method of the same name.
			je.add("callback", homeURL + "/api/ship_orders");
			ja.add(je);

			je = Json.createObjectBuilder();
			je.add("time", "19:00");
			je.add("repeat", 1);
			je.add("repeat_number", 1);
			je.add("callback", homeURL + "/api/bill_orders");
			ja.add(je);
		}

		/*Fill the data object and top-level object*/
		jo.add("agenda", ja);
		jb.add("data", jo);

		String query = jb.build().toString();
			// A failed call throws out of this method, so the remaining handshakes are not sent
			// and no page is rendered.
			result += "<li>" + callService("handshake", query) + "</li>";
		}
		
		// POS agenda
		jb = Json.createObjectBuilder();
		jo = Json.createObjectBuilder();
		ja = Json.createArrayBuilder();
		je = Json.createObjectBuilder();
		jb.add("sender", "UT");
		jb.add("instanceID", 1);
		


		/*Fill the data json object*/
		jo.add("address", homeURL);

		/*Fill the agenda array with agenda items*/
		je.add("time", "09:00");
		// One POS entry at 09:00, with repeat 5 and repeat_number 108, calling generate_tickets.
		je.add("repeat", 5);
		je.add("repeat_number", 108);
		je.add("callback", homeURL + "/api/generate_tickets");
		ja.add(je);
		
		/*Fill the data object and top-level object*/
		jo.add("agenda", ja);
		jb.add("data", jo);

		String query = jb.build().toString();

		result += "<li>" + callService("handshake", query) + "</li>";
		
		// Back office agenda
		jb = Json.createObjectBuilder();
		jo = Json.createObjectBuilder();
		ja = Json.createArrayBuilder();
		je = Json.createObjectBuilder();
		jb.add("sender", "BA");
		jb.add("instanceID", 1);

		/*Fill the data json object*/
		jo.add("address", homeURL);
		
		/*Fill the data object and top-level object*/
		jo.add("agenda", ja);
		jb.add("data", jo);

		query = jb.build().toString();

		result += "<li>" + callService("handshake", query) + "</li>";
		
		result += "</ul>Handshake finished for all apps";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Sends the same four handshakes as control_handshake, to suppliers 1 and 2, the POS and the
	 * bank, but with every agenda empty.
	 */
	static int control_handshake2(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Sending handshakes ... <ul>";
		
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonObjectBuilder jo = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		JsonObjectBuilder je = Json.createObjectBuilder();

		
		// Suppliers agenda
		for (int i = 1; i <= 2; i++) {
			jb = Json.createObjectBuilder();
			jo = Json.createObjectBuilder();
			ja = Json.createArrayBuilder();
			je = Json.createObjectBuilder();
			jb.add("sender", "FO");
			jb.add("instanceID", i);

			/*Fill the data json object*/
			jo.add("address", homeURL);
		
			/*Fill the data object and top-level object*/
			jo.add("agenda", ja);
			jb.add("data", jo);

			String query = jb.build().toString();
			result += "<li>" + callService("handshake", query) + "</li>";
		}
		
		// POS agenda
		jb = Json.createObjectBuilder();
		jo = Json.createObjectBuilder();
		ja = Json.createArrayBuilder();
		je = Json.createObjectBuilder();
		jb.add("sender", "UT");
		jb.add("instanceID", 1);

		/*Fill the data json object*/
		jo.add("address", homeURL);
		
		/*Fill the data object and top-level object*/
		jo.add("agenda", ja);
		jb.add("data", jo);

		String query = jb.build().toString();

		result += "<li>" + callService("handshake", query) + "</li>";
		
		// Back office agenda
		jb = Json.createObjectBuilder();
		jo = Json.createObjectBuilder();
		ja = Json.createArrayBuilder();
		je = Json.createObjectBuilder();
		jb.add("sender", "BA");
		jb.add("instanceID", 1);

		/*Fill the data json object*/
		jo.add("address", homeURL);
		
		/*Fill the data object and top-level object*/
		jo.add("agenda", ja);
		jb.add("data", jo);

		query = jb.build().toString();

		result += "<li>" + callService("handshake", query) + "</li>";
		
		result += "</ul>Handshake2 finished for all apps";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Asks the platform to run catalogToRE for suppliers 1 and 2 and embeds both raw replies in
	 * the page.
	 */
	static int control_catalog(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Getting catalogue ... <ul>";
		
		// The query is assembled by hand as JSON text in the same envelope shape that sendResult
		// produces.
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {}";
	    query+="}";

		result += "<li> catalogue fournisseur 1 : <ul>" + callService("service?fct=catalogToRE&target=FO&targetInstance=1", query) + "</ul></li></li>";		
		result += "<li> catalogue fournisseur 2 : <ul>" + callService("service?fct=catalogToRE&target=FO&targetInstance=2", query) + "</ul></li></li>";		

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Sends one test order to each supplier: order number "327", the fixed delivery date and 3
	 * units of one product, taken from element 3 of supplier 1's products and element 7 of
	 * supplier 2's. Both suppliers must exist with enough products, or the lookups throw before
	 * any call is made. Each query is shown on the page beside its reply.
	 */
	static int control_order(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Creating order ... <ul>";
		String date = "2017-09-10";
		// Adds quotes around the date so it can be spliced into the JSON text as a string value.
		date = "\""+ date +"\"";
		String product1 = simulator.suppliers.get("1").products.get(3).codeProduit;
		String product2 = simulator.suppliers.get("2").products.get(7).codeProduit;

		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {";
	    query+=" \"commande\" : {";
	    query+=" \"numeroCommande\" : \"327\",";
	    query+=" \"dateLivraison\" : "+date+",";
	    query+=" \"items\" : [";
	    query+="{";
	    query+=" \"codeProduit\" : \""+product1+"\",";
	    query+=" \"quantite\" : 3";
	    query+="}";
	    query+="]";
	    query+="}";
	    query+="}";
	    query+="}";

		result += "<li> create order fournisseur 1 : <ul><li>" + query + "</li><li>" + callService("service?fct=order&target=FO&targetInstance=1", query) + "</li></ul></li>";		
	    
	    
	    // Fournisseur 2
		query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 2,";
	    query+=" \"data\" : {";
	    query+=" \"commande\" : {";
	    query+=" \"numeroCommande\" : \"327\",";
	    query+=" \"dateLivraison\" : "+date+",";
	    query+=" \"items\" : [";
	    query+="{";
	    query+=" \"codeProduit\" : \""+product2+"\",";
	    query+=" \"quantite\" : 3";
	    query+="}";
	    query+="]";
	    query+="}";
	    query+="}";
	    query+="}";

		result += "<li> create order fournisseur 2 : <ul><li>" + query + "</li><li>" + callService("service?fct=order&target=FO&targetInstance=2", query) + "</li></ul></li>";		
	    
	    
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Calls the order service for suppliers 1 and 2 with an empty data object and shows both
	 * replies.
	 */
	static int control_fidelitycard(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Creating order ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {}";
	    query+="}";

		result += "<li> create order fournisseur 1 : <ul>" + callService("service?fct=order&target=FO&targetInstance=1", query) + "</ul></li></li>";		
		result += "<li> create ordre fournisseur 2 : <ul>" + callService("service?fct=order&target=FO&targetInstance=2", query) + "</ul></li></li>";		

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Asks the platform to run update_stocks on back-office instances 1 and 2 and shows both
	 * replies.
	 */
	static int control_stocks(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Controllings stocks ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {}";
	    query+="}";

		result += "<li> Stocks backoffice 1 : <ul>" + callService("service?fct=update_stocks&target=BO&targetInstance=1", query) + "</ul></li></li>";		
		result += "<li> Stocks backoffice 2 : <ul>" + callService("service?fct=update_stocks&target=BO&targetInstance=2", query) + "</ul></li></li>";		

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Calls pay_supplier on bank instance 1 with the code of element 8 of bank "1"'s accounts and
	 * an amount of 67.0, showing both the query and the reply.
	 */
	static int control_credit_account(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Creditting account ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {";
	    query+=" \"compteBancaire\" : \""+simulator.banks.get("1").accounts.get(8).code+"\",";
	    query+=" \"montant\" : 67.0";
	    query+="}";
	    query+="}";

		result += "<li> credit account : <ul><li> query =" + query + "</li><li> result =" + callService("service?fct=pay_supplier&target=BA&targetInstance=1", query) + "</li></ul></li>";	

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Calls debit_account on bank instance 1 for element 3 of bank "1"'s accounts with an amount
	 * of 20.0.
	 */
	static int control_debit_account(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Debitting account ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : {";
	    query+=" \"compteBancaire\" : \""+simulator.banks.get("1").accounts.get(3).code+"\",";
	    query+=" \"montant\" : 20.0";
	    query+="}";
	    query+="}";

		result += "<li> debit account : <ul><li> query =" + query + "</li><li> result =" + callService("service?fct=debit_account&target=BA&targetInstance=1", query) + "</li></ul></li>";	

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Calls debit_accounts with two entries: element 3 for 20.0 and element 7 for 30.0. The reply
	 * holds one result per entry, in the same order.
	 */
	static int control_debit_accounts(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Debitting accounts ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : [";
	    query+="{";
	    query+=" \"compteBancaire\" : \""+simulator.banks.get("1").accounts.get(3).code+"\",";
	    query+=" \"montant\" : 20.0";
	    query+="},";
	    query+="{";
	    query+=" \"compteBancaire\" : \""+simulator.banks.get("1").accounts.get(7).code+"\",";
	    query+=" \"montant\" : 30.0";
	    query+="}";
	    query+="]";
	    query+="}";


		result += "<li> debit accounts : <ul><li> query =" + query + "</li><li> result =" + callService("service?fct=debit_accounts&target=BA&targetInstance=1", query) + "</li></ul></li>";	

		
		result += "</ul> Done";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	
	/**
	 * Sends end_connection for supplier instances 1 and 2, the bank and the POS; each query holds
	 * only sender and instanceID.
	 */
	static int control_logout(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String result = "Sending logouts ... <ul>";
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1";		
	    query+="}";

		result += "<li>" + callService("end_connection", query) + "</li>";		

		query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 2";		
	    query+="}";

		result += "<li>" + callService("end_connection", query) + "</li>";		


		query="{ \"sender\" : \"BA\",";		
	    query+=" \"instanceID\" : 1";		
	    query+="}";

		result += "<li>" + callService("end_connection", query) + "</li>";		


		
		query="{ \"sender\" : \"UT\",";		
	    query+=" \"instanceID\" : 1";		
	    query+="}";

		result += "<li>" + callService("end_connection", query) + "</li>";		

		result += "</ul> Logout done for all apps";
		
		htmlrender(resp, 200, result);
		return 0;
	}
	

	/**
	 * Lists the sizes of the simulator's collections and the order counts of suppliers "1" and
	 * "2", both of which must exist or the lookup throws.
	 */
	static int control_status(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		String simulationStatus = "Status : <ul>";

		simulationStatus += "<li>" + simulator.accounts.size() + " Accounts </li>";
		simulationStatus += "<li>" + simulator.customers.size() + " Customer accounts </li>";
		simulationStatus += "<li>" + simulator.customerCards.size() + " Customer cards </li>";
		simulationStatus += "<li>" + simulator.products.size() + " Products </li>";
		simulationStatus += "<li>" + 
				simulator.suppliers.get("1").orders.size() + " for supplier 1, " +
				simulator.suppliers.get("2").orders.size() + " for supplier 2 " +
				" Orders </li>";

		simulationStatus += "</ul>";

		htmlrender(resp, 200, simulationStatus);

		return 0;
	}

	/**
	 * Pings supplier instances 1 and 2, the POS and the bank through the platform with the same
	 * query, one list item per reply.
	 */
	static int control_test(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
			
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : { \"a\" : 1}";
	    query+="}";

	    String resultCalls = "Query sent =" + query + "<ul>";
		resultCalls += "<li>" + callService("service?fct=ping&target=FO&targetInstance=1", query) + "</li>";		
		resultCalls += "<li>" + callService("service?fct=ping&target=FO&targetInstance=2", query) + "</li>";		
		resultCalls += "<li>" + callService("service?fct=ping&target=UT&targetInstance=1", query) + "</li>";		
		resultCalls += "<li>" + callService("service?fct=ping&target=BA&targetInstance=1", query) + "</li>";		
		resultCalls += "</ul>" ;
		
		htmlrender(resp, 200, resultCalls);

		return 0;
	}
	
	/**
	 * Has the platform run ship_orders for supplier instance 1 and shows the query and the reply.
	 */
	static int control_shippings(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
			
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : { \"a\" : 1}";
	    query+="}";

	    String resultCalls = "Query sent =" + query + "<ul>";
		
		resultCalls += "<li>" + callService("service?fct=ship_orders&target=FO&targetInstance=1", query) + "</li>";		
		resultCalls += "</ul>" ;
		
		htmlrender(resp, 200, resultCalls);

		return 0;
	}
	
	/**
	 * Has the platform run bill_orders for supplier instance 1 and shows the query and the reply.
	 */
	static int control_billings(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
			
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : { \"a\" : 1}";
	    query+="}";

	    String resultCalls = "Query sent =" + query + "<ul>";
		
		resultCalls += "<li>" + callService("service?fct=bill_orders&target=FO&targetInstance=1", query) + "</li>";		
		resultCalls += "</ul>" ;
		
		htmlrender(resp, 200, resultCalls);

		return 0;
	}
	
	/**
	 * Has the platform run generate_tickets for POS instance 1 and shows the query and the reply.
	 */
	static int control_tickets(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
				
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : { \"a\" : 1}";
	    query+="}";

	    String resultCalls = "Query sent =" + query + "<ul>";
		
		resultCalls += "<li>" + callService("service?fct=generate_tickets&target=UT&targetInstance=1", query) + "</li>";		
		resultCalls += "</ul>" ;
		
		htmlrender(resp, 200, resultCalls);

		return 0;
	}
	
	/**
	 * Has the platform run initialize_products_stocks for POS instance 1 and shows the query and
	 * the reply.
	 */
	static int control_init_stocks(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
		
		
		
		String query="{ \"sender\" : \"FO\",";		
	    query+=" \"instanceID\" : 1,";
	    query+=" \"data\" : { \"a\" : 1}";
	    query+="}";

	    String resultCalls = "Query sent =" + query + "<ul>";
		
		resultCalls += "<li>" + callService("service?fct=initialize_products_stocks&target=UT&targetInstance=1", query) + "</li>";		
		resultCalls += "</ul>" ;
		
		htmlrender(resp, 200, resultCalls);

		return 0;
	}
	
	
	/**
	 * Replaces the simulator with a new instance, dropping all simulated accounts, stocks and
	 * orders, without any call to the platform.
	 */
	static int control_reset(HTTPServer.Request req, HTTPServer.Response resp) {
				
		// Reset simulation
		simulator = new Simulator();

		htmlrender(resp, 200, "Reset session");

		return 0;
	}


    /**
     * Expects a readable document root, then an optional port (default 80), platform base URL and
     * announced address. MIME types from /etc/mime.types and from the root's .mime.types are added
     * when those files exist. Any startup error, including a port that is not a number, is printed
     * to stderr and main returns.
     */
    public static void main(String[] args) {
        // Check arguments
        try {
            if (args.length == 0) {
                System.err.printf("Usage: %s <directory> [port] [url socle] [server address]%n",
                    HTTPServer.class.getName());
                return;
            }

            // Check if the document root is valid (for file serving)
            File dir = new File(args[0]);
            // An unreadable root stops startup with FileNotFoundException, which is reported by
            // the catch below.
            if (!dir.canRead())
                throw new FileNotFoundException(dir.getAbsolutePath());

            // Parse (optional) parameters
            int port = (args.length < 2) ? 80 : Integer.parseInt(args[1]);
            if(args.length >= 3) baseURL = args[2];
            if(args.length >= 4) homeURL = args[3];

            // Add entries for MIME types code (on linux)
            for (File f : Arrays.asList(new File("/etc/mime.types"), new File(dir, ".mime.types")))
                if (f.exists()) HTTPServer.addContentTypes(f);

            // Create an HTTP server
            HTTPServer server = new HTTPServer(port);
            HTTPServer.VirtualHost host = server.getVirtualHost(null); // default host
            host.setAllowGeneratedIndex(true); // with directory index pages

            // Serve files from the document root directory
            host.addContext("/", new HTTPServer.FileContextHandler(dir));

    		// Registers processRequest for GET and POST on the root context, so every such request
    		// passes through it.
    		host.addContext("/", new HTTPServer.ContextHandler() {
    			@Override
    			public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
    				return processRequest(req, resp);
    			}
    	}, "GET", "POST");

     	
     	// Start the server!
            server.start();

            System.out.println("HTTPServer is listening on port !! " + port);
        } catch (Exception e) {
            System.err.println("error: " + e);
        }
    }


}
