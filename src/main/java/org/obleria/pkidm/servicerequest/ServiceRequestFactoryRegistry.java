package org.obleria.pkidm.servicerequest;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.FactoryRegistry;

/** Service request processes by their process name */
public class ServiceRequestFactoryRegistry extends FactoryRegistry<ServiceRequestDTO, ServiceRequest> {
	public ServiceRequestFactoryRegistry() {
		super(ServiceRequestDTO::getProcess);
	}
}
