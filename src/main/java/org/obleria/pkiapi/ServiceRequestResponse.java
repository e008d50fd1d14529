/*
 * A JSON view of a service request; null fields are left out because of NON_NULL. It can be built
 * from a live ServiceRequest, whose content tree is used, or from a raw DTO, whose stored JSON
 * string is parsed. fromDTO copies the plain columns and renders created and due through toString.
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequest;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceRequestResponse {
	public Long id;
	public Long parentServiceRequestId;
	public String process;
	public String title;
	public String details;
	public String state;
	public Integer lifecycle;
	public Long originatorId;
	public Long recipientId;
	public String messageId;
	public Long assignedToRole;
	public String created;
	public String due;
	public JsonNode content;
	
	public ServiceRequestResponse(ServiceRequest sr) {
		fromDTO(sr.getDTO());
		content = sr.getContentTree();
	}

	public ServiceRequestResponse(ServiceRequestDTO dto) {
		fromDTO(dto);
		
		// Null content leaves the field null, so it is omitted. A parse failure is wrapped in a
		// RuntimeException, which fails the whole response.
		ObjectMapper om = new ObjectMapper();
		try {
			if (dto.getContent() != null)
				content = om.readTree(dto.getContent());
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Failed to parse content field", e);
		}
	}
	
	private void fromDTO(ServiceRequestDTO dto) {
		id = dto.getId();
		parentServiceRequestId = dto.getParentServiceRequestId();
		process = dto.getProcess();
		title = dto.getTitle();
		details = dto.getDetails();
		state = dto.getState();
		lifecycle = dto.getLifecycle();
		originatorId = dto.getOriginatorId();
		recipientId = dto.getRecipientId();
		messageId = dto.getMessageId();
		assignedToRole = dto.getAssignedToRole();
		// The text of the dates is whatever toString gives for the DTO's date type.
		if (dto.getCreated() != null)
			created = dto.getCreated().toString();
		if (dto.getDue() != null)
			due = dto.getDue().toString();
	}

}
