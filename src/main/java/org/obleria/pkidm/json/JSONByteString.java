package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HexFormat;

/** Bytes written to JSON as a hex string */
public class JSONByteString {
	private final byte[] bytes;

	public JSONByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	@JsonValue
	@Override
	public String toString() {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
