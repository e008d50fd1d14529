CREATE TABLE IF NOT EXISTS subject (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS service_request (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	parentServiceRequestId BIGINT REFERENCES service_request(id),
	process VARCHAR(64) NOT NULL,
	title VARCHAR(255),
	details VARCHAR(4096),
	state VARCHAR(255),
	lifecycle INT,
	originatorId BIGINT,
	recipientId BIGINT,
	messageId VARCHAR(255),
	assignedToRole BIGINT,
	created TIMESTAMP NOT NULL,
	due TIMESTAMP,
	content VARCHAR(1000000) NOT NULL
);

CREATE TABLE IF NOT EXISTS token (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	subjectId BIGINT NOT NULL REFERENCES subject(id),
	path VARCHAR(255) NOT NULL,
	lastSeen TIMESTAMP NOT NULL,
	serviceRequestId BIGINT REFERENCES service_request(id)
);
