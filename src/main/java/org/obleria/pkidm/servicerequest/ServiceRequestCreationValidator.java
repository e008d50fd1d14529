package org.obleria.pkidm.servicerequest;

public interface ServiceRequestCreationValidator {
	/** Completes the DTO of a new request; false, with the reason in its state, where it may not be created */
	boolean validateCreation();
}
