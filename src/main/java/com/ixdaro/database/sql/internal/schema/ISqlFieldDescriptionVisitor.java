package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;

import java.util.function.Function;

/**
 * Visitor interface to switch on the type of {@link ISqlFieldDescription}.
 *
 */
public interface ISqlFieldDescriptionVisitor<R> {

	/**
	 * One overload per concrete field kind; adding a kind breaks every switchOnType caller until
	 * handled.
	 */
	R visit(SingleColumnFieldDescription description);

	R visit(MultiColumnVectorSqlFieldDescription description);

	R visit(UnnestedVectorColumnFieldDescription description);

	/**
	 * Allows for type-based action choice.
	 *
	 * @param input                     input object
	 * @param singleColumnAction        action to perform if the input object is a {@link SingleColumnFieldDescription}
	 * @param multiColumnVectorAction   action to perform if the input object is a {@link MultiColumnVectorSqlFieldDescription}
	 * @param unnestedVectorColumnAction action to perform if the input object is a {@link UnnestedVectorColumnFieldDescription}
	 * @param <R>                       the output type of the switch
	 * @return the result of the applied action
	 */
	static <R> R switchOnType(
			ISqlFieldDescription input,
			Function<SingleColumnFieldDescription, R> singleColumnAction,
			Function<MultiColumnVectorSqlFieldDescription, R> multiColumnVectorAction,
			Function<UnnestedVectorColumnFieldDescription, R> unnestedVectorColumnAction) {
		// The field's own accept picks the overload, so exactly one action runs per call.
		return input.accept(new ISqlFieldDescriptionVisitor<R>() {

			@Override
			public R visit(SingleColumnFieldDescription description) {
				return singleColumnAction.apply(description);
			}

			@Override
			public R visit(MultiColumnVectorSqlFieldDescription description) {
				return multiColumnVectorAction.apply(description);
			}

			@Override
			public R visit(UnnestedVectorColumnFieldDescription description) {
				return unnestedVectorColumnAction.apply(description);
			}

		});
	}
}
