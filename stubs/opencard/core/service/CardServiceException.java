// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {
	public CardServiceException(String message) {
		super(message);
	}
}
