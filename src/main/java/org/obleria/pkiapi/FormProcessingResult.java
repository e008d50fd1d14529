/*
 * An action result that also carries the service request rendered with its form and action list,
 * so a client can redisplay it.
 */
package org.obleria.pkiapi;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public class FormProcessingResult extends JSONActionResult {
	public ServiceRequestResponseWithForm sr;

	public FormProcessingResult(String message, String detail, ServiceRequest sr) {
		super(message, detail);
		
		this.sr = new ServiceRequestResponseWithForm(sr);
	}
	
}
