/*
 * Turns URL query parameters into paging, ordering and filter criteria for the DAO list and count
 * queries. The keys limit, offset and sort_by are reserved; every other key yields one filter per
 * value, written as "operator:value". A malformed filter throws BadRequestException, which JAX-RS
 * turns into a 400.
 */
package org.obleria.pkiapi;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.LinkedList;
import java.util.List;

import org.obleria.pkidb.Filter;
import org.obleria.pkidb.Order;

public class QuerySpec {
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_ORDER_BY = "sort_by";
	
	public static final String ORDER_ASC = "asc";
	public static final String ORDER_DESC = "desc";
	
	/**
	 * Null limit or offset means the parameter was absent, and the null is passed to the DAO as
	 * is.
	 */
	private Long limit = null;
	private Long offset;
	private List<Order> orderBy;
	private List<Filter> filters;

	public QuerySpec(MultivaluedMap<String,String> params) {
		if (params.containsKey(KEY_LIMIT)) {
			List<String> l = params.get(KEY_LIMIT);
			// Only the first value counts. A non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			limit = Long.valueOf(l.get(0));
		}
		
		if (params.containsKey(KEY_OFFSET)) {
			List<String> l = params.get(KEY_OFFSET);
			offset = Long.valueOf(l.get(0));
		}
		
		orderBy = new LinkedList<Order>();
		if (params.containsKey(KEY_ORDER_BY)) {
			for (String s : params.get(KEY_ORDER_BY)) {
				orderBy.add(parseOrder(s));
			}
		}
		
		filters = new LinkedList<Filter>();
		// The reserved keys are skipped here, so they never become filters.
		for (String key : params.keySet()) {
			switch (key) {
				case KEY_LIMIT:
				case KEY_OFFSET:
				case KEY_ORDER_BY:
					continue;
			}
			
			for (String opAndValue : params.get(key)) {
				filters.add(parseFilter(key, opAndValue));
			}
		}
	}

	
	public Long getLimit() {
		return limit;
	}

	public Long getOffset() {
		return offset;
	}

	public List<Order> getOrderBy() {
		return orderBy;
	}

	public List<Filter> getFilters() {
		return filters;
	}
	
	private Filter parseFilter(String key, String opAndValue) {
		// Only the first colon splits the text, so "OP:a:b" gives the operator name "OP" and the
		// value "a:b". The name must match a Filter.OPERATOR constant exactly.
		int idx = opAndValue.indexOf(":");
		if (idx < 0)
			throw new BadRequestException("No operator in filter " + key);
		String opStr = opAndValue.substring(0, idx);
		Filter.OPERATOR op;
		try {
			op = Filter.OPERATOR.valueOf(opStr);
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Unknown operator " + opStr, e);
		}
		String value = opAndValue.substring(idx + 1);
		
		return new Filter(key, value, op);
	}
	
	private Order parseOrder(String s) {
		int idx = s.indexOf(":");
		
		String sortBy;
		String order = null;
		if (idx >= 0) {
			sortBy = s.substring(0, idx);
			order = s.substring(idx + 1);
		} else {
			sortBy = s;
		}
		
		// "name" and "name:asc" sort ascending. Any other suffix, including "name:DESC" or
		// "name:x", sorts descending, because only an exact "asc" counts as ascending.
		boolean asc = (order == null || order.equals(ORDER_ASC));
		return new Order(sortBy, asc);
	}

}
