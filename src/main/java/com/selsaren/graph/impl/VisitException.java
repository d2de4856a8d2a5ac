package com.selsaren.graph.impl;

/**
 * To break a walker in a visitor we need to use an exception and break then the walker catches it.
 * 
 *
 */
public class VisitException extends RuntimeException {

	/**
	 * A fixed serialVersionUID keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = 51100L;

}
