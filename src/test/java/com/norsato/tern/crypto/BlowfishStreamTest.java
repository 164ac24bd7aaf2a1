/*
 * Checks that data encrypted through getOutput decrypts through getInput to the same bytes, and
 * that a different key fails with DecryptionException. It also covers a block size of 65536 and a
 * stream that is flushed but not yet closed. encrypt closes the output to finish the stream before
 * taking the bytes.
 */
package com.norsato.tern.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class BlowfishStreamTest {

	static byte[] encrypt(BlowfishStream bs, byte[] plain) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream o = bs.getOutput(out);
		o.write(plain);
		o.close();
		return out.toByteArray();
	}

	static byte[] decrypt(BlowfishStream bs, byte[] data) throws IOException {
		InputStream in = bs.getInput(new ByteArrayInputStream(data));
		return in.readAllBytes();
	}

	@Test
	public void roundTripAndWrongKey() throws IOException {
		byte[] plain = new byte[20000];
		new Random(1).nextBytes(plain);
		BlowfishStream bs = new BlowfishStream();
		bs.setKey("not-password");
		// At 4096 bytes a block, 20000 bytes span five blocks, so the reader must join several.
		bs.setBlockMaxSize(4096);
		byte[] data = encrypt(bs, plain);
		assertArrayEquals(plain, decrypt(bs, data));

		BlowfishStream other = new BlowfishStream();
		other.setKey("another-key");
		assertThrows(DecryptionException.class, () -> decrypt(other, data));
	}

	@Test
	public void blockLargerThanLengthField() throws IOException {
		byte[] plain = new byte[70000];
		new Random(2).nextBytes(plain);
		BlowfishStream bs = new BlowfishStream();
		bs.setKey("not-password");
		// 65536 is one past the largest unsigned 16-bit value. 70000 bytes make one full block and
		// a partial one.
		bs.setBlockMaxSize(65536);
		assertArrayEquals(plain, decrypt(bs, encrypt(bs, plain)));
	}

	@Test
	public void flushSendsWhatWasWritten() throws IOException {
		byte[] plain = "hello".getBytes("UTF-8");
		BlowfishStream bs = new BlowfishStream();
		bs.setKey("not-password");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream o = bs.getOutput(out);
		o.write(plain);
		o.flush();
		// A short message is readable by the peer after flush, before close.
		assertArrayEquals(plain, decrypt(bs, out.toByteArray()));
		// Close only after the check, so the decrypted bytes come from what flush alone pushed
		// out.
		o.close();
	}
}
