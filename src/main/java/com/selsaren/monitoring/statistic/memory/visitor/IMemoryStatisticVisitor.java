package com.selsaren.monitoring.statistic.memory.visitor;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.IndexStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ReferenceStatistic;

/**
 * Visitor that tries to expand the whole graph of {@link IMemoryStatistic}.
 * <br> The concrete classes will just have to specify what to do by implementing some methods from
 * {@link IMemoryStatisticVisitable}.
 *
 */
public interface IMemoryStatisticVisitor<R> {

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final DefaultMemoryStatistic defaultMemoryStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final IMemoryStatistic memoryStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final ChunkSetStatistic chunkSetStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final ChunkStatistic chunkStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final ReferenceStatistic referenceStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final IndexStatistic indexStatistic);

	/**
	 * @see IMemoryStatisticVisitable#accept(IMemoryStatisticVisitor)
	 */
	R visit(final DictionaryStatistic dictionaryStatistic);

}
