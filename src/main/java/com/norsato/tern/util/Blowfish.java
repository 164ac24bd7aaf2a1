/*
 * Exposes the crypto package's Blowfish under the util package, passing each of its three
 * constructors' arguments straight through.
 */
package com.norsato.tern.util;

public class Blowfish extends com.norsato.tern.crypto.Blowfish {

	public Blowfish(byte[] key) {
		super(key);
	}

	public Blowfish(String key, String salt) {
		super(key, salt);
	}

	public Blowfish(String key) {
		super(key);
	}

}
