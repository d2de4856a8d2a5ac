/*
 * STAND-IN for the licence activation library (com.ixdaro.activation), which cannot be had.
 * It loads no licence: every call refuses with a LicenseException, so the licence check of the
 * project always fails. It reads no file, property or variable, and reaches no address.
 */
package com.ixdaro.activation.impl;

/**
 * Loads the license of the product. This stand-in has no license to load: it always refuses.
 */
public final class LicenseManager {

	/** Why every call refuses */
	static final String REFUSAL = "No license available: the license activation library is a stand-in that refuses every license.";

	private LicenseManager() {}

	/**
	 * Reads the license file, without deserializing it.
	 *
	 * @param licenseClass the type of the license
	 * @return never
	 * @throws LicenseException always
	 */
	public static <T> byte[] getBinaryLicense(final Class<T> licenseClass) throws LicenseException {
		throw new LicenseException(REFUSAL);
	}

	/**
	 * Deserializes a license file.
	 *
	 * @param licenseClass the type of the license
	 * @param bytes the content of the license file
	 * @return never
	 * @throws LicenseException always
	 */
	public static <T> T getLicense(final Class<T> licenseClass, final byte[] bytes) throws LicenseException {
		throw new LicenseException(REFUSAL);
	}
}
