/*
 * An action's result as sent in JSON; built from a state, message is the state's name, so
 * COMPLETED gives "COMPLETED", and detail is free text.
 */
package org.obleria.pkidm.json;

import org.obleria.pkidm.action.ServiceRequestActionStates;

public class JSONActionResult {
	public String message;
	public String detail;

	public JSONActionResult(String message, String detail) {
		this.message = message;
		this.detail = detail;
	}

	public JSONActionResult(ServiceRequestActionStates state, String detail) {
		this(state.toString(), detail);
	}
}
