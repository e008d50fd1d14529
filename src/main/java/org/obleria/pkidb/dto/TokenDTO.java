/*
 * Holds a token row filled by Jdbi field by field, subjectId included, though that one has no
 * getter.
 */
package org.obleria.pkidb.dto;

import java.time.Instant;

public class TokenDTO {
	private Long id;
	private Long subjectId;
	private String path;
	private Instant lastSeen;
	private Long serviceRequestId;

	public Long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public Instant getLastSeen() {
		return lastSeen;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}
}
