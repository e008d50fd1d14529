// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.opencard.service.isocard;

public class CHVCardServiceWithControl {
	public enum PasswordStatus { VERIFIED, NOTVERIFIED, BLOCKED, NOTINITIALIZED }
}
