// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.opencard.service.smartcardhsm;

public class PublicKeyAuthenticationStatus {
	private final int total, outstanding, required, authenticated;

	public PublicKeyAuthenticationStatus(int total, int outstanding, int required, int authenticated) {
		this.total = total;
		this.outstanding = outstanding;
		this.required = required;
		this.authenticated = authenticated;
	}

	public int getTotalNumberOfPublicKeys() {
		return total;
	}

	public int getNumberOfOutstandingPublicKeys() {
		return outstanding;
	}

	public int getNumberOfRequiredPublicKeysForAuthentication() {
		return required;
	}

	public int getNumberOfAuthenticatedPublicKeys() {
		return authenticated;
	}
}
