/*
 * Acts as an output stream that feeds every byte written into an MD5 digest and passes it on to
 * the given stream when there is one; close finishes the digest as uppercase hex, which get then
 * returns, and closes the given stream.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculates the MD5 checksum of what is written, passing it on to dst when dst is not null
 */
public class MD5Checksum extends OutputStream {
	OutputStream output;
	MessageDigest md5;
	String checksum;

	static final String hexdigits = "0123456789ABCDEF";

	public MD5Checksum(OutputStream dst) throws NoSuchAlgorithmException {
		output = dst;
		md5 = MessageDigest.getInstance("MD5");
		checksum = null;
	}

	public String get() {
		// Null until close has run.
		return checksum;
	}

	public void close() throws IOException {
		byte[] digest = md5.digest();

		checksum = "";
		for (int i = 0; i < digest.length; ++i) {
			// Maps a signed byte into 0..255, so -1 becomes 255 and is written FF; the 16 digest
			// bytes give 32 hex characters.
			int b = (digest[i] < 0) ? 256 + digest[i] : digest[i];
			checksum = checksum + hexdigits.charAt(b / 16) + hexdigits.charAt(b % 16);
		}
		if (output != null) {
			output.close();
		}
	}

	public void flush() throws IOException {
		if (output != null) {
			output.flush();
		}
	}

	public void write(int b) throws IOException {
		md5.update((byte) b);
		if (output != null) {
			output.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		md5.update(b, off, len);
		if (output != null) {
			output.write(b, off, len);
		}
	}

	public void copy(InputStream input) throws IOException {
		byte[] data = new byte[4096];
		int r;

		try {
			while ((r = input.read(data)) >= 0) {
				write(data, 0, r);
			}
		}
		finally {
			input.close();
		}
	}
}
