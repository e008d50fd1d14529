/*
 * Groups sections of fields; isValid fails when any required field is null or blank, so a required
 * path of "  " makes the form invalid.
 */
package org.obleria.pkidm.form;

import java.util.List;

public class Form {
	private final List<Section> sections;

	public Form(Section... sections) {
		this.sections = List.of(sections);
	}

	public List<Section> getSections() {
		return sections;
	}

	/** True where every required field has a value */
	public boolean isValid() {
		return sections.stream().flatMap(s -> s.fields.stream())
				.noneMatch(f -> f.required && (f.value == null || f.value.isBlank()));
	}
}
