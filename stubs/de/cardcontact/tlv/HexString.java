// Stand-in for the smart-card HSM device and its driver (no real device here): only the members the API calls.
package de.cardcontact.tlv;

import java.util.HexFormat;

public class HexString {
	public static byte[] parseHexString(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
