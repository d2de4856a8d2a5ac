package com.ixdaro.database.commons.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Adapts a single aggregate-view listener to the composite asynchronous listener interface for
 * exactly one aggregate stream. Transaction events and failures pass straight through to the
 * wrapped listener. Stream lookups accept only the configured aggregate stream id and throw
 * IllegalStateException for list streams or other ids. The asynchronous aggregate callbacks run
 * the wrapped listener's synchronous methods on the calling thread and return when those do.
 */
public class SingleAggViewListener implements IAsyncCompositeViewListener,
        IAsyncCompositeViewListener.IAsyncAggregateViewListener {
    private final IAggregateViewListener listener;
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
        // Whatever exception the wrapped listener builds from the failure is returned unchanged,
        // so failure handling is decided by that listener.
        return listener.onSelfFailure(throwable);
    }

    @Override
    public IAsyncListViewListener getListListener(StreamingViewId streamId) {
        throw new IllegalStateException(
                "Notification from a fact stream: " + streamId + ". This only listens to the aggregate stream "
                        + this.streamId);
    }

    @Override
    public IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
        // Returns this object as the aggregate listener, so later aggregatesAddedAsync and
        // removeWhereAsync calls arrive here for the one validated stream.
        validateStreamId(streamId);
        return this;
    }

    @Override
    public boolean supportsConditionalRemoveWhere(StreamingViewId streamId) {
        validateStreamId(streamId);
        // The wrapped listener decides whether conditional removal is supported, but it is only
        // asked after the id matches.
        return this.listener.supportConditionalRemoveWhere();
    }

    private void validateStreamId(StreamingViewId streamId) {
        if (!streamId.equals(this.streamId)) {
            throwInvalidStreamId(streamId);
        }
    }

    private void throwInvalidStreamId(StreamingViewId streamId) {
        throw new IllegalStateException(
                "Notification from an unknown aggregate stream: " + streamId + ". This only listens to the stream "
                        + this.streamId);
    }

    @Override
    public void aggregatesAddedAsync(StreamingViewId streamId, int datastorePartitionId, IAggregateQueryResult result, final CountedCompleter<?> cc) {
        // The stream id and partition are passed on as given, and the result is delivered before
        // this method returns.
        this.listener.aggregatesAdded(streamId, datastorePartitionId, result);
    }

    @Override
    public void removeWhereAsync(StreamingViewId streamId, int datastorePartitionId, ICondition condition, final CountedCompleter<?> cc) {
        this.listener.removeWhere(streamId, datastorePartitionId, condition);
    }

    public SingleAggViewListener(IAggregateViewListener listener, StreamingViewId streamId) {
        this.listener = listener;
        this.streamId = streamId;
    }
}
