package au.com.zalnevio.packwriters.Shared;

/**
 * A contact row shown by UserContactAdapter: first name, last name and email.
 */
public class UserContact {

	private String firstName;
	private String lastName;
	private String email;

	public UserContact(String firstName, String lastName, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
