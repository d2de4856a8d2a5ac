package com.ixdaro.util.function;

import java.util.NoSuchElementException;

/**
 * A container that either holds a value (possibly {@code null}) or holds nothing.
 * <p>
 * Unlike {@link java.util.Optional}, a present value may be {@code null}.
 *
 * @param <T> the type of the held value
 */
public final class Option<T> {

	/** The shared empty option. */
	private static final Option<?> EMPTY = new Option<>(false, null);

	/** Whether this option holds a value. */
	private final boolean ok;

	/** The held value. */
	private final T value;

	private Option(final boolean ok, final T value) {
		this.ok = ok;
		this.value = value;
	}

	/**
	 * Returns an option holding nothing.
	 *
	 * @param <T> the type of the value
	 * @return the empty option
	 */
	@SuppressWarnings("unchecked")
	public static <T> Option<T> empty() {
		// One instance serves every T; the unchecked cast cannot surface a wrong type because
		// get() throws before returning its value.
		return (Option<T>) EMPTY;
	}

	/**
	 * Returns an option holding the given value.
	 *
	 * @param value the value, possibly {@code null}
	 * @param <T> the type of the value
	 * @return the option holding the value
	 */
	public static <T> Option<T> ok(final T value) {
		// A new instance every time, even for null: ok(null) is present, unlike
		// Optional.ofNullable(null).
		return new Option<>(true, value);
	}

	/**
	 * Returns whether this option holds a value.
	 *
	 * @return {@code true} if a value is held
	 */
	public boolean isOk() {
		return this.ok;
	}

	/**
	 * Returns the held value.
	 *
	 * @return the value
	 * @throws NoSuchElementException if this option is empty
	 */
	public T get() {
		// Presence is the flag, not the value, since a present value may be null.
		if (!this.ok) {
			throw new NoSuchElementException("No value present");
		}
		return this.value;
	}

	@Override
	public String toString() {
		return this.ok ? "Option[" + this.value + "]" : "Option.empty";
	}
}
