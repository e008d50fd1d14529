package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.FactoryRegistry;

/** Subject types by their type name */
public class SubjectFactoryRegistry extends FactoryRegistry<SubjectDTO, Subject> {
	public SubjectFactoryRegistry() {
		super(SubjectDTO::getType);
	}
}
