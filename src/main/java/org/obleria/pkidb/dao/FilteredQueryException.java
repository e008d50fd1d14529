/*
 * Signals a filter or sort key naming a field the query may not use.
 */
package org.obleria.pkidb.dao;

public class FilteredQueryException extends Exception {
	public FilteredQueryException(String message) {
		super(message);
	}
}
