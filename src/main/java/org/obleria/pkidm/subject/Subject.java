/*
 * Wraps a subject DTO; TYPE_PERSON is the type name Main registers.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public class Subject {
	public static final String TYPE_PERSON = "person";

	protected final SubjectDTO dto;

	public Subject(SubjectDTO dto) {
		this.dto = dto;
	}
}
