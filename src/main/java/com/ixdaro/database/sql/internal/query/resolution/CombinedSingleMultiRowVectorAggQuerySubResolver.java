package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;

/**
 * Resolver trying several {@link ISingleMultiRowVectorAggQuerySubResolver}s in turn: a query is
 * resolved by the first of them that can resolve it.
 */
public class CombinedSingleMultiRowVectorAggQuerySubResolver implements ISingleMultiRowVectorAggQuerySubResolver {

	/** The resolvers, in the order they are tried. */
	private final List<ISingleMultiRowVectorAggQuerySubResolver> resolvers;

	private CombinedSingleMultiRowVectorAggQuerySubResolver(List<ISingleMultiRowVectorAggQuerySubResolver> resolvers) {
		this.resolvers = resolvers;
	}

	/**
	 * Combines the given resolvers, tried in the given order.
	 *
	 * @param resolvers the resolvers to combine
	 * @return the combined resolver
	 */
	public static ISingleMultiRowVectorAggQuerySubResolver combine(ISingleMultiRowVectorAggQuerySubResolver... resolvers) {
		// List.of keeps the given order and throws on a null resolver. With no resolvers,
		// canResolve is false and resolve always throws.
		return new CombinedSingleMultiRowVectorAggQuerySubResolver(List.of(resolvers));
	}

	@Override
	public boolean canResolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable multiRowVectorTable) {
		// True if at least one combined resolver accepts the query.
		return this.resolvers.stream().anyMatch(resolver -> resolver.canResolve(query, multiRowVectorTable));
	}

	@Override
	public QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable multiRowVectorTable) {
		// Each resolver is asked again in order, and the first that accepts resolves the query.
		// resolve throws if none does, even when canResolve was never checked.
		return this.resolvers.stream()
				.filter(resolver -> resolver.canResolve(query, multiRowVectorTable))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException("No resolver for the query " + query
						+ " on the multi row vector table " + multiRowVectorTable.getName()))
				.resolve(query, multiRowVectorTable);
	}
}
