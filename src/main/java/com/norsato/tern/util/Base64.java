/*
 * Exposes the crypto package's Base64 under the util package, adding no members.
 */
package com.norsato.tern.util;

public class Base64 extends com.norsato.tern.crypto.Base64 {
}
