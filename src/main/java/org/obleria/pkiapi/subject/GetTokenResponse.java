/*
 * Turns a stored token record into a JSON reply and can add live device state to it. The
 * constructor copies the stored fields. updateTokenStatus then asks the card service for the PIN
 * status, the key domains and the public key authentication status, in that order. Any
 * OpenCardException aborts the request with a 500. Fields left unset stay null and are dropped
 * from the JSON, except the primitive authenticated flag, which then reads false.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.util.LinkedList;
import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.json.JSONByteString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class GetTokenResponse {
	private final Logger logger = LoggerFactory.getLogger(GetTokenResponse.class);

	public Long id;
	public String path;
	public String lastSeen;
	public Long serviceRequestId;
	public boolean authenticated;
	public CHVCardServiceWithControl.PasswordStatus pinStatus;
	public PKAStatus pkaStatus;
	public List<JSONByteString> keyDomains;


	public GetTokenResponse(TokenDTO token) {
		this.id = token.getId();
		this.path = token.getPath();
		this.lastSeen = token.getLastSeen().toString();
		this.serviceRequestId = token.getServiceRequestId();
	}

	public void updateTokenStatus(SmartCardHSMCardService cs) {
		try {
			// PIN reference 1 is queried. authenticated becomes true only when the card reports
			// that PIN as VERIFIED.
			this.pinStatus = cs.getPasswordStatus(null, 1);
			this.authenticated = (this.pinStatus == CHVCardServiceWithControl.PasswordStatus.VERIFIED);

			setKeyDomains(cs);

			this.pkaStatus = PKAStatus.getStatusFromService(cs);
		} catch (OpenCardException e) {
			e.printStackTrace();
			throw new ServerErrorException(Response.serverError().build(), e);
		}
	}

	/**
	 * The default key domain UID is always listed first. Each further domain contributes its UID,
	 * or its KCV when no UID is set, and domains with neither are skipped. For example, domains
	 * (UID A), (no UID, KCV B) and (neither) give [default, A, B].
	 */
	private void setKeyDomains(SmartCardHSMCardService cs) throws OpenCardException {
		this.keyDomains = new LinkedList<>();
		this.keyDomains.add(new JSONByteString(cs.getDefaultKeyDomainUID()));
		List<KeyDomain> kds = cs.getKeyDomains();
		for (KeyDomain kd: kds) {
			byte[] kcvOrUID = kd.getKeyDomainUID();
			if (kcvOrUID == null) {
				kcvOrUID = kd.getKcv();
			}
			if (kcvOrUID == null) {
				logger.debug("Skip uninitialized key domain");
				continue;
			}
			this.keyDomains.add(new JSONByteString(kcvOrUID));
		}
	}

}
