/*
 * A JAX-RS resource under /sr for listing, counting, reading, acting on and creating service
 * requests. Each call opens its own Jdbi handle from PKIDMContext, attaches ServiceRequestDAO and
 * closes the handle through try-with-resources. Single requests go through loadServiceRequest,
 * which turns the stored DTO into a ServiceRequest through the factory registry and passes it the
 * UserId header. A card action started by POST .../action is kept in the HTTP session under a key
 * built from the id, so that GET .../action on the same session can poll its status.
 */
package org.obleria.pkiapi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.ServiceRequestCardAction;
import org.obleria.pkidb.dao.FilteredQueryException;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sr")
public class ServiceRequestResource {
	private final Logger logger = LoggerFactory.getLogger(ServiceRequestResource.class);

	/**
	 * Query parameters become a QuerySpec. A FilteredQueryException from the DAO becomes a 400
	 * with no body. Each DTO becomes a ServiceRequestResponse whose content is parsed from the
	 * stored JSON string.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServiceRequestList(@Context UriInfo info) {
		logger.debug("GET /sr");
		
		MultivaluedMap<String,String> params = info.getQueryParameters();
		// QuerySpec can throw BadRequestException or NumberFormatException before the database is
		// touched.
		QuerySpec qs = new QuerySpec(params);
		
		Jdbi jdbi = PKIDMContext.getJDBI();
		List<ServiceRequestDTO> list;
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			try {
				list = dao.getServiceRequests(qs.getFilters(), qs.getOrderBy(), qs.getLimit(), qs.getOffset());
				
			} catch (FilteredQueryException e) {
				e.printStackTrace();
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
		}
		
		// The response list is built after the handle has closed, from the DTOs the DAO already
		// returned.
		List<ServiceRequestResponse> rsp = new ArrayList<ServiceRequestResponse>(list.size());
		for (ServiceRequestDTO dto : list) {
			rsp.add(new ServiceRequestResponse(dto));
		}

		return Response.ok(rsp).build();
	}

	/**
	 * The same as the plain list, but the DAO limits the result to requests involving the UserId
	 * header value. A missing header passes null.
	 */
	@GET
	@Path("/involved")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getInvolvedServiceRequestList(@Context UriInfo info, @HeaderParam("UserId") Long userId) {
		logger.debug("GET /sr/involved");
		
		MultivaluedMap<String,String> params = info.getQueryParameters();
		QuerySpec qs = new QuerySpec(params);
		
		Jdbi jdbi = PKIDMContext.getJDBI();
		List<ServiceRequestDTO> list;
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			try {
				list = dao.getInvolvedServiceRequests(userId, qs.getFilters(), qs.getOrderBy(), qs.getLimit(), qs.getOffset());
				
			} catch (FilteredQueryException e) {
				e.printStackTrace();
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
		}
		
		List<ServiceRequestResponse> rsp = new ArrayList<ServiceRequestResponse>(list.size());
		for (ServiceRequestDTO dto : list) {
			rsp.add(new ServiceRequestResponse(dto));
		}

		return Response.ok(rsp).build();
	}

	
	/**
	 * Only the filters reach the DAO; limit, offset and sort_by are parsed but do not affect the
	 * count. The count is returned as a bare JSON number.
	 */
	@GET
	@Path("/count")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServiceRequestCount(@Context UriInfo info) {
		logger.debug("GET /sr/count");
		
		MultivaluedMap<String,String> params = info.getQueryParameters();
		QuerySpec qs = new QuerySpec(params);
		
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			try {
				Long count = dao.getServiceRequestCount(qs.getFilters());
				return Response.ok(count).build();
				
			} catch (FilteredQueryException e) {
				e.printStackTrace();
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
		}
	}

	/**
	 * This is the count matching the involved list, scoped by the UserId header.
	 */
	@GET
	@Path("/involved/count")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getInvolvedServiceRequestCount(@Context UriInfo info, @HeaderParam("UserId") Long userId) {
		logger.debug("GET /sr/involved/count");
		
		MultivaluedMap<String,String> params = info.getQueryParameters();
		QuerySpec qs = new QuerySpec(params);
		
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			try {
				Long count = dao.getInvolvedServiceRequestCount(userId, qs.getFilters());
				return Response.ok(count).build();
				
			} catch (FilteredQueryException e) {
				e.printStackTrace();
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
		}
	}

	
	/**
	 * An unknown id gives a 404, and a process the registry does not support gives
	 * NotSupportedException. The content comes from the ServiceRequest's content tree, not from
	 * the raw DTO string.
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServiceRequest(@PathParam("id") Long id, @HeaderParam("UserId") Long userId) {
		logger.debug("GET /sr/" + id);
		
		ServiceRequest sr = loadServiceRequest(id, userId);
		
		ServiceRequestResponse rsp = new ServiceRequestResponse(sr);
		
		return Response.ok(rsp).build();
	}

	/**
	 * Only requests implementing ServiceRequestForm have a form. The response adds the form
	 * sections and, for an ActionList, the action names.
	 */
	@GET
	@Path("/{id}/form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServiceRequestForm(@PathParam("id") Long id, @HeaderParam("UserId") Long userId) {
		logger.debug("GET /sr/" + id + "/form");
		
		ServiceRequest sr = loadServiceRequest(id, userId);
		if (!(sr instanceof ServiceRequestForm)) {
			logger.error("Forms not supported by service request");
			throw new NotSupportedException();
		}
		
		ServiceRequestResponse rsp = new ServiceRequestResponseWithForm(sr);
		
		return Response.ok(rsp).build();
	}

	/**
	 * The steps run in this order: load, resolve the action, apply any form arguments, remember a
	 * card action in the session, then execute. An unsupported action and a failed form validation
	 * both answer 200 with a FAILED result that embeds the request with its form.
	 */
	@POST
	@Path("/{id}/action")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response postAction(
			@Context HttpServletRequest req, 
			@PathParam("id") Long id, 
			@HeaderParam("UserId") Long userId, 
			JSONAction action) {
		logger.debug("POST /sr/" + id + "/action");
		
		ServiceRequest sr = loadServiceRequest(id, userId);
		
		ServiceRequestAction sra = sr.getActionFor(action);
		if (sra == null) {
			logger.error("Action " + action.action + " not supported for service request");
			JSONActionResult rsp = new FormProcessingResult(
					ServiceRequestActionStates.FAILED.toString(),
					"Action " + action.action + " is not supported or currently possible",
					sr);
			return Response.ok(rsp).build();
		}

		// Submitted arguments are applied before execute so the action sees them. A validation
		// failure returns before any action runs.
		if (sr instanceof ServiceRequestForm && 
				action.args != null && !action.args.isEmpty()) {
			ServiceRequestForm srf = (ServiceRequestForm)sr;
			if (!srf.processForm(action)) {
				JSONActionResult rsp = new FormProcessingResult(
						ServiceRequestActionStates.FAILED.toString(),
						"Input field validation",
						sr);
				return Response.ok(rsp).build();
			}
		}

		// getSession() creates a session if none exists. The key holds one card action per request
		// id per session, so a later POST replaces it.
		if (sra instanceof ServiceRequestCardAction) {
			HttpSession session = req.getSession();
			session.setAttribute("ServiceRequestCardAction" + id, sra);
		}

		return Response.ok(sra.execute()).build();
	}

	/**
	 * getSession(false) avoids creating a session just to poll. A missing session and a missing
	 * action both give a 404.
	 */
	@GET
	@Path("/{id}/action")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAction(
			@Context HttpServletRequest req, 
			@PathParam("id") Long id) {
		logger.debug("GET /sr/" + id + "/action");
		
		HttpSession session = req.getSession(false);
		if (session == null) {
			logger.error("No active session for service request " + id);
			throw new NotFoundException();
		}
		
		ServiceRequestAction sra = (ServiceRequestAction)session.getAttribute("ServiceRequestCardAction" + id);
		if (sra == null || !(sra instanceof ServiceRequestCardAction)) {
			logger.error("No active action for service request " + id);
			throw new NotFoundException();
		}
		
		ServiceRequestCardAction srca = (ServiceRequestCardAction)sra;

		return Response.ok(srca.getStatus()).build();
	}

	/**
	 * The template becomes a DTO. The registry must support its process and yield a
	 * ServiceRequestCreationValidator, and validateCreation decides whether creation goes ahead.
	 * Each refusal is a 400 with a FAILED result, and success stores the DTO and answers 201.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response postCreate(@Context UriInfo uriInfo, @HeaderParam("UserId") Long userId, ServiceRequestTemplate template) {
		logger.debug("POST /sr");
		ServiceRequestDTO dto = template.asDTO();
		
		ServiceRequestFactoryRegistry reg = PKIDMContext.getServiceRequestFactoryRegistry();
		if (!reg.isSupported(dto)) {
			String detail = "Service request " + dto.getProcess() + " not support by API";
			logger.error(detail);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail))
					.build();
		}

		ServiceRequest sr = reg.getByDTO(dto);
		if (!(sr instanceof ServiceRequestCreationValidator)) {
			String detail = "Service request " + dto.getProcess() + " does not support generic generation API";
			logger.error(detail);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail))
					.build();
		}
		
		// The user id is set before validation so that validateCreation runs with it.
		if (userId != null)
			sr.setUserId(userId);
		
		ServiceRequestCreationValidator srv = (ServiceRequestCreationValidator)sr;
		if (!srv.validateCreation()) {
			// If the DTO's state is non-null, it is sent as the refusal reason; otherwise a
			// generic message is used.
			String detail = dto.getState();
			if (detail == null)
				detail = "Service request " + dto.getProcess() + " validator denied creation";
			
			logger.error(detail);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail))
					.build();
		}
		
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.create(dto);
		}
		
		// The id is read from the same DTO after create. A POST to .../sr that stores id 42 gives
		// the Location .../sr/42.
		URI uri = uriInfo.getAbsolutePathBuilder().path(Long.toString(dto.getId())).build();
		return Response.created(uri).entity(
				new ServiceRequestCreationResult(
						ServiceRequestActionStates.COMPLETED, "Service request created", dto.getId()))
				.build();
	}
	
	/**
	 * Returns a ServiceRequest for the id, or throws NotFoundException or NotSupportedException.
	 * The handle is closed before the caller uses the result.
	 */
	private ServiceRequest loadServiceRequest(Long id, Long userId) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			
			ServiceRequestDTO dto = dao.getServiceRequest(id);
			if (dto == null) {
				logger.error("Service request " + id + " not found");
				throw new NotFoundException();
			}
			
			ServiceRequestFactoryRegistry reg = PKIDMContext.getServiceRequestFactoryRegistry();
			if (!reg.isSupported(dto)) {
				logger.error("Service request " + id + " not support by API");
				throw new NotSupportedException();
			}
	
			ServiceRequest sr = reg.getByDTO(dto);
			if (userId != null)
				sr.setUserId(userId);
			
			return sr;
		}
	}

}
