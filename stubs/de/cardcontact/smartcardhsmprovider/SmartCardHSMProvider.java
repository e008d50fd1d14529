// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
// Each instance is one stand-in device whose public keys UTPKA00001 and UTPKA00002 are registered for public key authentication.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class SmartCardHSMProvider extends Provider {
	private static int devices;
	private final SmartCardHSMCardService cardService;

	public SmartCardHSMProvider() {
		super("SmartCardHSM", "1.0", "Stand-in for the SmartCard-HSM");
		putService(new Service(this, "SecureRandom", "NativePRNG", DeviceRandom.class.getName(), null, null));
		cardService = new SmartCardHSMCardService(String.format("UTSTANDIN%05d", ++devices), 1, "UTPKA00001", "UTPKA00002");
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return cardService;
	}

	public static class DeviceRandom extends SecureRandomSpi {
		private final SecureRandom rng = new SecureRandom();

		@Override
		protected void engineSetSeed(byte[] seed) {
			rng.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			rng.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return rng.generateSeed(numBytes);
		}
	}
}
