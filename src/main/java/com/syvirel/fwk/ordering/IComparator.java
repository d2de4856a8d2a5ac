package com.syvirel.fwk.ordering;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A {@link Comparator} registered as an extended plugin value under its {@link #getType() type}.
 *
 * @param <T> the type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, IExtendedPluginValue, Serializable {

}
