/*
 * An action result that adds the id of a newly created service request. The two constructors
 * differ only in whether the status is passed as a string or as an action state.
 */
package org.obleria.pkiapi;

import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;

public class ServiceRequestCreationResult extends JSONActionResult {
	public Long srId;
	
	public ServiceRequestCreationResult(String message, String detail, Long srId) {
		super(message, detail);
		
		this.srId = srId;
	}

	public ServiceRequestCreationResult(ServiceRequestActionStates state, String detail, Long srId) {
		super(state, detail);
		
		this.srId = srId;
	}

}
