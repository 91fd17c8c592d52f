// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Message digests of an object's text (UTF-8). */
public final class CommonDigest {
	public static final CommonDigest sha256 = new CommonDigest("SHA-256");

	private final String algorithm;

	private CommonDigest(String algorithm) {
		this.algorithm = algorithm;
	}

	public ByteArray digest(Object value) {
		try {
			return ByteArray.wrap(MessageDigest.getInstance(algorithm).digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
