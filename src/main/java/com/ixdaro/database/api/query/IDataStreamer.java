package com.ixdaro.database.api.query;

/**
 * Interface offering the ability to stream a {@link ListQuery} to the {@link
 * IStreamedViewListenerRegistration}.
 */
public interface IDataStreamer {

  /**
   * Checks if there exists subscribers for streaming.
   *
   * @return {@code true} if at least one listener has been registered to listen to the query and
   *     {@code false} otherwise
   */
  boolean hasViews();

  /**
   * Registers a new streaming view associated to the example query. The registered listener will be
   * updated with the streaming view.
   *
   * @param preparedListQuery The example query
   * @param streamViewListener The listener to register
   * @param enablePrettyData If true, other fields will be added to the stream view
   * @param clientId the identifier of the client registering the view
   * @return the registration of the listener
   */
  IStreamedViewListenerRegistration registerListStreamView(
          IPreparedListQuery preparedListQuery,
          IStreamListViewListener streamViewListener,
          boolean enablePrettyData,
          String clientId);
}
