/*
 * STAND-IN for the licence activation library (com.ixdaro.activation), which cannot be had.
 * Only the members the project calls.
 */
package com.ixdaro.activation.impl;

/**
 * Thrown when no license can be loaded.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message why no license could be loaded
	 */
	public LicenseException(final String message) {
		super(message);
	}
}
