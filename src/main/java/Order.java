/*
 * Tracks a supplier order through the statuses ORDERED, SHIPPED, BILLED and PAYED, with its lines,
 * numbers and dates, and renders it as delivery-note and bill JSON. Supplier.order fills the
 * number and the ship, bill and pay dates. getBL sets billNumber as it builds the delivery note,
 * and getBill reads billNumber plus all three dates, so the delivery note is built first.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class Order {
	public class OrderLine {
		Product product;
		int quantity;
		/**
		 * Line total rather than unit price; Supplier.order sets it to quantity times the product
		 * price.
		 */
		float cost;
	}
	enum OrderStatus { ORDERED, SHIPPED, BILLED, PAYED };
	OrderStatus status = OrderStatus.ORDERED;
	String orderNumber;
	String shipNumber;
	String billNumber;
	Date orderDate;
	Date shipDate;
	Date billDate;
	Date payDate;
	List<OrderLine> lines = new ArrayList<OrderLine>();
	public void addLine(Product p, int quantity, float cost) {
		OrderLine ol = new OrderLine();
		ol.product = p;
		ol.quantity = quantity;
		ol.cost = cost;
		lines.add(ol);
	}

	/*
	{
   "numeroFacture": "001841",
   "dateFacture": "2014-06-06",
   "datePaiement": "2014-06-06",
   "numeroCommande": "023390",
   "dateLivraison": "2014-06-02",
   "items": [{
           "codeProduit": "823837",
           "prix": 12.5,
           "quantite": 1
       }, {
           "codeProduit": "823922",
           "prix": 5,
           "quantite": 2
       }
   ]
}
	 */
	public JsonObject getBill() {
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		// Dates are written as yyyy-MM-dd, dropping the time of day that a ship date moved by
		// Supplier.order may carry.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		jb.add("numeroFacture", this.billNumber);
		jb.add("dateFacture", formatter.format(this.billDate));
		jb.add("datePaiement", formatter.format(this.payDate));
		jb.add("numeroCommande", this.orderNumber);
		jb.add("dateLivraison", formatter.format(this.shipDate));
		for (OrderLine line : lines) {
			JsonObjectBuilder jl = Json.createObjectBuilder();
			jl.add("codeProduit", line.product.codeProduit);
			// Emits the line total, so 2 units at 5.0 appear as 10.0.
			jl.add("prix", line.cost);
			jl.add("quantite", line.quantity);
			ja.add(jl);
		}
		jb.add("items", ja);

		return jb.build();
	}

	/*
	{
	  "date": "2014-06-02",
	  "numeroCommande": "023390",
	  "items": [
	    {
	      "codeProduit": "823837",
	      "quantite": 1
	    },
	    {
	      "codeProduit": "823922",
	      "quantite": 2
	    }
	  ]
	}
	*/
	public JsonObject getBL() {
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Derives the bill number here, e.g. order 023390 becomes FAC023390, which getBill later
		// emits.
		this.billNumber = "FAC" + this.orderNumber;
		jb.add("numeroCommande", this.orderNumber);
		jb.add("date",  formatter.format(this.shipDate));
		for (OrderLine line : lines) {
			JsonObjectBuilder jl = Json.createObjectBuilder();
			jl.add("codeProduit", line.product.codeProduit);
			jl.add("quantite", line.quantity);
			ja.add(jl);
		}
		jb.add("items", ja);

		return jb.build();
	}

	public void payOrder() {
		this.status = OrderStatus.PAYED;
	}
}
