/*
 * Memory statistic node with no extra data: accept routes visitors to their IndexStatistic
 * overload, and the nested Builder makes the shared build() create this type.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

public class IndexStatistic extends AMemoryStatistic {

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		return visitor.visit(this);
	}

	public static class Builder extends AMemoryStatisticBuilder {
		@Override
		protected IMemoryStatistic createStatistic() {
			return new IndexStatistic();
		}
	}

}
