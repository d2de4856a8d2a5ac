package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

import java.util.function.Function;

/**
 * Visitor interface to switch on the type of {@link ISqlDataTable}.
 *
 */
public interface ISqlDataTableVisitor<R> {

	/**
	 * One overload per concrete table kind; adding a kind forces all visitors to handle it.
	 */
	R visit(SqlDataTable table);

	R visit(SqlUnnestedVectorDataTable table);

	/**
	 * Allows for type-based action choice.
	 *
	 * @param input                         input object
	 * @param sqlTableAction                action to perform if the input object is a {@link SqlDataTable}
	 * @param unnestedVectorTableAction     action to perform if the input object is a {@link SqlUnnestedVectorDataTable}
	 * @param <R>                           the output type of the switch
	 * @return                              the result of the applied action
	 */
	static <R> R switchOnType(
			ISqlDataTable input,
			Function<SqlDataTable, R> sqlTableAction,
			Function<SqlUnnestedVectorDataTable, R> unnestedVectorTableAction) {
		// An anonymous visitor turns double dispatch into a plain function choice, so callers need
		// no instanceof chains.
		return input.accept(new ISqlDataTableVisitor<>() {
			@Override
			public R visit(SqlDataTable table) {
				return sqlTableAction.apply(table);
			}

			@Override
			public R visit(SqlUnnestedVectorDataTable table) {
				return unnestedVectorTableAction.apply(table);
			}
		});
	}
}
