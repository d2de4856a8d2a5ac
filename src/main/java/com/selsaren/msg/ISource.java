package com.selsaren.msg;

import com.ixdaro.msg.reporting.ITopicParsingReport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The feeding interface of the message system.
 *
 * @param <I> message identifier type. Must be a lightweight immutable type.
 * @param <E> message element type
 *
 */
public interface ISource<I, E> {

	/**
	 * Name of this source.
	 */
	String getName();

	/**
	 * Topics this source can publish; fetch and listen publish per topic using the supplied
	 * channels.
	 */
	List<String> getTopics();

	/**
	 * Fetches all elements of each topic corresponding to this source, and publishes them using the supplied channels.
	 * <br/>This allows to know when all the data of a source have been fed.
	 * <br/>Optionally returns parsing reports.
	 *
	 * @param channels channels to publish on
	 * @return the parsing reports of all topics handled by this source, indexed by their name.
	 *
	 * @throws IllegalArgumentException if this source cannot attach an {@link IMessageChannel} for the given topic.
	 */
	Map<String, ? extends ITopicParsingReport> fetch(Collection<? extends IMessageChannel<I, E>> channels);

	/**
	 * Listens to this source and publishes the messages of each topic corresponding to this source using the
	 * supplied channels. This allows to fetch update source topics when they are updated by an external process.
	 *
	 * @param channel channels to publish on
	 * @return the key allowing to cancel the listening
	 *
	 * @throws IllegalArgumentException if this source cannot attach an {@link IMessageChannel} for the given topic.
	 */
	IListenerKey listen(IMessageChannel<I, E> channel);

}
