/*
 * Holds the simulated world of one bank, customers, two suppliers and their products, and answers
 * requests with random outcomes. The constructor seeds fifty customers and fifty products per
 * supplier, and updateSupplierProducts keeps the keyed product map and the shuffled product list
 * in step. Tickets draw a customer through pickCustomer and products through pickProduct, lowering
 * per-back-office stock via Product.sellProduct, which updateStocks refills. Account checks,
 * debits and credits all consult the accounts map keyed by account code.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class Simulator {
	Map<String, Account> accounts;
	/**
	 * Keyed by supplier code followed by product code, e.g. 1X-3, so equal product codes from two
	 * suppliers stay apart.
	 */
	Map<String, Product> products;
	Map<String, Supplier> suppliers;
	Map<String, Bank> banks;
	List<Customer> customers;
	/**
	 * Customers who received a fidelity card through pickCustomer; the constructor's customers
	 * have none.
	 */
	List<Customer> customerCards;
	List<Product> allProducts;
	Random generator;
	int customersCount = 0;
	static String[][] familyNames = new String[][] {new String[]{"F1", "F2"}, new String[]{"F1", "F3"}};
	static String[][]productNames = new String[][] {new String[]{"P1", "P2", "P3"}, new String[]{"P2", "P4"}};

	public Simulator() {
		this.accounts = new HashMap<String, Account>();
		this.products = new HashMap<String, Product>();
		this.suppliers = new HashMap<String, Supplier>();
		this.banks = new HashMap<String, Bank>();
		this.customers = new ArrayList<Customer>();
		this.customerCards = new ArrayList<Customer>();
		this.allProducts = new ArrayList<Product>();
		this.generator = new Random();
		Customer c = null;
		Bank bank = new Bank();
		bank.code = "N1";
		this.banks.put("1", bank);
		// Seeded customers keep the cash default, so they get accounts but no credit terms; their
		// codes run BKN1CST0 to BKN1CST49.
		for (int i = 0; i < 50; i++) {
			c = new Customer();
			c.randomize(generator);
			bank = this.banks.get("1");
			c.account = bank.createAccount(c);
			this.accounts.put(c.account.code, c.account);
			this.customers.add(c);
		}
		Supplier s = new Supplier(1, familyNames[0], productNames[0]);
		this.suppliers.put("1", s);
		// Created after the fifty customers, so this account is BKN1SPL50 and the second
		// supplier's is BKN1SPL51.
		s.account = bank.createAccount(s);
		this.accounts.put(s.account.code, s.account);
		for (int i = 0; i < 50; i++) {
			s.generateProduct(generator);
		}
		this.updateSupplierProducts(s);
		s = new Supplier(2, familyNames[1], productNames[1]);
		this.suppliers.put("2", s);
		s.account = bank.createAccount(s);
		this.accounts.put(s.account.code, s.account);
		for (int i = 0; i < 50; i++) {
			s.generateProduct(generator);
		}
		this.updateSupplierProducts(s);
	}

	public void updateCustomer(JsonObject jo, Customer c) {
		if (jo != null && jo.get("CarteFid") != null) {
			c.fidelityCard = jo.getString("CarteFid");
		}
	}

	public void updateSupplierProducts(Supplier s) {
		for (Product p : s.products) {
			this.products.put(s.code + p.codeProduit, p);
		}
		// The whole list is rebuilt from every registered supplier and reshuffled, so any earlier
		// order of allProducts is lost.
		this.allProducts.clear();
		for (Supplier ts : this.suppliers.values()) {
			for (Product p : ts.products) {
				this.allProducts.add(p);
			}
		}
		Collections.shuffle(allProducts);
	}

	public Product pickProduct() {
		// The index is drawn below the map's size, which matches allProducts as long as every
		// supplier's products have passed through updateSupplierProducts.
		return allProducts.get(generateRandom(this.products.size()));
	}

	public int generateRandom(int min, int max) {
		// Yields min to max minus 1; min 0 and max 50 give 0 to 49, and equal bounds return min.
		return (int)Math.round(Math.floor(generator.nextFloat() * (max - min))) + min;
	}

	public int generateRandom(int max) {
		return generateRandom(0, max);
	}

	public JsonObjectBuilder generate_ticket(JsonObject jo, String caisse, Map<String, String> params) {
		Customer c = pickCustomer();
		// Zero to four picks; products with no stock at the till's back office are skipped, and a ticket
		// with nothing sold yields null.
		int nbProducts = (int)(generator.nextFloat() * 5);
		JsonObjectBuilder jb = Json.createObjectBuilder();
		JsonArrayBuilder ja = Json.createArrayBuilder();
		JsonObjectBuilder ji = Json.createObjectBuilder();
		int count = 0;
		for (int i = 0; i < nbProducts; i++) {
			Product p = pickProduct();
			int quantity = p.sellProduct(caisse, generator);
			if (quantity > 0) {
				ji.add("codeProduit", p.codeProduit);
				ji.add("description", p.descriptionProduit);
				ji.add("quantity", quantity);
				ja.add(ji);
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		// Only tickets with at least one sale get here.
		jb.add("panier" , ja);
		// Card holders pay deferred only half the time and only if set up for it, otherwise by
		// card when an account exists and a coin flip allows, else in cash.
		if (c.fidelityCard != null) {
			jb.add("carteFid", c.fidelityCard);
			float simu = generator.nextFloat();
			if (simu > 0.5 && "DIFFERED".equalsIgnoreCase(c.paymentMethod)) {
				jb.add("modePaiement", "DIFFERED");
			} else if (generator.nextBoolean() && c.account != null) {
				jb.add("modePaiement", "CARD");
				jb.add("card", c.account.code);
			} else {
				jb.add("modePaiement", "CASH");
			}

		} else {
			if (c.account != null) {
				jb.add("modePaiement", "CARD");
				jb.add("card", c.account.code);
			} else {
				jb.add("modePaiement", "CASH");
			}
		}
		// The builder is returned unbuilt so the caller can add further fields.
		return jb;
	}

	public Customer pickCustomer() {
		Customer c = null;
		float simu = generator.nextFloat();
		// Enrols a new customer half the time while fewer than 100 hold cards, and in about one
		// call in twenty after that.
		if ((customerCards.size() < 100 && simu > 0.5) || simu > 0.95) {
			c = new Customer();
			Bank bank = this.banks.get("1");
			simu = generator.nextFloat();
			if (simu > 0.5) {
				c.account = bank.createAccount(c);
				this.accounts.put(c.account.code, c.account);
				// Set before randomize so credit terms are drawn for deferred payers.
				c.paymentMethod = "DIFFERED";
			}
			c.randomize(generator);
			JsonObject jo = RunSimulator.allocateNewCustomer(c);
			if (jo != null && jo.get("CarteFid") != null) { 
				c.fidelityCard = jo.getString("CarteFid");
				customerCards.add(c);
			} else {
				if (c.account != null) {
					// Drops the just-opened account again, assuming it is still the bank's last
					// entry.
					bank.accounts.remove(bank.accounts.size() - 1);					
					this.accounts.remove(c.account.code);
				}
			}
		}
		// The enrolled customer is not returned directly; it can only be drawn later from
		// customerCards.
		c = null;
		simu = generator.nextFloat();
		// About 40 percent pick a seeded customer and 30 percent a carded one when any exist; the
		// rest get a fresh anonymous cash customer without an account.
		if (simu < 0.4) {
			int rand = generateRandom(customers.size());
			c = customers.get(rand);
		} 
		if (simu > 0.7 && customerCards.size() > 0) {
			int rand = generateRandom(customerCards.size());
			c = customerCards.get(rand);
		} 
		if (c == null) {
			c = new Customer();
			c.randomize(generator);
		}
		System.out.println("Picking customer " + c.firstName + " " + c.lastName + " " + c.paymentMethod
				+ " " + c.creditMax + " " + c.fidelityCard + " " + (c.account == null ? "no account" : c.account.code));
		return c;
	}

	public boolean checkAccount(String account) {
		Account acc = this.accounts.get(account);
		if (acc == null) {
			return false;
		}
		// A known account passes about nine times in ten; an unknown one always fails.
		if (this.generator.nextFloat() > 0.1) {
			return true;
		}
		return false;
	}

	public boolean debitAccount(String account, float amount) {
		// The outcome is that of checkAccount, whatever the amount.
		return checkAccount(account);
	}

	public boolean creditAccount(String account, float amount) {
		Account acc = this.accounts.get(account);
		if (acc == null) {
			return false;
		}
		return true;

	}

	public List<Product> getSupplierProducts(int codeFournisseur) {
		Supplier s = this.suppliers.get(String.valueOf(codeFournisseur));
		if (s == null) {
			return null;
		}
		// About three calls in ten add zero to two new products and re-register the supplier's
		// list.
		if (this.generator.nextFloat() > 0.7) {
			int newProducts = this.generator.nextInt(3);
			for (int i = 0; i < newProducts; i++) {
				s.generateProduct(this.generator);
			}
			this.updateSupplierProducts(s);
		}
		// Returns the supplier's own list, so callers see later additions to it.
		return s.products;
	}

	public void updateStocks(JsonObject jo, String backOffice) {
		JsonObject data = jo.getJsonObject("data");
		JsonArray stocks = data.getJsonArray("stocks");
		for (int i = 0; i < stocks.size(); i++) {
			JsonObject stock = stocks.getJsonObject(i);
			String codeProduit = stock.getString("codeProduit");
			int numeroFournisseur = stock.getInt("numeroFournisseur");
			String codeFournisseur = stock.getString("codeFournisseur");
			int stockDisponible = stock.getInt("stockDisponible");
			// numeroFournisseur picks the supplier, and codeFournisseur is the supplier-side
			// product code used in the product key.
			Supplier s = this.suppliers.get(String.valueOf(numeroFournisseur));
			if (s != null) {
				Product p = this.products.get(s.code + codeFournisseur);
				if (p != null) {
					// The incoming codeProduit becomes the product's external code, and the stock
					// is stored under this back office.
					p.setProductStock(backOffice, codeProduit, stockDisponible);
				}
			}
		}
	}

}
