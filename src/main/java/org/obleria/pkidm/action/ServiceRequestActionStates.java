/*
 * The outcomes an action reports; their names become the message of a JSONActionResult.
 */
package org.obleria.pkidm.action;

public enum ServiceRequestActionStates {
	RUNNING, COMPLETED, FAILED
}
