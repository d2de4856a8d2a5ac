package com.selsaren.vector;

/**
 * A vector whose values are read and written by position in constant time.
 */
public interface IRandomAccessVector extends IVector {

}
