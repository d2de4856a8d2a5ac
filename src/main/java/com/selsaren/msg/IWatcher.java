package com.selsaren.msg;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

/**
 * Allows to react to file system notification events from the {@link IWatcherService watcher service}
 *
 */
public interface IWatcher {

	/**
	 * Method called when file system notifications are triggered.
	 *
	 * @param key unique watch key that received the event
	 * @param events a chronologically ordered list of events
	 */
	public void process(final Path key, final List<WatchEvent<?>> events);

}
