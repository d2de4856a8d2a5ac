/*
 * A topic that exposes only its name as a string.
 */
package com.selsaren.msg;

public interface ITopic {

	String getName();

}
