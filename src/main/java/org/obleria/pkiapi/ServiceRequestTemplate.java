/*
 * The request body for creating a service request. It sets only process, originator, recipient and
 * content on a new DTO; asDTO leaves every other column at its default.
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * Unknown JSON properties are ignored instead of rejected, so clients may send extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceRequestTemplate {
	public String process;
	public Long originatorId;
	public Long recipientId;
	public JsonNode content;
	
	public ServiceRequestDTO asDTO() {
		ServiceRequestDTO dto = new ServiceRequestDTO();
		dto.setProcess(process);
		dto.setOriginatorId(originatorId);
		dto.setRecipientId(recipientId);
		
		// The content tree is written back out as indented JSON text for storage. Null content
		// leaves the DTO's content unset.
		if (content != null) {
			ObjectMapper om = new ObjectMapper();
			om.enable(SerializationFeature.INDENT_OUTPUT);
			
			String jsonstr;
			try {
				jsonstr = om.writeValueAsString(content);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("Error setting content", e);
			}
			
			dto.setContent(jsonstr);
		}
		
		return dto;
	}
	
}
