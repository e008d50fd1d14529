/*
 * Holds one query condition: a field name, a value bound as a parameter, and an operator whose sql
 * text is pasted between field and parameter with no spaces added, which is why LIKE carries its
 * own.
 */
package org.obleria.pkidb;

public class Filter {
	public enum OPERATOR {
		EQ("="), NE("<>"), LT("<"), LE("<="), GT(">"), GE(">="), LIKE(" LIKE ");

		public final String sql;

		OPERATOR(String sql) {
			this.sql = sql;
		}
	}

	private final String key;
	private final String value;
	private final OPERATOR operator;

	public Filter(String key, String value, OPERATOR operator) {
		this.key = key;
		this.value = value;
		this.operator = operator;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public OPERATOR getOperator() {
		return operator;
	}
}
