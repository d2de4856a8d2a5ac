/*
 * Memory statistic node whose accept routes visitors to their ChunkSetStatistic overload and which
 * exposes the chunkId attribute as a long; its nested Builder makes the shared build() create this
 * type.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

public class ChunkSetStatistic extends AMemoryStatistic {

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		return visitor.visit(this);
	}

	public long getChunkId() {
		// The assert only runs with assertions enabled; otherwise a missing chunkId makes asLong
		// throw NullPointerException.
		final IStatisticAttribute chunkIdAttr = getAttribute("chunkId");
		assert chunkIdAttr != null : toString();
		return chunkIdAttr.asLong();
	}

	public static class Builder extends AMemoryStatisticBuilder {
		@Override
		protected IMemoryStatistic createStatistic() {
			return new ChunkSetStatistic();
		}
	}

}
