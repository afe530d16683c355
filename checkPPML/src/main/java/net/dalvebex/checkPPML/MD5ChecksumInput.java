/*
 * Wraps an input stream, feeds every byte read through it into an MD5 digest and passes the data
 * on unchanged. close finishes the digest into an uppercase hex string, which get returns; before
 * close, get returns null.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5ChecksumInput extends InputStream {
	InputStream input;
	MessageDigest md5;
	String checksum;

	static final String hexdigits = "0123456789ABCDEF";

	public MD5ChecksumInput(InputStream src) throws NoSuchAlgorithmException {
		input = src;
		md5 = MessageDigest.getInstance("MD5");
		checksum = null;
	}

	public String get() {
		return checksum;
	}

	/**
	 * digest() finishes the hash; each of its bytes becomes two hex characters.
	 */
	public void close() {
		byte[] digest = md5.digest();

		for (int i = 0; i < digest.length; ++i) {
			// Maps the signed byte to 0..255, so -1 becomes 255, which is "FF".
			int b = (digest[i] < 0) ? 256 + digest[i] : digest[i];
			char c1 = hexdigits.charAt(b / 16);
			char c2 = hexdigits.charAt(b % 16);
			if (i > 0)
				checksum = checksum + c1 + c2;
			else
				checksum = "" + c1 + c2;
		}
	}

	public int read() throws IOException {
		int b = input.read();
		// Single-byte read returns 0..255, or -1 at end of stream; the end marker is not hashed.
		if (b > 127)
			md5.update((byte) (b - 256));
		else if (b >= 0)
			md5.update((byte) b);
		return b;
	}

	public int read(byte[] b) throws IOException {
		int bytes = input.read(b);
		// Only bytes actually read are hashed; a count of 0 or -1 adds nothing.
		if (bytes > 0)
			md5.update(b, 0, bytes);
		return bytes;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int bytes = input.read(b, off, len);
		if (bytes > 0)
			md5.update(b, off, bytes);
		return bytes;
	}

}
