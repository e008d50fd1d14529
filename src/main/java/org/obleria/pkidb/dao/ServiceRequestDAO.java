/*
 * Reads and writes the service_request table through Jdbi. The four default list and count methods
 * share the static query builder, which appends checked filter fields, sort keys and paging to a
 * base condition and binds every value as a parameter; the involved variants then bind userId on
 * the returned query. Single reads, the insert and the state-and-content update use annotated SQL.
 */
package org.obleria.pkidb.dao;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.reflect.FieldMapper;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.Filter;
import org.obleria.pkidb.Order;
import org.obleria.pkidb.dto.ServiceRequestDTO;

public interface ServiceRequestDAO extends SqlObject {
	/** The fields that filters and sort keys may name; each is a column of the same name */
	Set<String> FIELDS = Set.of("id", "parentServiceRequestId", "process", "title", "details", "state", "lifecycle",
			"originatorId", "recipientId", "messageId", "assignedToRole", "created", "due", "content");
	/**
	 * TRUE lets the builder append every filter with AND whether or not a real condition precedes
	 * it.
	 */
	String ALL = "TRUE";
	/**
	 * Matches requests whose originator or recipient is the user; :userId must be bound by the
	 * caller.
	 */
	String INVOLVED = "(originatorId = :userId OR recipientId = :userId)";

	default List<ServiceRequestDTO> getServiceRequests(List<Filter> filters, List<Order> orderBy, Long limit, Long offset) throws FilteredQueryException {
		return query(getHandle(), "*", ALL, filters, orderBy, limit, offset).map(FieldMapper.of(ServiceRequestDTO.class)).list();
	}

	default List<ServiceRequestDTO> getInvolvedServiceRequests(Long userId, List<Filter> filters, List<Order> orderBy, Long limit, Long offset) throws FilteredQueryException {
		return query(getHandle(), "*", INVOLVED, filters, orderBy, limit, offset).bind("userId", userId).map(FieldMapper.of(ServiceRequestDTO.class)).list();
	}

	default Long getServiceRequestCount(List<Filter> filters) throws FilteredQueryException {
		return query(getHandle(), "COUNT(*)", ALL, filters, List.of(), null, null).mapTo(Long.class).one();
	}

	default Long getInvolvedServiceRequestCount(Long userId, List<Filter> filters) throws FilteredQueryException {
		return query(getHandle(), "COUNT(*)", INVOLVED, filters, List.of(), null, null).bind("userId", userId).mapTo(Long.class).one();
	}

	/** Builds the query of the given columns, where the condition (ALL or INVOLVED) and the filters hold */
	static Query query(Handle handle, String columns, String condition, List<Filter> filters, List<Order> orderBy, Long limit, Long offset) throws FilteredQueryException {
		// Example: filters [recipientId EQ "5"], order [id descending], limit 1 and no offset give
		// SELECT * FROM service_request WHERE TRUE AND recipientId=:f0 ORDER BY id DESC FETCH
		// FIRST :limit ROWS ONLY, with f0 bound to "5" and limit to 1.
		StringBuilder sql = new StringBuilder("SELECT " + columns + " FROM service_request WHERE " + condition);
		for (int i = 0; i < filters.size(); i++) {
			Filter f = filters.get(i);
			// Names reach the SQL only through field(), and values go in as numbered parameters
			// f0, f1 and so on, so request text enters the statement only as a checked name or an
			// operator constant.
			sql.append(" AND ").append(field(f.getKey())).append(f.getOperator().sql).append(":f").append(i);
		}
		String separator = " ORDER BY ";
		for (Order o : orderBy) {
			sql.append(separator).append(field(o.getField())).append(o.isAscending() ? " ASC" : " DESC");
			separator = ", ";
		}
		// OFFSET has to precede FETCH FIRST in this syntax; each clause is added only when its
		// value is given, and counts pass neither.
		if (offset != null)
			sql.append(" OFFSET :offset ROWS");
		if (limit != null)
			sql.append(" FETCH FIRST :limit ROWS ONLY");

		Query query = handle.createQuery(sql.toString());
		for (int i = 0; i < filters.size(); i++) {
			query.bind("f" + i, filters.get(i).getValue());
		}
		if (offset != null)
			query.bind("offset", offset);
		if (limit != null)
			query.bind("limit", limit);
		return query;
	}

	static String field(String name) throws FilteredQueryException {
		// Matching is exact and case sensitive; any other name throws the checked exception for
		// the caller to report.
		if (!FIELDS.contains(name))
			throw new FilteredQueryException("Unknown field " + name);
		return name;
	}

	@SqlQuery("SELECT * FROM service_request WHERE id = :id")
	@RegisterFieldMapper(ServiceRequestDTO.class)
	ServiceRequestDTO getServiceRequest(Long id);

	@SqlUpdate("INSERT INTO service_request (parentServiceRequestId, process, title, details, state, lifecycle, originatorId, recipientId, messageId, assignedToRole, created, due, content) "
			+ "VALUES (:parentServiceRequestId, :process, :title, :details, :state, :lifecycle, :originatorId, :recipientId, :messageId, :assignedToRole, :created, :due, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean ServiceRequestDTO dto);

	/**
	 * Stamps created with the current time and stores the generated key in the DTO, so the caller
	 * sees the new id after the call.
	 */
	default void create(ServiceRequestDTO dto) {
		dto.setCreated(Instant.now());
		dto.setId(insert(dto));
	}

	/**
	 * Only state and content are written; other DTO changes are not stored.
	 */
	@SqlUpdate("UPDATE service_request SET state = :state, content = :content WHERE id = :id")
	void update(@BindBean ServiceRequestDTO dto);
}
