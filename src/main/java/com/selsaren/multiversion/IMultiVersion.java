package com.selsaren.multiversion;

/**
 * A structure that has several versions, one per epoch.
 */
public interface IMultiVersion extends IHasId {
}
