package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Data streamer that offers additional features only available internally.
 *
 */
public interface IInternalDataStreamer extends IDataStreamer {

  @Override
  default IStreamedViewListenerRegistration registerListStreamView(
      final IPreparedListQuery query,
      final IStreamListViewListener listener,
      final boolean sendInitialView,
      final String branch) {
    // The view is created first so the listener can be attached to it.
    final IStreamedView view = createStreamedView(query);
    final IStreamListenerRegistration registration;
    try {
      registration = registerListener(
          view,
          StreamListViewListenerAdapter.adapt(listener),
          sendInitialView,
          branch);
    } catch (final RuntimeException e) {
      deleteStreamedView(view);
      throw new IxdaRoRuntimeException(e);
    }

    return new IStreamedViewListenerRegistration() {
      @Override
      public CompletionStage<Void> getAttachmentProcess() {
        // Completion of attaching the listener is delegated unchanged.
        return registration.getAttachmentProcess();
      }

      @Override
      public void close() {
        // The listener is detached before its view is deleted, so the view goes away only after
        // nothing listens on it.
        registration.close();
        IInternalDataStreamer.this.deleteStreamedView(view);
      }

    };
  }

  /**
   * Create a list streamed view.
   *
   * @param query The query for the streamed view.
   *
   * @return the opened view
   */
  IStreamedView createStreamedView(IPreparedListQuery query);

  /**
   * Create a aggregates streamed view.
   *
   * @param query The query for the streamed view.
   *
   * @return the opened view
   */
  IStreamedView createStreamedView(IPreparedAggregateQuery query);

  /**
   * Delete a streamed view.
   *
   * @param view The view to dispose.
   */
  void deleteStreamedView(IStreamedView view);

  /**
   * Register a listener to a streamed view.
   *
   * @param view The streamed view to listen on.
   * @param listener The listener
   * @param sendCurrentView if the initial view needs to be sent as an update when the stream is open
   * @param branch The branch for which getting this event update is requested
   *
   * @return the listener registration handle
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view,
      IListViewListener listener,
      boolean sendCurrentView,
      String branch);

  /**
   * Register a listener to a streamed view.
   *
   * @param view The streamed view to listen on.
   * @param listener The listener
   * @param sendCurrentView if the initial view needs to be sent as an update when the stream is open
   * @param branch The branch for which getting this event update is requested
   *
   * @return the listener registration handle
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view,
      IAggregateViewListener listener,
      boolean sendCurrentView,
      String branch);

  /**
   * Register a composite listener to a set of streamed views.
   *
   * @param views The streamed views to listen on.
   * @param listener The listener
   * @param sendCurrentView if the initial view needs to be sent as an update when the stream is open
   * @param branch The branch for which getting this event update is requested
   *
   * @return the listener registration handle
   */
  IStreamListenerRegistration registerListener(
      final Map<IStreamedView, StreamingViewId> views,
      final IAsyncCompositeViewListener listener,
      final boolean sendCurrentView,
      final String branch);

}
