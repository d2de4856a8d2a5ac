/*
 * Base for readers built over a list of element readers; a row is null exactly when the first
 * element reader reports it null, so the list must not be empty.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ABaseArrayReader implements IArrayReader {

	protected final List<IArrayReader> elements;

	@Override
	public boolean isNull(final int position) {
		return this.elements.get(0).isNull(position);
	}

}
