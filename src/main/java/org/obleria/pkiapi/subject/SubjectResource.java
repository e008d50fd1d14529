/*
 * Serves the REST endpoints under /subject that list a subject's tokens, show one token, and run
 * actions on a connected token. Each request first calls loadSubject, which checks that the
 * subject exists, matches the UserId header and is supported. The token is then loaded and checked
 * to belong to that subject. Only after that is the HSM provider for the token's path looked up.
 * Each database lookup opens its own short-lived Jdbi handle. Card operations go through the
 * provider's SmartCardHSMCardService, and card exceptions become 500 responses.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.databind.JsonNode;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.util.List;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.subject.Subject;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/subject")
public class SubjectResource {
	private final Logger logger = LoggerFactory.getLogger(SubjectResource.class);

	@GET
	@Path("/{id}/token")
	@Produces({ "application/json" })
	public Response getTokenList(
			@PathParam("id") Long id,
			@HeaderParam("UserId") Long userId
			) {

		logger.debug("GET /subject/"+id+"/token");

		// Called only for its checks: it throws NotFoundException or NotSupportedException before
		// any token data is read.
		loadSubject(id, userId);

		List<TokenDTO> tokenList = loadTokenList(id);

		GetTokenListResponse rsp = new GetTokenListResponse(tokenList);

		return Response.ok(rsp).build();
	}

	@GET
	@Path("/{id}/token/{tokenId}")
	@Produces({ "application/json" })
	public Response getToken(
			@PathParam("id") Long id,
			@PathParam("tokenId") Long tokenId,
			@HeaderParam("UserId") Long userId
			) {

		logger.debug("GET /subject/"+id+"/token/"+tokenId);

		loadSubject(id, userId);

		TokenDTO token = loadToken(tokenId);
		// A token that exists but belongs to another subject gets the same 404 as a missing one.
		if (token == null || !isTokenOfSubject(token, id)) {
			logger.error("Token "+tokenId+" not found");
			throw new NotFoundException();
		}

		// Add the live status if the token is online
		GetTokenResponse rsp = new GetTokenResponse(token);

		HSMService service = PKIDMContext.getHSMService();
		// The provider is null when the device is not connected. The reply then holds only the
		// stored fields.
		SmartCardHSMProvider hsm = service.getProvider(token.getPath());
		if (hsm != null) {
			rsp.updateTokenStatus(hsm.getSmartCardHSMCardService());
		}

		return Response.ok(rsp).build();
	}

	@POST
	@Path("/{id}/token/{tokenId}")
	@Consumes("application/json")
	@Produces({ "application/json" })
	public Response handlePost(
			@PathParam("id") Long id,
			@PathParam("tokenId") Long tokenId,
			@HeaderParam("UserId") Long userId,
			JSONAction action
			) {

		logger.debug("POST /subject/"+id+"/token/"+tokenId);

		loadSubject(id, userId);

		TokenDTO token = loadToken(tokenId);
		if (token == null || !isTokenOfSubject(token, id)) {
			logger.error("Token "+tokenId+" not found");
			throw new NotFoundException();
		}

		HSMService service = PKIDMContext.getHSMService();
		SmartCardHSMProvider hsm = service.getProvider(token.getPath());
		// Unlike getToken, actions need a live device, so an unconnected token gives a 404.
		if (hsm == null) {
			logger.error("HSM "+token.getPath()+" not online");
			throw new NotFoundException();
		}

		Object rsp;
		// Dispatches on action.action. "pkaChallenge" returns a challenge, "externalAuthenticate"
		// returns the updated PKA status, "logout" returns an empty 200, and any other value
		// yields NotSupportedException (HTTP 415).
		if (action.action.equals("pkaChallenge")) {
			rsp = getPKAChallenge(hsm);

		} else if (action.action.equals("externalAuthenticate")) {
			rsp = performExternalAuthentication(action, hsm.getSmartCardHSMCardService());

		} else if (action.action.equals("logout")) {
			logout(hsm.getSmartCardHSMCardService());
			return Response.ok().build();

		} else {
			logger.error("Action "+action.action+" not supported for subject");
			throw new NotSupportedException();
		}

		return Response.ok(rsp).build();
	}

	private GetPKAChallengeResponse getPKAChallenge(SmartCardHSMProvider hsm) {
		SecureRandom rng;
		try {
			// The NativePRNG service is requested from the HSM provider rather than the default
			// providers. If it is unavailable, the request ends with a 500.
			rng = SecureRandom.getInstance("NativePRNG", hsm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ServerErrorException(Response.serverError().build(), e);
		}

		// The challenge is 8 random bytes.
		byte [] challenge = new byte[8];
		rng.nextBytes(challenge);

		SmartCardHSMCardService cs = hsm.getSmartCardHSMCardService();
		// The card's device id is returned with the challenge so the client can tie the challenge
		// to this device.
		return new GetPKAChallengeResponse(challenge, cs.getDeviceId());
	}

	private void logout(SmartCardHSMCardService cs) {
		try {
			// Closes the application, then re-initializes secure messaging on the same card
			// service. A failure in either step becomes a 500.
			cs.closeApplication(null);
			cs.initSecureMessaging();

		} catch (CardServiceException | CardTerminalException | CertPathBuilderException e) {
			e.printStackTrace();
			throw new ServerErrorException(Response.serverError().build(), e);
		}
	}

	/**
	 * Expects args "chr", a text key reference whose bytes select the public key, and "signature",
	 * a hex string. Selection must happen before externalAuthenticate. The fresh PKA status is
	 * returned so the client can see the authenticated count change.
	 */
	private PKAStatus performExternalAuthentication(JSONAction action, SmartCardHSMCardService cs) {
		try {
			String chr = action.args.get("chr").textValue();
			cs.selectPubKeyForAuthentication(chr.getBytes());

			JsonNode value = action.args.get("signature");
			byte [] signature = HexString.parseHexString(value.textValue());

			cs.externalAuthenticate(signature);

			return PKAStatus.getStatusFromService(cs);
		} catch (CardTerminalException | CardServiceException e) {
			e.printStackTrace();
			throw new ServerErrorException(Response.serverError().build(), e);
		}
	}

	private Subject loadSubject(Long id, Long userId) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			SubjectDTO dto = dao.getSubject(id);
			// The UserId header must equal the subject id; a mismatch or missing header gives the
			// same 404 as an unknown subject. For example, UserId 7 may read /subject/7 but gets
			// 404 for /subject/8.
			if (dto == null || !id.equals(userId)) {
				logger.error("Subject "+id+" not found");
				throw new NotFoundException();
			}

			SubjectFactoryRegistry reg = PKIDMContext.getSubjectFactoryRegistry();
			// Subjects with no registered factory are refused with NotSupportedException.
			if (reg.isSupported(dto) == false) {
				logger.error("Service request "+id+" not support by API");
				throw new NotSupportedException();
			}

			return reg.getByDTO(dto);
		}
	}

	private List<TokenDTO>  loadTokenList(long id) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			return dao.getTokenList(id);
		}
	}

	private TokenDTO loadToken(long id) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			return dao.getToken(id);
		}
	}

	/**
	 * Membership is decided by comparing ids against the subject's full token list, freshly loaded
	 * from the database. Entries with a null id never match.
	 */
	private boolean isTokenOfSubject(TokenDTO token, long subjectId) {
		for (TokenDTO t : loadTokenList(subjectId)) {
			if (t.getId() != null && t.getId().equals(token.getId())) {
				return true;
			}
		}
		return false;
	}


}
