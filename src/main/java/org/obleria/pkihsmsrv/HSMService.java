package org.obleria.pkihsmsrv;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The HSMs online, by path */
public class HSMService {
	private final Map<String, SmartCardHSMProvider> providers = new ConcurrentHashMap<>();

	public void addProvider(String path, SmartCardHSMProvider provider) {
		providers.put(path, provider);
	}

	/** The provider of the HSM at that path, or null where none is online */
	public SmartCardHSMProvider getProvider(String path) {
		return providers.get(path);
	}
}
