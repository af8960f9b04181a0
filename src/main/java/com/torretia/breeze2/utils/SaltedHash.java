package com.torretia.breeze2.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short salted digests of private values, so logs can show that two values are equal without
 * showing the values. The salt is random for each process, so digests only match within one run.
 */
public class SaltedHash {
	private static final int SALT_BYTES = 16;
	/** Bytes of the SHA-256 digest kept; printed as twice as many hex digits. */
	private static final int DIGEST_BYTES = 6;

	private static SaltedHash instance;

	private final byte[] salt;
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

	private SaltedHash() {
		salt = new byte[SALT_BYTES];
		new SecureRandom().nextBytes(salt);
	}

	/**
	 * Synchronized so that threads racing on first use share one salt; with two salts, digests of
	 * one value would differ.
	 */
	public static synchronized SaltedHash getInstance() {
		if (instance == null) {
			instance = new SaltedHash();
		}
		return instance;
	}

	/**
	 * Makes the salt on a background thread, since seeding SecureRandom can be slow.
	 */
	public static void initOffThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getInstance();
			}
		}, "SaltedHash").start();
	}

	/**
	 * @param msg must not be null
	 */
	public String hash(String msg) {
		// Get and put are separate steps, so two threads may both digest one value. Both get the
		// same result, since the salt never changes. Only clearCache empties the cache.
		String hash = cache.get(msg);
		if (hash == null) {
			hash = digest(msg);
			cache.put(msg, hash);
		}
		return hash;
	}

	/**
	 * The digest alone, standing in for the value in logs and keys; null and empty strings are
	 * named rather than hashed.
	 */
	public String hashRedact(String msg) {
		if (msg == null) {
			// These labels hold characters no hex digest has, so they can't be mistaken for a
			// hash.
			return "(null)";
		} else if (msg.isEmpty()) {
			return "(empty string)";
		}
		return hash(msg);
	}

	public void clearCache() {
		cache.clear();
	}

	private String digest(String msg) {
		MessageDigest sha;
		try {
			// A new MessageDigest for each call, since one instance can't be shared between
			// threads.
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// The digest is SHA-256 of the salt followed by the UTF-8 bytes. Its first 6 of 32 bytes
		// give 12 lowercase hex digits.
		sha.update(salt);
		byte[] digest = sha.digest(msg.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(DIGEST_BYTES * 2);
		for (int i = 0; i < DIGEST_BYTES; i++) {
			// Masked after the shift because bytes are signed: 0xA3 is -93, -93 >> 4 is -6, and -6
			// & 0xf is 0xa.
			hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(digest[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
