package com.ixdaro.database.sql.internal.readers;

import java.util.function.Function;

/**
 * Interface for classes that create an {@link IResponseReader} from an input.
 *
 * @param <I> the type of instances taken as input
 */
@FunctionalInterface
public interface IResponseReaderCreator<I> extends Function<I, IResponseReader> {}
