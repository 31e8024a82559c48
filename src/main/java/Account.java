/**
 * Account record tying an owner and bank to a customer-or-supplier type and generated code.
 */
public class Account {
	Bank bank;
	enum AccountType { CUSTOMER, SUPPLIER } ;
	AccountType type;
	String code;
	Owner owner;
}
