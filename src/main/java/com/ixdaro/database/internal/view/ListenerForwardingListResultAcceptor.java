package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.IntStream;

/**
 * Forwards the rows of a list query, in blocks, as rows added to streamed views.
 */
public class ListenerForwardingListResultAcceptor implements IPartitionedResultAcceptor {

	/** The views the rows are added to. */
	private final List<StreamingViewId> viewIds;

	/** The listener of the views. */
	private final IAsyncCompositeViewListener listener;

	/** The maximum number of rows of a forwarded block. */
	private final int blockSize;

	/** The task the forwarding belongs to. */
	private final CountedCompleter<?> completer;

	/**
	 * Constructor.
	 *
	 * @param viewIds   the views the rows are added to
	 * @param listener  the listener of the views
	 * @param blockSize the maximum number of rows of a forwarded block
	 * @param completer the task the forwarding belongs to
	 */
	public ListenerForwardingListResultAcceptor(
			final List<StreamingViewId> viewIds,
			final IAsyncCompositeViewListener listener,
			final int blockSize,
			final CountedCompleter<?> completer) {
		this.viewIds = viewIds;
		this.listener = listener;
		this.blockSize = blockSize;
		this.completer = completer;
	}

	@Override
	public void onResult(final int partitionId, final ICursor result) {
		// The cursor is closed in every case, even when reading or forwarding throws.
		try {
			final IRecordFormat format = result.getRecordFormat();
			// This is the identity field list [0, 1, ..., n-1], so each source field is copied to
			// the same position in the block.
			final int[] fields = IntStream.range(0, format.getFieldCount()).toArray();
			ChunkSetRecordBlock block = new ChunkSetRecordBlock(format, this.blockSize);
			while (result.next()) {
				final int row = block.size();
				block.writeStarted(row);
				block.copy(result.getRecord(), fields, row, fields);
				block.writeComplete(row);
				// A full block is forwarded and a new one is started. With blockSize 3 and 7 rows,
				// blocks of 3, 3 and then 1 are sent. The forwarded block goes to asynchronous
				// listeners, so it is replaced rather than refilled.
				if (block.size() == this.blockSize) {
					this.forward(partitionId, block);
					block = new ChunkSetRecordBlock(format, this.blockSize);
				}
			}
			// An empty cursor forwards nothing. A partial last block is still sent.
			if (block.size() > 0) {
				this.forward(partitionId, block);
			}
		} finally {
			result.close();
		}
	}

	private void forward(final int partitionId, final ChunkSetRecordBlock block) {
		// All the views receive the same block instance.
		for (final StreamingViewId viewId : this.viewIds) {
			this.listener.getListListener(viewId).recordsAddedAsync(viewId, partitionId, block, this.completer);
		}
	}

	@Override
	public void complete() {
		// The query completes the task it runs in.
	}

	@Override
	public void completeExceptionally(final Throwable error) {
		this.completer.completeExceptionally(error);
	}
}
