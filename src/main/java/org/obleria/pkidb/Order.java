/*
 * Names one sort key of a query and its direction; the DAO checks the field against its allowed
 * names.
 */
package org.obleria.pkidb;

public class Order {
	private final String field;
	private final boolean ascending;

	public Order(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public String getField() {
		return field;
	}

	public boolean isAscending() {
		return ascending;
	}
}
