/*
 * Runs work against a token on a new thread: execute starts the supplier and returns at once with
 * whatever status holds at that moment, and the outcome is read later through getStatus. The
 * volatile status field is shared between the worker thread, which stores the supplier's result or
 * a FAILED result built from a thrown RuntimeException's message, and the request threads that
 * read it.
 */
package org.obleria.pkicard;

import java.util.function.Supplier;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A service request action whose work runs against a token, on its own thread */
public class ServiceRequestCardAction implements ServiceRequestAction {
	private final Logger logger = LoggerFactory.getLogger(ServiceRequestCardAction.class);

	private final Supplier<JSONActionResult> cardWork;
	private volatile JSONActionResult status = new JSONActionResult(ServiceRequestActionStates.RUNNING, "Card action running");

	public ServiceRequestCardAction(Supplier<JSONActionResult> cardWork) {
		this.cardWork = cardWork;
	}

	@Override
	public JSONActionResult execute() {
		new Thread(() -> {
			try {
				status = cardWork.get();
			} catch (RuntimeException e) {
				logger.error("Card action failed", e);
				status = new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
			}
		}).start();
		return status;
	}

	/** The action's result as it stands */
	public JSONActionResult getStatus() {
		return status;
	}
}
