package com.selsaren.msg;

/**
 * Key of a listener subscribed to a message channel. Allows to cancel the subscription.
 *
 */
public interface IListenerKey {
	/** Cancel the underlying subscription. */
	void cancel();
}
