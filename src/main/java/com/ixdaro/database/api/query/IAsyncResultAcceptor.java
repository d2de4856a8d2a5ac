package com.ixdaro.database.api.query;

/**
 * A generic {@link IAsyncResultAcceptor} contains all the endpoints processing asynchronous queries.
 *
 * <p>All the methods of these classes should be fault-tolerant and should not throw exceptions.
 * Consequently, all implementations should always catch their exceptions and log them.
 *
 * @param <T> The type of the result
 */
public interface IAsyncResultAcceptor<T> {

  /**
   * Endpoint-side processing of the {@code queryResult}.
   *
   * @param queryResult The complete result of the (target) query to handle
   */
  void onResult(T queryResult);

  /**
   * Endpoint-side handling of any processing critical event that might have happened, typically
   * hitting a time limit or a memory limit.
   */
  void complete();

  /** Endpoint-side handling of an error. */
  void completeExceptionally(Throwable throwable);
}
