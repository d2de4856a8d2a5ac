package com.ixdaro.database.commons.internal.view;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Adapts a single list-view listener to the composite asynchronous listener interface for exactly
 * one fact stream. Transaction events and failures pass through to the wrapped listener,
 * getListListener hands back this object only for the configured stream id, and any
 * aggregate-stream lookup throws. Record additions, deletions, updates and partition drops are
 * forwarded synchronously without the stream id, since the wrapped listener serves only one
 * stream. Removal by condition is limited to the always-true condition, which maps to a truncate.
 */
public class SingleListViewListener implements IAsyncCompositeViewListener,
        IAsyncCompositeViewListener.IAsyncListViewListener {
    private final IListViewListener listener;
    private final StreamingViewId streamId;

    @Override
    public void transactionStarted(IEpoch epoch, ITransactionInformation information) {
        this.listener.transactionStarted(epoch, information);
    }

    @Override
    public void transactionCommitted(IEpoch epoch) {
        this.listener.transactionCommitted(epoch);
    }

    @Override
    public void transactionRolledBack() {
        this.listener.transactionRolledBack();
    }

    @Override
    public Exception onSelfFailure(final Throwable throwable) {
        return listener.onSelfFailure(throwable);
    }

    @Override
    public IAsyncListViewListener getListListener(StreamingViewId streamId) {
        // Example: with a listener built for stream A, asking for A returns this, while asking for
        // B falls through to the exception below.
        if (streamId.equals(this.streamId)) {
            return this;
        }

        throw new IllegalStateException(
                "Notification from an unknown fact stream: " + streamId + ". This only listens to the stream "
                        + this.streamId);
    }

    @Override
    public IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
        throw new IllegalStateException(
                "Notification from an aggregate stream: " + streamId + ". This only listens to the fact stream "
                        + this.streamId);
    }

    @Override
    public boolean supportsConditionalRemoveWhere(StreamingViewId streamId) {
        // Returns false for any stream id, because removeWhereAsync below accepts only the
        // unconditional case rather than general conditions.
        return false;
    }

    @Override
    public void recordsAddedAsync(StreamingViewId streamId, final int datastorePartitionId, IRecordBlock<? extends IRecordReader> block, final CountedCompleter<?> cc) {
        // The wrapped listener receives only the partition id and the block; the stream id and
        // completer are not part of its call.
        this.listener.recordsAdded(datastorePartitionId, block);
    }

    @Override
    public void recordsDeletedAsync(StreamingViewId streamId, int datastorePartitionId, IRecordBlock<? extends IRecordReader> block, final CountedCompleter<?> cc) {
        this.listener.recordsDeleted(datastorePartitionId, block);
    }

    @Override
    public void partitionDroppedAsync(StreamingViewId streamId, int datastorePartitionId, final List<int[]> dropConditionsFields, IRecordBlock<? extends IRecordReader> block, final CountedCompleter<?> cc) {
        this.listener.partitionDropped(datastorePartitionId, dropConditionsFields, block);
    }

    @Override
    public void recordsUpdatedAsync(StreamingViewId streamId, int datastorePartitionId, IRecordBlock<? extends IRecordReader> oldBlock, IRecordBlock<? extends IRecordReader> newBlock, final CountedCompleter<?> cc) {
        // Both blocks are handed over in one call, so the wrapped listener sees the old and new
        // record versions together.
        this.listener.recordsUpdated(datastorePartitionId, oldBlock, newBlock);
    }

    @Override
    public void removeWhereAsync(StreamingViewId streamId, int datastorePartitionId, ICondition condition, final CountedCompleter<?> cc) {
        // A true condition matches every record, so it is served by truncating the whole view; any
        // narrower condition throws IxdaRoRuntimeException, which matches
        // supportsConditionalRemoveWhere reporting false.
        if (BaseConditions.isTrueCondition(condition)) {
            this.listener.truncate();
        } else {
            throw new IxdaRoRuntimeException("Remove where is only supported with true condition (truncate) by stream: StreamViewId= " + this.streamId);
        }
    }

    public SingleListViewListener(IListViewListener listener, StreamingViewId streamId) {
        this.listener = listener;
        this.streamId = streamId;
    }
}
