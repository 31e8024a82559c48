/*
 * Models a shop customer with a name, payment method, credit terms, optional account and fidelity
 * card. The constructor defaults to cash with no term and no credit. randomize then fills in the
 * name and, only for deferred payment, a term and credit limit, so paymentMethod must be set
 * before it runs.
 */
import java.util.Random;

public class Customer implements Owner {

	String fidelityCard;
	String firstName;
	String lastName;
	float creditMax;
	Account account;
	String paymentMethod;
	/**
	 * Static, so it is shared by every Customer and numbers last names across all of them, e.g.
	 * Ferry-7.
	 */
	static int nameCounter = 0;
	int paymentTerm;

	public Customer() {
		this.paymentMethod = "CASH";
		this.paymentTerm = 0;
		creditMax = 0.0f;
	}

	@Override
	public String getName() {
		return firstName + " " + lastName;
	}

	String[] firstNames = new String[]{"Jean", "Thomas", "Charlotte", "Marc", "Isabelle", "Alebert", "Doroth\u00e9e\u00e9", "Mireille", "Sylvie", "Bernard", "Nicolas", "Anne"};
	String[] lastNames = new String[]{"Ferry", "Dupond", "Hollande", "Gibson", "Sarkozy", "Herbert", "Cordival"};
	public void randomize(Random generator) {
		this.firstName = firstNames[generator.nextInt(firstNames.length)];
		// The post-increment keeps each generated last name distinct even when first and base last
		// names repeat.
		this.lastName = lastNames[generator.nextInt(lastNames.length)] + "-" + nameCounter++;

		if ("DIFFERED".equalsIgnoreCase(paymentMethod)) {
			// A coin flip picks a one-period term with credit in [0, 100) or a three-period term
			// with credit in [0, 300).
			if (generator.nextBoolean()) {
				this.paymentTerm = 1;
				this.creditMax = generator.nextFloat() * 100;
			} else {
				this.paymentTerm = 3;
				this.creditMax = generator.nextFloat() * 300;
			}
		}
	}
}
