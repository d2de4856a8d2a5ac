package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.List;

/**
 * Abstract implementation for re-aggregation functions that use a single field to store the result of the
 * pre-aggregation.
 */
public abstract class ASingleFieldReAggregationFunction extends PluginValue implements ISqlReAggregationFunction {

	/** The {@link #key()} of this object. */
	private final String pluginKey;
	/** The key of the aggregation function used to re-aggregate the stored value. */
	private final String reAggregationPluginKey;

	@Override
	public Object key() {
		return this.pluginKey;
	}

	@Override
	public List<IAggregatedElement> reAggregate(
			final IAggregatedElement originalAggregate,
			final List<FieldPath> preAggregatedValueFields
	) {
		// The count is checked before get(0), so a wrong field count fails with an explicit
		// message instead of an index error or an ignored extra field.
		ReAggregationUtil.ensureAggregateTableFieldsCount(preAggregatedValueFields, 1);
		// The re-aggregated element keeps the original name and data type, but it reads the stored
		// column and applies the re-aggregation key, for example SUM for a COUNT.
		return List.of(
				AggregationUtil.createAggregation(
						originalAggregate.getName(),
						preAggregatedValueFields.get(0),
						originalAggregate.getDataType(),
						this.reAggregationPluginKey
				)
		);
	}

	@Override
	public int getPreAggregationSize() {
		return 1;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Both keys take part in equality, so two functions with the same key but different
		// re-aggregation keys are not equal.
		if (!super.equals(o)) return false;

		ASingleFieldReAggregationFunction that = (ASingleFieldReAggregationFunction) o;

		if (!this.pluginKey.equals(that.pluginKey)) return false;
		return this.reAggregationPluginKey.equals(that.reAggregationPluginKey);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// This combines the same fields as equals, which keeps hashCode consistent with it.
		result = 31 * result + this.pluginKey.hashCode();
		result = 31 * result + this.reAggregationPluginKey.hashCode();
		return result;
	}


	/**
	 * Constructor.
	 *
	 * @param pluginKey                the {@link #key()} of this object
	 * @param reAggregationPluginKey   the key of the aggregation function to apply to this value to re-aggregate it
	 */
	public ASingleFieldReAggregationFunction(final String pluginKey, final String reAggregationPluginKey) {
		super();
		this.pluginKey = pluginKey;
		this.reAggregationPluginKey = reAggregationPluginKey;
	}

}
