/*
 * Wraps a JCE Blowfish cipher in OFB mode without padding. The key comes from raw bytes or from
 * the UTF-8 bytes of a string, optionally with a salt appended. Each call re-initialises the one
 * shared cipher with the given 8-byte block as initial vector and transforms the buffer in place;
 * the method is synchronized because that cipher instance is shared.
 */
package com.norsato.tern.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish加密，由JDK的JCE完成
 */
public class Blowfish {

	/**
	 * 64位的数据块，用作OFB模式的初始向量
	 */
	public static class Block {
		final byte[] m_Bytes = new byte[8];
	}

	protected final SecretKeySpec m_Key;
	protected final Cipher m_Cipher;

	public Blowfish(byte[] key) {
		m_Key = new SecretKeySpec(key, "Blowfish");
		try {
			m_Cipher = Cipher.getInstance("Blowfish/OFB/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public Blowfish(String key) {
		this(key.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 密钥与盐连接后作为密钥
	 */
	public Blowfish(String key, String salt) {
		this(key + salt);
	}

	/**
	 * 以b[off]开始的8个字节作为数据块
	 */
	public static Block bytesToBlock(byte[] b, int off, int len) {
		Block block = new Block();
		// Copies at most 8 bytes, so a shorter len leaves the rest of the block zero.
		System.arraycopy(b, off, block.m_Bytes, 0, Math.min(len, 8));
		return block;
	}

	/**
	 * OFB模式就地加密或解密（两者相同）
	 * @return 处理的字节数
	 */
	public synchronized int cryptWithOfb(Block iv, byte[] buf, int off, int len) {
		try {
			// Encrypt mode serves both directions because OFB XORs the data with the same
			// keystream either way.
			m_Cipher.init(Cipher.ENCRYPT_MODE, m_Key, new IvParameterSpec(iv.m_Bytes));
			return m_Cipher.doFinal(buf, off, len, buf, off);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
