/*
 * Opens customer and supplier accounts and keeps each new account in the order it was created.
 */
import java.util.ArrayList;
import java.util.List;

public class Bank {
	String code;
	List<Account> accounts = new ArrayList<Account>();
	public Account createAccount(Customer c) {
		Account acc = new Account();
		acc.owner = c;
		acc.type = Account.AccountType.CUSTOMER;
		// The suffix is the account count before adding, shared by both kinds; bank code N1
		// holding 3 accounts gives BKN1CST3.
		acc.code = "BK" + code + "CST" + accounts.size();
		accounts.add(acc);
		return acc;
	}

	public Account createAccount(Supplier s) {
		Account acc = new Account();
		acc.owner = s;
		acc.type = Account.AccountType.SUPPLIER;
		acc.code = "BK" + code + "SPL" + accounts.size();
		accounts.add(acc);
		return acc;
	}
}
