package com.selsaren.monitoring.statistic.memory;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

/**
 * Uses itself as the self type B, so chained with* calls inherited from the generic builder return
 * IMemoryStatisticBuilder without casts.
 */
public interface IMemoryStatisticBuilder extends IMonitoringStatisticBuilder<IMemoryStatistic, IStatisticAttribute, IMemoryStatisticBuilder> {
	/**
	 * Replaces any existing name, whether provided by {@code withName} or by
	 * {@code withCreatorClasses}, by the provided one.
	 *
	 * @param name new name
	 * @return self
	 */
	IMemoryStatisticBuilder withName(String name);

	/**
	 * Replaces any existing name, whether provided by {@code withName} or by
	 * {@code withCreatorClasses}, by the simple name of {@code creatorClass}.
	 * <br>
	 * Replaces the existing {@code creatorClass} by the provided
	 * {@code creatorClass}.
	 *
	 * @param creatorClasses new {@code creatorClasses}
	 * @return self
	 */
	IMemoryStatisticBuilder withCreatorClasses(Class<?>... creatorClasses);

	/**
	 * Set the {@code shallowOffHeap} and {@code shallowOnHeap} attributes of
	 * the to-be-built {@link IMemoryStatistic}.
	 *
	 * @param shallowOffHeap the off heap allocation to set
	 * @param shallowOnHeap  the on heap allocation to set
	 * @return self
	 */
	IMemoryStatisticBuilder withMemoryFootPrint(long shallowOffHeap, long shallowOnHeap);

	/**
	 * Set the {@link MemoryStatisticConstants#ATTR_NAME_DATE date} attribute of the to-be-built
	 * {@link IMemoryStatistic} to the current time, in milliseconds since the epoch.
	 *
	 * @return self
	 */
	default IMemoryStatisticBuilder withCurrentDate() {
		return withAttribute(MemoryStatisticConstants.ATTR_NAME_DATE, System.currentTimeMillis());
	}

	/**
	 * Narrows the result to IMemoryStatistic. Building can fail with the unchecked
	 * IxdaRoRuntimeException.
	 */
	@SuppressWarnings("javadoc")
	@Override
	IMemoryStatistic build() throws IxdaRoRuntimeException;
}
