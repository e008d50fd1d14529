// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.opencard.eac.cvc;

public class CertificateHolderReference {
	private final String chr;

	public CertificateHolderReference(String chr) {
		this.chr = chr;
	}

	@Override
	public String toString() {
		return chr;
	}
}
