/*
 * Makes a vector read only by overriding its mutating operations to throw
 * UnsupportedOperationException. This covers combining with another vector, single-element writes
 * and adds, fills, scaling, division and translation, and leaves reads to subclasses. Most
 * overrides are final. writeDouble, the add methods and the fill methods are not, so a subclass
 * can still make those accept changes.
 */
package com.selsaren.vector.impl;

import com.selsaren.vector.IVector;

/**
 * 
 * Abstract class for vectors that cannot be modified directly.
 * 
 *
 */
public abstract class AReadOnlyVector extends AVector {

	private static final long serialVersionUID = 5170529138739631793L;

	/**
	 * Final, like the other operations that combine with another vector, so no subclass can turn
	 * these back into writes.
	 */
	@Override
	public final void copyFrom(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void plus(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void plusPositiveValues(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void plusNegativeValues(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minus(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minusPositiveValues(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minusNegativeValues(IVector vector) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Element writes fail whatever the index or value, with no index check first.
	 */
	@Override
	public final void write(int index, Object value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}
	
	/**
	 * Not final, unlike the other typed writes, so a subclass may override it.
	 */
	@Override
	public void writeDouble(int position, double value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeFloat(int position, float value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeLong(int position, long value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeInt(int position, int value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeBoolean(int position, boolean value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * The add methods can also be overridden; in this class each one still throws regardless of
	 * its arguments.
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}
	/**
	 * Fills are not final either, while scale, divide and translate below are.
	 */
	@Override
	public void fillDouble(double v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillFloat(float v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillLong(long v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillInt(int v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}
	
	/**
	 * Final, so scaling, dividing and translating throw in every subclass, whatever the argument.
	 */
	@Override
	public final void scale(double v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(float v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(long v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(int v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void divide(long v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void divide(int v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(double v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(float v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(long v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(int v) {
		throw new UnsupportedOperationException("This vector is read only.");
	}
}
