/*
 * Holds the Jdbi instance, both factory registries and the HSM service in static fields, so
 * process code reaches them without passing them around. init must run before any getter is used,
 * since each getter returns null until then; a second init replaces all four.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

/** The program-wide services, set by the start */
public class PKIDMContext {
	private static Jdbi jdbi;
	private static ServiceRequestFactoryRegistry serviceRequestFactoryRegistry;
	private static SubjectFactoryRegistry subjectFactoryRegistry;
	private static HSMService hsmService;

	public static void init(Jdbi jdbi, ServiceRequestFactoryRegistry serviceRequests, SubjectFactoryRegistry subjects, HSMService hsmService) {
		PKIDMContext.jdbi = jdbi;
		PKIDMContext.serviceRequestFactoryRegistry = serviceRequests;
		PKIDMContext.subjectFactoryRegistry = subjects;
		PKIDMContext.hsmService = hsmService;
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	public static ServiceRequestFactoryRegistry getServiceRequestFactoryRegistry() {
		return serviceRequestFactoryRegistry;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return subjectFactoryRegistry;
	}

	public static HSMService getHSMService() {
		return hsmService;
	}
}
