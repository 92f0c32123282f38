/*
 * Builds the headers that authenticate a request to the bank: a newline-joined canonical string of
 * protocol tag, upper-cased method, path and query, timestamp, nonce and the body's SHA-256 hex
 * digest is signed with the device keys. The signature and nonce are base64url without padding.
 */
package dev.bribeza.bankmod.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class RequestSigner {
	public static final String PROTOCOL = "bankmod-v1";
	private static final SecureRandom RANDOM = new SecureRandom();

	private RequestSigner() {
	}

	/**
	 * A null body hashes the same as an empty one, so a request without a body and one with an
	 * empty body get the same digest.
	 */
	public static String canonical(String method, String pathAndQuery, long timestamp, String nonce, byte[] body) {
		return String.join("\n", PROTOCOL, method.toUpperCase(Locale.ROOT), pathAndQuery,
				Long.toString(timestamp), nonce, sha256Hex(body));
	}

	public static String nonce() {
		// 24 random bytes encode to exactly 32 base64url characters, with no padding.
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static Map<String, String> headers(
			String deviceId,
			DeviceKeys keys,
			String method,
			String pathAndQuery,
			long timestamp,
			String nonce,
			byte[] body) {
		byte[] message = canonical(method, pathAndQuery, timestamp, nonce, body).getBytes(StandardCharsets.UTF_8);
		// The timestamp and nonce sent in the headers are the same values that went into the
		// signed string, so the receiving side can rebuild it.
		String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(keys.sign(message));
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("X-BankMod-Device", deviceId);
		headers.put("X-BankMod-Time", Long.toString(timestamp));
		headers.put("X-BankMod-Nonce", nonce);
		headers.put("X-BankMod-Signature", signature);
		return headers;
	}

	static String sha256Hex(byte[] body) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body));
		} catch (NoSuchAlgorithmException error) {
			// SHA-256 is required on every Java platform, so this exception is rethrown unchecked
			// rather than declared.
			throw new IllegalStateException(error);
		}
	}
}
