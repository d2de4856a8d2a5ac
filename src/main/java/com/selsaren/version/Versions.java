package com.selsaren.version;

public class Versions {

	/**
	 * The version of this product, if this product has several versions, this is the global version.
	 */
	public static final String VERSION = "6.0.13-sb3-20240322-140748-4eef57ce";

	/**
	 * Private so the class stays a holder for the version constant and is never instantiated.
	 */
	private Versions() {
	    // private constructor
	}
}
