package com.selsaren.multiversion;

import com.selsaren.memory.ICompressible;

/**
 * Interface representing all the {@link IMultiVersion} that can be compressed.
 *
 * @see ICompressible
 * @see IMultiVersion
 *
 */
public interface ICompressibleMultiVersion extends IMultiVersion, ICompressible {

}
