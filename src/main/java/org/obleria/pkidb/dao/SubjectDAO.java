/*
 * Loads one subject row by id into a SubjectDTO by field name; TokenRegistration treats a null
 * result as an unknown subject.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.SubjectDTO;

@RegisterFieldMapper(SubjectDTO.class)
public interface SubjectDAO {
	@SqlQuery("SELECT * FROM subject WHERE id = :id")
	SubjectDTO getSubject(Long id);
}
