/*
 * Produces a signature for an account's content under a named algorithm.
 */
package com.norsato.tern.remote.ext;

public interface Signer {
	String sign(String account, String content, String algorithm);
}
