package com.selsaren.dic;

/**
 * A point: an array of integer coordinates.
 */
public interface IPoint {

	/**
	 * @return the coordinates of the point
	 */
	int[] getCoordinates();

}
