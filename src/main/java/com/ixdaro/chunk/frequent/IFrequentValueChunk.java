package com.ixdaro.chunk.frequent;

import com.selsaren.chunk.IChunk;

/**
 * A chunk where one value, the frequent one, is implicit: only the rows holding another value are
 * stored, in an underlying chunk reached through a row mapping.
 *
 * @param <K> the type of the values
 */
public interface IFrequentValueChunk<K> extends IChunk<K> {

}
