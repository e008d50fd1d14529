/*
 * Extends the plain response with the form sections and the allowed action names. Each is filled
 * only if the request implements ServiceRequestForm or ActionList, and is otherwise left null and
 * omitted from the JSON.
 */
package org.obleria.pkiapi;

import java.util.List;

import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;

public class ServiceRequestResponseWithForm extends ServiceRequestResponse {
	public List<String> actions;
	public List<Section> form;

	public ServiceRequestResponseWithForm(ServiceRequest sr) {
		super(sr);
		
		if (sr instanceof ServiceRequestForm)
			form = ((ServiceRequestForm)sr).getForm().getSections();
		if (sr instanceof ActionList) {
			actions = ((ActionList)sr).getActionList();
		}
	}
	
}
