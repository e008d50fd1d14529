// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
// The device state is held in memory; it does no cryptography and checks no signature.
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;

import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public class SmartCardHSMCardService {
	private final CertificateHolderReference deviceId;
	private final byte[] defaultKeyDomainUID = new byte[8];
	private final byte[] keyDomainKcv = new byte[8];
	private final List<PublicKeyStatus> publicKeys = new ArrayList<>();
	private final int required;
	private PublicKeyStatus selected;

	public SmartCardHSMCardService(String deviceId, int required, String... publicKeyCHRs) {
		this.deviceId = new CertificateHolderReference(deviceId);
		this.required = required;
		for (String chr : publicKeyCHRs) {
			publicKeys.add(new PublicKeyStatus(chr));
		}
		SecureRandom rng = new SecureRandom();
		rng.nextBytes(defaultKeyDomainUID);
		rng.nextBytes(keyDomainKcv);
	}

	/**
	 * This stub always returns NOTVERIFIED and ignores both arguments, unlike the real service,
	 * which asks the device for the PIN status.
	 */
	public PasswordStatus getPasswordStatus(Object securityDomain, int number) {
		return PasswordStatus.NOTVERIFIED;
	}

	public byte[] getDefaultKeyDomainUID() {
		return defaultKeyDomainUID;
	}

	public List<KeyDomain> getKeyDomains() {
		return List.of(new KeyDomain(null, keyDomainKcv), new KeyDomain(null, null));
	}

	public synchronized PublicKeyAuthenticationStatus getPublicKeyAuthenticationStatus() {
		if (publicKeys.isEmpty()) {
			return null;
		}
		int authenticated = (int)publicKeys.stream().filter(k -> k.authenticated).count();
		return new PublicKeyAuthenticationStatus(publicKeys.size(), 0, required, authenticated);
	}

	public PublicKeyStatus getPublicKeyStatus(int index) {
		return publicKeys.get(index);
	}

	public CertificateHolderReference getDeviceId() {
		return deviceId;
	}

	public synchronized void closeApplication(Object aid) throws CardServiceException, CardTerminalException {
		publicKeys.forEach(k -> k.authenticated = false);
		selected = null;
	}

	/**
	 * The empty body sets up no secure channel, unlike the real service, which authenticates the
	 * device and agrees session keys.
	 */
	public void initSecureMessaging() throws CertPathBuilderException {
	}

	public synchronized void selectPubKeyForAuthentication(byte[] chr) throws CardServiceException {
		String name = new String(chr);
		selected = publicKeys.stream().filter(k -> k.chr.equals(name)).findFirst()
				.orElseThrow(() -> new CardServiceException("Public key " + name + " not registered"));
	}

	public synchronized void externalAuthenticate(byte[] signature) throws CardServiceException {
		if (selected == null || signature.length == 0) {
			throw new CardServiceException("No public key selected or empty signature");
		}
		selected.authenticated = true;
		selected = null;
	}
}
