package com.ixdaro.database.internal.view;

import java.util.concurrent.atomic.AtomicLong;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Identifier of a streamed view, as seen by the listener it is registered with.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamingViewId {

	/** Source of the identifiers. */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	/** The identifier, unique in this process. */
	long id;

	/**
	 * @return a new identifier
	 */
	public static StreamingViewId create() {
		// getAndIncrement is atomic and starts at 0, so concurrent calls never get the same id.
		// The constructor is private, so ids come only from here.
		return new StreamingViewId(NEXT_ID.getAndIncrement());
	}
}
