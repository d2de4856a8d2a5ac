package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.part.IPartitionMapper;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.impl.RetrievalResultTracker;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Base implementation of {@link IAggregateQueryBuilder.IAggregateQueryRunner}
 *
 *
 */
public abstract class AHasAggregatedRunnableQuery
		implements
		IAggregateQueryBuilder.IAggregateQueryRunner {

	/**
	 * The prepared query to run.
	 */
	protected AggregateQuery query;

	/**
	 * The operands to use in the query.
	 */
	protected final Map<String, Object> operands;

	/**
	 * A {@link Supplier} of {@link IRetrievalResultTracker Tracker} determining the limits of the
	 * size of elements returned by the query. See {@link RetrievalResultTracker} for more
	 * information.
	 */
	protected Supplier<? extends IRetrievalResultTracker> sizeTracker = RetrievalResultTracker::withoutLimits;

	/**
	 * Constructor
	 *
	 * @param query    The prepared query to run.
	 * @param operands The operands of the query.
	 */
	protected AHasAggregatedRunnableQuery(
			final AggregateQuery query,
			final Map<String, Object> operands) {
		// query is not final because withQueryTags replaces it with a rebuilt copy.
		this.query = query;
		this.operands = operands;
	}

	/**
	 * Returns the metadata about the result that the implementing class can provide.
	 *
	 * @return the {@link AggregateQueryResultMetadata} to set on the result.
	 */
	protected abstract AggregateQueryResultMetadata getResultMetadata();

	/**
	 * @return a partition mapper based on the partitioning of the query.
	 */
	protected IPartitionMapper getPartitionMapper() {
		// The partitioning is read when this method runs. A mapper already handed out keeps that
		// partitioning even if withQueryTags later replaces the query.
		return this.query.getPartitioning()::getPartitionId;
	}

	@Override
	public AHasAggregatedRunnableQuery withSizeTracker(final Supplier<IRetrievalResultTracker> sizeTracker) {
		this.sizeTracker = sizeTracker;
		return this;
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner withQueryTags(final Map<String, String> tags) {
		// Tags go into a rebuilt copy of the query that replaces the field. Earlier settings
		// survive through toBuilder.
		this.query = this.query.toBuilder().queryTags(Map.copyOf(tags)).build();
		return this;
	}

	@Override
	public IAggregateQueryResult run() {
		// The size tracker is captured as it stands now. Metadata is passed as a method reference
		// rather than computed up front.
		final var acceptor =
				new AggregateQueryResultMergerResultAcceptor(this.sizeTracker, this::getResultMetadata);

		// Waits for completion so that getResult below sees every partition's contribution.
		this.withAcceptor(acceptor).run().awaitCompletion();

		return acceptor.getResult();
	}

	/**
	 * Wraps the given acceptor if it does not accept batch results directly. If the given acceptor
	 * accept batch result, returns it as is.
	 *
	 * @param resultAcceptor The acceptor to check
	 * @return The same acceptor or a wrapped one.
	 */
	public IPartitionedAggregateResultAcceptor wrapAcceptorIfNecessary(
			final IPartitionedAggregateResultAcceptor resultAcceptor) {
		// Acceptors that take batch results are used as is; the others get a merging wrapper.
		return resultAcceptor.acceptBatchResults()
				? resultAcceptor
				: AggregateQueryResultMergerAcceptorWrapper.wrap(resultAcceptor);
	}

	/**
	 * Checks that all the group-by fields of the query are dictionarized.
	 */
	protected static void checkAllFieldsHaveDictionary(final AggregateQuery query, final IDatabaseSchemaEntityResolver entityResolver) {
		final String baseTable = query.getBaseTable();
		// All non-dictionarized group-by fields are collected, resolved through the base table, so
		// the error names every offending field at once.
		final List<IDataTableField> undictionarizedFields = query.getGroupByFields().stream()
				.map(f -> new ReachableField(baseTable, f.getFieldPath()))
				.map(entityResolver::getField)
				.filter(Predicate.not(IDataTableField::isDictionarized))
				.collect(Collectors.toUnmodifiableList());
		if (!undictionarizedFields.isEmpty()) {
			throw new IxdaRoRuntimeException("Cannot use fields " + undictionarizedFields +
					" in group by clause because they are not dictionarized.");
		}
	}

}
