package com.selsaren.msg;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/**
 * Watches various objects for events.
 *
 */
public interface IWatcherService extends Closeable {
	
	/**
	 * Register an object to receive file system change notifications.
	 * 
	 * @param watcher The watcher to register
	 * @param object The object to watch for changes
	 * @return The {@link WatchKey} through which future notifications will be delivered
	 */
	public WatchKey register(final IWatcher watcher, final Path object);
	
	/**
	 * @param watcher Unregisters the given watcher from future notifications.
	 */
	public void unregister(final IWatcher watcher);
	
	/**
	 * Register each directory in the underlying file system subtree to receive file system change notifications.
	 * Newly created directories will also be registered automatically.
	 * 
	 * @param watcher The watcher to register
	 * @param root The root of the subtree. Must be a directory.
	 */
	public void registerAll(final IWatcher watcher, final Path root);
	
	/**
	 * Pause the processing of a specific {@link IWatcher watcher}.
	 * Newly created watch events will be discarded while pause.
	 * 
	 * @param watcher The watcher to pause
	 */
	public void pauseWatcher(final IWatcher watcher);
	
	/**
	 * Resume the processing of a specific {@link IWatcher watcher}.
	 * 
	 * @param watcher The watcher to resume
	 */
	public void resumeWatcher(final IWatcher watcher);

	/**
	 * Check if the processing of events for the provided {@link IWatcher} is paused.
	 *
	 * @param watcher The watcher to check.
	 * @return <code>true</code> if the processing of events is paused for the provided watcher.
	 */
	public boolean isWatcherPaused(IWatcher watcher);
}
