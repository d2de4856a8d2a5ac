package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * A point backed by an array of coordinates.
 */
public class Point implements IPoint {

	/** The coordinates. */
	protected final int[] coordinates;

	/**
	 * @param coordinates the coordinates, kept as they are
	 */
	public Point(final int[] coordinates) {
		// Stored without a copy, so later changes to the caller's array change this point's hash
		// and equality.
		this.coordinates = coordinates;
	}

	@Override
	public int[] getCoordinates() {
		return this.coordinates;
	}

	@Override
	public int hashCode() {
		return PointHashing.hashCode(this.coordinates);
	}

	@Override
	public boolean equals(final Object obj) {
		// Any IPoint with equal coordinates is equal, whatever its class.
		return obj instanceof IPoint && Arrays.equals(this.coordinates, ((IPoint) obj).getCoordinates());
	}

	@Override
	public String toString() {
		return Arrays.toString(this.coordinates);
	}

}
