/*
 * Unchecked exception raised when decryption fails, carrying a message only.
 */
package com.norsato.tern.crypto;

/**
 * 解密失败，密钥可能不对。
 */
public class DecryptionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DecryptionException(String message) {
		super(message);
	}

}
