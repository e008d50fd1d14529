/*
 * Carries one service_request row between the database and the process classes. Jdbi's FieldMapper
 * fills the private fields by column name, so fields without a setter are still loaded, while the
 * insert reads each bound column through its getter, so every column in that statement needs one.
 * Content holds the request's JSON data as text, parsed by ServiceRequest and written back as a
 * string.
 */
package org.obleria.pkidb.dto;

import java.time.Instant;

public class ServiceRequestDTO {
	/**
	 * Null until the row is inserted; create sets it from the generated key.
	 */
	private Long id;
	private Long parentServiceRequestId;
	private String process;
	private String title;
	private String details;
	private String state;
	private Integer lifecycle;
	private Long originatorId;
	private Long recipientId;
	private String messageId;
	private Long assignedToRole;
	private Instant created;
	private Instant due;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentServiceRequestId() {
		return parentServiceRequestId;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Integer getLifecycle() {
		return lifecycle;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public String getMessageId() {
		return messageId;
	}

	public Long getAssignedToRole() {
		return assignedToRole;
	}

	public Instant getCreated() {
		return created;
	}

	public void setCreated(Instant created) {
		this.created = created;
	}

	public Instant getDue() {
		return due;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
