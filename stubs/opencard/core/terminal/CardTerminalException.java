// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {
	public CardTerminalException(String message) {
		super(message);
	}
}
