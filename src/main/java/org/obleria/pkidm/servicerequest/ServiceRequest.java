/*
 * Base of the service request processes: wraps a DTO and parses its content text into a mutable
 * JSON object that subclasses read, change and write back to the DTO before storing. Null content
 * starts an empty object; invalid JSON throws a RuntimeException, and JSON that is not an object
 * fails on the cast.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

public abstract class ServiceRequest {
	protected final ServiceRequestDTO dto;
	protected final ObjectNode content;
	protected Long userId;

	public ServiceRequest(ServiceRequestDTO dto) {
		this.dto = dto;
		try {
			content = dto.getContent() == null ? new ObjectMapper().createObjectNode() : (ObjectNode)new ObjectMapper().readTree(dto.getContent());
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	public ServiceRequestDTO getDTO() {
		return dto;
	}

	public JsonNode getContentTree() {
		return content;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/** The action asked for, or null where it is not possible */
	public abstract ServiceRequestAction getActionFor(JSONAction action);
}
