/*
 * Checks that StreamListViewListenerAdapter, wrapping a stream listener, absorbs an exception
 * thrown from that listener's onSelfFailure.
 */
package com.ixdaro.database.internal.schema;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixdaro.database.api.query.IStreamListViewListener;

import org.junit.jupiter.api.Test;

/**
 * Stream listeners seen as list view listeners.
 */
class StreamListViewListenerAdapterTest {

	@Test
	void aFailureRethrownByTheListenerIsOnlyLogged() {
		final StreamListViewListenerAdapter adapter = StreamListViewListenerAdapter.adapt(new IStreamListViewListener() {
			@Override
			public void onSelfFailure(final Throwable throwable) {
				// The listener rethrows the failure it receives, so the adapter faces an exception
				// coming out of the callback itself.
				throw (RuntimeException) throwable;
			}
		});

		// The adapter's onSelfFailure returns null rather than letting the rethrown
		// IllegalStateException escape.
		assertNull(adapter.onSelfFailure(new IllegalStateException("callback failed")));
	}
}
