/*
 * Snapshot of the device's public key authentication state for JSON output. It holds the four
 * counters from the card's overall status plus one status entry per registered public key.
 * getStatusFromService reads the overall status first, then queries each key by index from 0 up to
 * the total. The list therefore has exactly totalNumberOfPublicKeys entries; a total of 3, for
 * example, queries indexes 0, 1 and 2.
 */
package org.obleria.pkiapi.subject;

import de.cardcontact.opencard.service.smartcardhsm.PublicKeyAuthenticationStatus;
import de.cardcontact.opencard.service.smartcardhsm.PublicKeyStatus;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public class PKAStatus {

	public Integer totalNumberOfPublicKeys;
	public Integer numberOfOutstandingPublicKeys;
	public Integer numberOfRequiredPublicKeysForAuthentication;
	public Integer numberOfAuthenticatedPublicKeys;
	public List<PublicKeyStatus> publicKeys;

	public PKAStatus(PublicKeyAuthenticationStatus pkaStatus, List<PublicKeyStatus> pkStatus) {
		this.totalNumberOfPublicKeys = pkaStatus.getTotalNumberOfPublicKeys();
		this.numberOfOutstandingPublicKeys = pkaStatus.getNumberOfOutstandingPublicKeys();
		this.numberOfRequiredPublicKeysForAuthentication = pkaStatus.getNumberOfRequiredPublicKeysForAuthentication();
		this.numberOfAuthenticatedPublicKeys = pkaStatus.getNumberOfAuthenticatedPublicKeys();

		// The list is stored as passed in, not copied.
		this.publicKeys = pkStatus;
	}

	public static PKAStatus getStatusFromService(SmartCardHSMCardService cs) throws CardTerminalException, CardServiceException {
		PublicKeyAuthenticationStatus status = cs.getPublicKeyAuthenticationStatus();
		// With no status from the card the result is null, which GetTokenResponse then omits from
		// its JSON.
		if (status == null) {
			return null;
		}

		List<PublicKeyStatus> publicKeys = new ArrayList<>(status.getTotalNumberOfPublicKeys());
		for (int i = 0; i < status.getTotalNumberOfPublicKeys(); i++) {
			publicKeys.add(cs.getPublicKeyStatus(i));
		}

		return new PKAStatus(status, publicKeys);
	}

}
