package com.syvirel.fwk.security;

/**
 * Hashing algorithm (SHA-xxx, BCrypt ...)
 *
 */
public interface IEncryption {

	/**
	 * Hashes given password using implemented algorithm
	 * @param password the password to hash
	 * @return inner state (according to underlying algorithm)
	 */
	public byte[] encrypt(final Object password);
}
