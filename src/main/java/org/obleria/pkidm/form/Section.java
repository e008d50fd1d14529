/*
 * A titled group of fields, each with name, label, required flag and current value. The list comes
 * from List.of, so it cannot change and a null field throws at construction.
 */
package org.obleria.pkidm.form;

import java.util.List;

/** A titled group of input fields */
public class Section {
	public String title;
	public List<Field> fields;

	public Section(String title, Field... fields) {
		this.title = title;
		this.fields = List.of(fields);
	}

	public static class Field {
		public String name;
		public String label;
		public boolean required;
		public String value;

		public Field(String name, String label, boolean required, String value) {
			this.name = name;
			this.label = label;
			this.required = required;
			this.value = value;
		}
	}
}
