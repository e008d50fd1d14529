/*
 * Holds a subject row; type selects the factory in SubjectFactoryRegistry.
 */
package org.obleria.pkidb.dto;

public class SubjectDTO {
	private Long id;
	private String type;

	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
