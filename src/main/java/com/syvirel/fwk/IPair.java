/*
 * A serializable, cloneable pair that also acts as a map entry, with left and right accessors.
 */
package com.syvirel.fwk;

import java.io.Serializable;
import java.util.Map;

/**
 * Pair<L,R>
 * 
 * @param <L>
 * @param <R>
 */
public interface IPair<L, R> extends Map.Entry<L, R>, IClone<IPair<L, R>>, Serializable
{

    L getLeft();

    R getRight();

    L setLeft(L l);

    R setRight(R r);
}
