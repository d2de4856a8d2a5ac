package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.IPair;

import java.util.Objects;

/**
 * Default {@link IPair}: a mutable left and right value; equal to any {@link java.util.Map.Entry} with equal key
 * and value, and hashed the same way.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
public class Pair<L, R> implements IPair<L, R> {

	private static final long serialVersionUID = -4520476398451871963L;

	/** The left value */
	protected L left;

	/** The right value */
	protected R right;

	/**
	 * Constructor.
	 *
	 * @param left the left value
	 * @param right the right value
	 */
	public Pair(final L left, final R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}

	@Override
	public L setLeft(final L l) {
		final L previous = left;
		left = l;
		// Like Map.Entry.setValue, each setter returns the value it replaced.
		return previous;
	}

	@Override
	public R setRight(final R r) {
		final R previous = right;
		right = r;
		return previous;
	}

	@Override
	public L getKey() {
		return left;
	}

	@Override
	public R getValue() {
		return right;
	}

	@Override
	public R setValue(final R value) {
		return setRight(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Pair<L, R> clone() {
		try {
			// Shallow copy: left and right are shared with the original.
			return (Pair<L, R>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Same as the Map.Entry contract
		return Objects.hashCode(left) ^ Objects.hashCode(right);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Map.Entry with equal key and value is equal, whatever its class, matching the hash
		// above.
		if (!(obj instanceof java.util.Map.Entry)) {
			return false;
		}
		final java.util.Map.Entry<?, ?> other = (java.util.Map.Entry<?, ?>) obj;
		return Objects.equals(left, other.getKey()) && Objects.equals(right, other.getValue());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}

}
