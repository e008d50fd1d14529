/*
 * One action on a service request; execute runs it and reports its outcome.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;

public interface ServiceRequestAction {
	JSONActionResult execute();
}
