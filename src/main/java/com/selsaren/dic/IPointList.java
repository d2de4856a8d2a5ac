package com.selsaren.dic;

import java.io.Serializable;

/**
 * A list of points, each an array of integer coordinates.
 */
public interface IPointList extends Serializable {

	/**
	 * @return the number of points
	 */
	int size();

	/**
	 * @param pointPosition the position of a point
	 * @return the point
	 */
	IPoint readPoint(int pointPosition);

	/**
	 * @param pointPosition the position of a point
	 * @return its number of coordinates
	 */
	int readLength(int pointPosition);

	/**
	 * @param pointPosition the position of a point
	 * @return its coordinates
	 */
	int[] readCoordinates(int pointPosition);

	/**
	 * @param pointPosition the position of a point
	 * @param coordinateIndex the index of a coordinate
	 * @return the coordinate of the point
	 */
	int readCoordinate(int pointPosition, int coordinateIndex);

	/**
	 * Copies the coordinates of a point.
	 *
	 * @param pointPosition the position of a point
	 * @param coordinates the array receiving the coordinates
	 */
	void transferCoordinates(int pointPosition, int[] coordinates);

	/**
	 * Copies some coordinates of a point.
	 *
	 * @param pointPosition the position of a point
	 * @param filter the indexes of the coordinates to copy
	 * @param coordinates the array receiving the coordinates, in the order of the filter
	 */
	void transferCoordinates(int pointPosition, int[] filter, int[] coordinates);

	/**
	 * @param pointPosition the position of a point
	 * @return the hash code of the point
	 */
	int readHashCode(int pointPosition);

	/**
	 * @param position the position of a point
	 * @param coordinates coordinates
	 * @return true if the point has these coordinates
	 */
	boolean equals(int position, int[] coordinates);

	/**
	 * @param position the position of a point
	 * @param filter the indexes of the coordinates to compare
	 * @param coordinates the expected coordinates, in the order of the filter
	 * @return true if the filtered coordinates of the point are these
	 */
	boolean equals(int position, int[] filter, int[] coordinates);

	/**
	 * @param position1 the position of a point
	 * @param position2 the position of another point
	 * @param coordinate the index of a coordinate
	 * @return true if both points have the same value for that coordinate
	 */
	boolean equals(int position1, int position2, int coordinate);

	/**
	 * @param position1 the position of a point
	 * @param position2 the position of another point
	 * @param filter the indexes of the coordinates to compare
	 * @return true if both points have the same values for these coordinates
	 */
	boolean equals(int position1, int position2, int[] filter);

}
