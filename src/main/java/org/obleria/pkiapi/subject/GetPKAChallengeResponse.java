/*
 * Packs a public key authentication challenge and a device identifier, taken as the text form of a
 * certificate holder reference, into a JSON reply that leaves out null fields.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;

import org.obleria.pkidm.json.JSONByteString;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class GetPKAChallengeResponse {

	public JSONByteString pkaChallenge;
	public String deviceId;

	public GetPKAChallengeResponse(byte[] challenge, CertificateHolderReference chr) {
		this.pkaChallenge = new JSONByteString(challenge);
		this.deviceId = chr.toString();
	}

}
