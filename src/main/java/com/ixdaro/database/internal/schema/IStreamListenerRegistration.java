package com.ixdaro.database.internal.schema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Token used to manage lifecycle of a single registration of a {@link IStreamListViewListener} to a
 * {@link IStreamStore}.
 *
 *
 */
public interface IStreamListenerRegistration extends AutoCloseable {

  /**
   * Convenient multiple registration where no listener has actually been registered.
   */
  IStreamListenerRegistration EMPTY_REGISTRATION = new IStreamListenerRegistration() {
    // This is never an already-completed stage. It finishes only after an empty task has run on
    // the common pool, so callers should not expect completion on return.
    @Override
    public CompletionStage<Void> getAttachmentProcess() {
      return CompletableFuture.runAsync(() -> {
      });
    }

    // Nothing was registered, so closing is a no-op, and closing more than once is harmless.
    @Override
    public void close() {
      // Nothing to do
    }
  };

  /**
   * Gets a {@link CompletionStage stage} that is completed after the attachment process has been
   * completed.
   *
   * @return the attachment completion stage
   */
  CompletionStage<Void> getAttachmentProcess();

  /**
   * {@inheritDoc}
   * @throws RuntimeException if something went wrong when unregistering the listener from the
   * stream.
   */
  @Override
  void close();
}
