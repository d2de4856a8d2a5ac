/*
 * Takes message entries one by one; each append returns a boolean.
 */
package com.selsaren.msg;

public interface IMessageChunk<E> {

	boolean append(final E entry);

}
