package com.selsaren.multiversion;

/**
 * Mark an {@link com.selsaren.chunk.view.IChunkListViewListener} as aware of shadow epochs.
 *
 */
public interface IShadowAwareViewListener {

	/**
	 * @return true if that {@link com.selsaren.chunk.view.IChunkListViewListener} cares about a shadow epoch.
	 */
	boolean isShadowAware();
}
