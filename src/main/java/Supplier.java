/*
 * Simulates a supplier that generates its catalogue, accepts orders from JSON requests, and moves
 * them through shipping and billing as days pass. generateProduct numbers products from a
 * per-supplier counter and indexes them by code. order parses a request into an Order with derived
 * ship, bill and pay dates, which shipOrders and billOrders then compare with the given day. Each
 * call moves an order forward only one status, and billed orders leave the supplier's list.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class Supplier implements Owner {
	int code;
	String name;
	List<Order> orders;
	List<Product> products;
	Map<String,Product> productsByCode;
	Account account;
	String[] familyNames;
	String[] productNames;
	/**
	 * Next product number; it is used both in the product code and in the description suffix.
	 */
	int count = 0;

	public Supplier(int code, String[] familyNames, String[] productNames) {
		this.code = code;
		this.familyNames = familyNames;
		this.productNames = productNames;
		this.products = new ArrayList<Product>();
		this.productsByCode = new HashMap<String, Product>();
		this.orders = new ArrayList<Order>();
	}

	public Product generateProduct(Random generator) {
		Product p = new Product(this.count, this);
		p.randomize(familyNames, productNames, this.count, generator);
		this.products.add(p);
		this.productsByCode.put(p.codeProduit, p);
		count++;
		return p;
	}

	void  order(JsonObject jo) {
		String dateRequest = jo.getString("date");
		JsonObject data = jo.getJsonObject("data");
		JsonObject orderReq = data.getJsonObject("commande");
		String numeroCommande = orderReq.getString("numeroCommande");
		String dateLivraison = orderReq.getString("dateLivraison");
		JsonArray orderLines = orderReq.getJsonArray("items");
		Order order = new Order();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatterReq = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		order.orderNumber = numeroCommande;
		try {
			order.shipDate = formatter.parse(dateLivraison);
			Date date = formatterReq.parse(dateRequest);
			Calendar c = Calendar.getInstance();
			// A delivery date earlier than the request moves to the request time plus one day,
			// keeping its time of day.
			if (order.shipDate.compareTo(date) < 0) {
				// The ship date is before now
				System.out.println("The ship date is before current time, moving to current time + 1 day");
				c.setTime(date);
				c.add(Calendar.DAY_OF_MONTH, 1);
				order.shipDate = c.getTime();
			}
			c.setTime(order.shipDate);
			c.add(Calendar.DAY_OF_MONTH, 2);
			// Billing falls two days after shipping and payment three days after billing, five
			// days after shipping in total.
			order.billDate = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 3);
			order.payDate = c.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < orderLines.size(); i++) {
			JsonObject orderLine = orderLines.getJsonObject(i);
			String codeProduit = orderLine.getString("codeProduit");
			Product p = this.productsByCode.get(codeProduit);
			if (p != null) {
				int quantity = orderLine.getInt("quantite");
				// Codes this supplier does not know are skipped; 3 units at 4.5 give a line cost
				// of 13.5.
				order.addLine(p, quantity, quantity * p.prix);
			}
		}
		// A request whose items all go unmatched is not kept.
		if (order.lines.size() > 0) {
			orders.add(order);
		}
	}

	public List<Order> shipOrders(Date toDay) {
		List<Order> shipOrders = new ArrayList<Order>();
		for (Order o : orders) {
			// Only ORDERED orders due on or before the given day ship, so repeated calls never
			// return the same order twice.
			if (o.status == Order.OrderStatus.ORDERED && o.shipDate.compareTo(toDay) <= 0) {
				shipOrders.add(o);
				o.status = Order.OrderStatus.SHIPPED;
			}
		}
		return shipOrders;
	}
	public List<Order> billOrders(Date toDay) {
		List<Order> billOrders = new ArrayList<Order>();
		for (Order o : orders) {
			if (o.status == Order.OrderStatus.SHIPPED && o.billDate.compareTo(toDay) <= 0) {
				billOrders.add(o);
				o.status = Order.OrderStatus.BILLED;
			}
		}
		List<Order> newOrders = new ArrayList<Order>();
		for (Order o : orders) {
			// Billed orders are dropped, so the returned list is the only place they remain
			// afterwards.
			if (o.status != Order.OrderStatus.BILLED) {
				newOrders.add(o);
			}
		}
		orders.clear();
		orders = newOrders;
		return billOrders;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

}
