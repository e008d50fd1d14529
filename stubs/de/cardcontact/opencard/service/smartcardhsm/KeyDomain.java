// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.opencard.service.smartcardhsm;

public class KeyDomain {
	private final byte[] keyDomainUID;
	private final byte[] kcv;

	public KeyDomain(byte[] keyDomainUID, byte[] kcv) {
		this.keyDomainUID = keyDomainUID;
		this.kcv = kcv;
	}

	public byte[] getKeyDomainUID() {
		return keyDomainUID;
	}

	public byte[] getKcv() {
		return kcv;
	}
}
