// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package opencard.core;

public class OpenCardException extends Exception {
	public OpenCardException(String message) {
		super(message);
	}
}
