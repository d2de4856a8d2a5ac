package com.selsaren.index;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * The content of an integer array at one epoch.
 */
public interface IIntegerArrayVersion extends IIntegerArray, IVersion, IMemoryMonitored {

}
