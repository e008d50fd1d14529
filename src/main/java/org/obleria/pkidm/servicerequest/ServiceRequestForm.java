package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequestForm {
	Form getForm();

	/** Puts the action's args into the form; false where the input fails validation */
	boolean processForm(JSONAction action);
}
