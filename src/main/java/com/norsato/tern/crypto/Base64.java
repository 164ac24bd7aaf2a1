/*
 * Encodes bytes as one line of standard Base64 text with the JDK encoder.
 */
package com.norsato.tern.crypto;

/**
 * Base64编码（标准字母表，不换行）
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
