package com.ixdaro.database.api.query;

/**
 * Wrapper around an {@link IPartitionedGenericResultAcceptor} used to expose it as if it did not have a partitioning
 * mechanism. It behaves exactly like the underlying {@link IPartitionedGenericResultAcceptor} but only implements
 * {@link IAsyncResultAcceptor} interface.
 * <p>
 * Every result is forwarded to the underlying result acceptor with the same partition id.
 *
 * @param <T> type of row
 */
public final class ResultAcceptorWithoutPartitioningWrapper<T> implements IAsyncResultAcceptor<T> {
	/**
	 * Partition id sent with every row, so the underlying acceptor sees all rows as belonging to a
	 * single partition 0.
	 */
	private static final int NO_PARTITION_ID = 0;

	/** The wrapped result acceptor supporting partitions. */
	private final IPartitionedGenericResultAcceptor<T> underlying;

	/**
	 * Creates a {@code ResultAcceptorWithoutPartitioningWrapper} that will wrap a given
	 * {@link IPartitionedGenericResultAcceptor}.
	 *
	 * @param underlying the result acceptor supporting partitions
	 */
	public ResultAcceptorWithoutPartitioningWrapper(IPartitionedGenericResultAcceptor<T> underlying) {
		this.underlying = underlying;
	}

	@Override
	public void onResult(T row) {
		// Rows are never split across partitions here; the underlying acceptor must accept
		// repeated results for the same id.
		underlying.onResult(NO_PARTITION_ID, row);
	}

	@Override
	public void complete() {
		// Completion and failure are forwarded as is, with no partition id involved.
		underlying.complete();
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		underlying.completeExceptionally(ex);
	}
}
