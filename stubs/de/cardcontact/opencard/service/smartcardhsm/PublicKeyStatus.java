// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.opencard.service.smartcardhsm;

public class PublicKeyStatus {
	public String chr;
	public boolean authenticated;

	public PublicKeyStatus(String chr) {
		this.chr = chr;
	}
}
