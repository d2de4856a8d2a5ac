package com.selsaren.index;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * The content of a long array at one epoch.
 */
public interface ILongArrayVersion extends ILongArray, IVersion, IMemoryMonitored {

}
