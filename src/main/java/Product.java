/*
 * Represents a supplier's product with catalogue data and a stock count per back office. randomize
 * fills the catalogue fields, updateStocks in Simulator feeds setProductStock, and sellProduct
 * draws till sales down from those per-back-office counts.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class Product {

	Supplier supplier;

	String codeProduit;
	String familleProduit;
	String descriptionProduit;
	String externalCode;
	int rotation;
	int quantiteMin;
	int packaging;
	Map<String, Integer> stocks;
	float prix;

	/**
	 * Returns the builder rather than a built object so callers can add further fields or nest it.
	 */
	public JsonObjectBuilder catalogueObject() {
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("codeProduit", codeProduit);
		jb.add("familleProduit", familleProduit);
		jb.add("descriptionProduit", descriptionProduit);
		jb.add("quantiteMin", quantiteMin);
		jb.add("packaging", packaging);
		jb.add("prix", prix);
		return jb;
	}
	
	public Product(int code, Supplier supplier) {
		// The code is unique within one supplier only, because each supplier numbers from its own
		// counter, e.g. X-12.
		this.codeProduit = "X-" + code;
		this.externalCode = this.codeProduit;
		this.supplier = supplier;
		this.stocks = new HashMap<String, Integer>();
	}

	public void randomize(String[] familyNames, String[] productNames, int count, Random generator) {
		// nextFloat is below 1, so the floored product stays within 0 to length minus 1.
		int familyIndex =  (int)Math.round(Math.floor(generator.nextFloat() * familyNames.length));
		int productIndex =  (int)Math.round(Math.floor(generator.nextFloat() * productNames.length));
		this.familleProduit = familyNames[familyIndex];
		this.descriptionProduit = this.familleProduit + ":" + productNames[productIndex] + "-" + count;
		// Gives 5, 10 or 15; packaging is 1 to 5, rotation 1 or 2, and prix falls in [0, 80).
		this.quantiteMin = (generator.nextInt(3) + 1) * 5;
		this.packaging = generator.nextInt(5) + 1;
		this.rotation = generator.nextInt(2) + 1;
		this.prix = generator.nextFloat() * 80;
	}

	public void setProductStock(String backOffice, String externalCode, int stock) {
		this.stocks.put(backOffice, stock);
		if (externalCode != null) {
			// A null code keeps the current external code while still recording the stock.
			this.externalCode = externalCode;
		}
	}

	//Backoffice 1: 1&2, Backoffice 2: 3&4
	public String getBackOffice(String caisse) {
		// Tills 1 and 2 map to back office 1 and tills 3 and 4 to back office 2; any other value,
		// including null, falls back to 1.
		String codeBo = "1";
		if ("1".equalsIgnoreCase(caisse)) {
			codeBo = "1";
		}
		if ("2".equalsIgnoreCase(caisse)) {
			codeBo = "1";
		}
		if ("3".equalsIgnoreCase(caisse)) {
			codeBo = "2";
		}
		if ("4".equalsIgnoreCase(caisse)) {
			codeBo = "2";
		}
		return codeBo;
	}

	public int sellProduct(String caisse, Random generator) {
		String backOfficeName = getBackOffice(caisse);
		// A back office with no stock entry reads as -1 and, like zero stock, sells nothing.
		int stock = this.stocks.getOrDefault(backOfficeName, -1);
		if (stock > 0) {
			// Sells 1 up to rotation units, capped at stock; with rotation 2 and stock 1, a draw
			// of 2 is cut to 1, leaving 0.
			int sale = (int)Math.round(Math.floor(generator.nextFloat() * this.rotation)) + 1;
			if (sale > stock) {
				sale = stock;
			}			
			stock -= sale;
			this.stocks.put(backOfficeName, stock);
			return sale;
		}
		return 0;
	}

}
