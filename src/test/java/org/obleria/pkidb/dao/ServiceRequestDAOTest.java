/*
 * Checks the service request DAO's filtering, ordering, paging and involvement queries against an
 * in-memory H2 database that is built once from schema.sql and filled with four requests. All
 * tests share the static handle and DAO and only run queries, so run order does not matter. The
 * expected ids assume the rows get ids 1 to 4 in insert order.
 */
package org.obleria.pkidb.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.Filter;
import org.obleria.pkidb.Filter.OPERATOR;
import org.obleria.pkidb.Order;
import org.obleria.pkidb.dto.ServiceRequestDTO;

class ServiceRequestDAOTest {
	static Handle handle;
	static ServiceRequestDAO dao;

	@BeforeAll
	static void fill() throws Exception {
		handle = Jdbi.create("jdbc:h2:mem:dao").installPlugin(new SqlObjectPlugin()).open();
		handle.createScript(new String(ServiceRequestDAOTest.class.getResourceAsStream("/schema.sql").readAllBytes())).execute();
		dao = handle.attach(ServiceRequestDAO.class);
		// Each row holds state, originatorId and recipientId; the first row has state a and goes
		// from user 1 to user 2.
		String[][] rows = { { "a", "1", "2" }, { "b", "2", "1" }, { "a", "3", "3" }, { "c", "1", "3" } };
		for (String[] row : rows) {
			ServiceRequestDTO dto = new ServiceRequestDTO();
			dto.setProcess("P");
			dto.setState(row[0]);
			dto.setOriginatorId(Long.valueOf(row[1]));
			dto.setRecipientId(Long.valueOf(row[2]));
			dto.setContent("{}");
			dao.create(dto);
		}
	}

	@AfterAll
	static void close() {
		handle.close();
	}

	static List<Long> ids(List<ServiceRequestDTO> list) {
		return list.stream().map(ServiceRequestDTO::getId).toList();
	}

	@Test
	void filtersAreAndedAndCompareTheirField() throws Exception {
		assertEquals(List.of(1L, 3L), ids(dao.getServiceRequests(List.of(new Filter("state", "a", OPERATOR.EQ)), List.of(), null, null)));
		// State a alone matches ids 1 and 3, and adding originatorId > 2 keeps only id 3, whose
		// originator is 3.
		List<Filter> two = List.of(new Filter("state", "a", OPERATOR.EQ), new Filter("originatorId", "2", OPERATOR.GT));
		assertEquals(List.of(3L), ids(dao.getServiceRequests(two, List.of(), null, null)));
		assertEquals(1L, dao.getServiceRequestCount(two));
		// Every originator is below 10, so all four rows are counted.
		assertEquals(4L, dao.getServiceRequestCount(List.of(new Filter("originatorId", "10", OPERATOR.LT))));
	}

	@Test
	void orderLimitAndOffset() throws Exception {
		List<Order> order = List.of(new Order("originatorId", false), new Order("id", true));
		// Sorting by originator descending gives 3, then 2, then the tie of ids 1 and 4, which id
		// ascending breaks. The third argument is the limit and the fourth the offset, so (2, 1)
		// skips one row and keeps two.
		assertEquals(List.of(3L, 2L, 1L, 4L), ids(dao.getServiceRequests(List.of(), order, null, null)));
		assertEquals(List.of(2L, 1L), ids(dao.getServiceRequests(List.of(), order, 2L, 1L)));
		assertEquals(List.of(1L, 4L), ids(dao.getServiceRequests(List.of(), order, null, 2L)));
	}

	@Test
	void involvedAreThoseTheUserOriginatesOrReceives() throws Exception {
		// User 1 originates ids 1 and 4 and receives id 2. A null user matches nothing, so its
		// count is 0.
		assertEquals(List.of(1L, 2L, 4L), ids(dao.getInvolvedServiceRequests(1L, List.of(), List.of(new Order("id", true)), null, null)));
		assertEquals(1L, dao.getInvolvedServiceRequestCount(1L, List.of(new Filter("state", "c", OPERATOR.EQ))));
		assertEquals(0L, dao.getInvolvedServiceRequestCount(null, List.of()));
	}

	@Test
	void unknownFieldsAreRefused() {
		// Filter or order field names outside the DAO's accepted set raise FilteredQueryException,
		// and so does a name with SQL text appended.
		assertThrows(FilteredQueryException.class, () -> dao.getServiceRequests(List.of(new Filter("state; DROP TABLE token", "a", OPERATOR.EQ)), List.of(), null, null));
		assertThrows(FilteredQueryException.class, () -> dao.getServiceRequests(List.of(), List.of(new Order("nonsense", true)), null, null));
		assertThrows(FilteredQueryException.class, () -> dao.getInvolvedServiceRequestCount(1L, List.of(new Filter("secret", "a", OPERATOR.EQ))));
	}
}
