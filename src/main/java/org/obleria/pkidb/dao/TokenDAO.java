/*
 * Reads and inserts token rows, mapped onto TokenDTO by field name. A subject's list comes ordered
 * by id, so its first entry is the token with the lowest id; create records the service request
 * that registered the token, and that id may be null.
 */
package org.obleria.pkidb.dao;

import java.time.Instant;
import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.TokenDTO;

@RegisterFieldMapper(TokenDTO.class)
public interface TokenDAO {
	@SqlQuery("SELECT * FROM token WHERE subjectId = :subjectId ORDER BY id")
	List<TokenDTO> getTokenList(long subjectId);

	@SqlQuery("SELECT * FROM token WHERE id = :id")
	TokenDTO getToken(long id);

	@SqlUpdate("INSERT INTO token (subjectId, path, lastSeen, serviceRequestId) VALUES (:subjectId, :path, :lastSeen, :serviceRequestId)")
	void create(long subjectId, String path, Instant lastSeen, Long serviceRequestId);
}
