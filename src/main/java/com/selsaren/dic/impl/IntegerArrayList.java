/*
 * Exposes a fixed array of int[] points through IPointList, reading each point's coordinates,
 * length and hash straight from the backing arrays.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Default implementation of {@link IPointList} using a simple list of integer arrays.
 *
 */
public class IntegerArrayList implements IPointList {

	private static final long serialVersionUID = -1879195596525029815L;

	/**
	 * The list of points as integer arrays.
	 */
	protected final int[][] points;

	public IntegerArrayList(int[][] points) {
		// Keeps the caller's array itself, so later changes to it show through this list.
		this.points = Objects.requireNonNull(points, "No points provided");;
	}
	
	public IntegerArrayList(List<int[]> points) {
		Objects.requireNonNull(points, "No points provided");
		// The list is copied into a new outer array, but the point arrays themselves are shared.
		this.points = new int[points.size()][];
		
		points.toArray(this.points);
	}

	@Override
	public int size() {
		return this.points.length;
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return this.points[pointPosition].length;
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		// Returns the stored array, not a copy; writing to it changes the point.
		return this.points[pointPosition];
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return this.points[pointPosition][coordinateIndex];
	}
	
	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		// Fills from the last index down, so the point must have at least coordinates.length
		// values.
		for (int c=coordinates.length-1; c>=0;c--) {
			coordinates[c] = this.points[pointPosition][c];
		}
	}
	
	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for (int i=0; i<filter.length; i++) {
			final int c = filter[i];
			coordinates[i] = this.points[pointPosition][c];
		}
	}

	@Override
	public int readHashCode(int pointPosition) {
		// Uses the same PointHashing function as IntegerArrayDictionaryWithHash.hash, so a point
		// hashes the same whether it is mapped from this list or as an int[].
		return PointHashing.hashCode(this.points[pointPosition]);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.readCoordinate(position1, coordinate) == this.readCoordinate(position2, coordinate);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for (int i=0; i<filter.length; i++) {
			final int c = filter[i];
			if (!this.equals(position1, position2, c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// Arrays.equals returns false when the lengths differ.
		return Arrays.equals(this.points[position], coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		int[] point = this.points[position];
		for (int i=0; i<filter.length; i++) {
			// coordinates[i] is compared with coordinate filter[i] of the stored point.
			if (coordinates[i] != point[filter[i]]) {
				return false;
			}
		}
		return true;
	}

}
