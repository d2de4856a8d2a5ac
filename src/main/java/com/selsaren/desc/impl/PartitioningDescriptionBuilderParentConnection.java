/*
 * Builds partitioning descriptions as a fluent chain: each step wraps a
 * PartitioningDescriptionBuilder in a fresh connection through iterationConsumer, and end hands
 * the builder gathered so far to builderConsumer to produce the caller's result type R. A null
 * currentBuilder means no step has run yet, so the first step creates a builder and later steps
 * extend or wrap the current one. Text descriptions are parsed and replayed as sub-partitioning
 * steps. Multi-field modulo and hierarchical partitioning use their own builder types and refuse
 * to be combined with each other.
 */
package com.selsaren.desc.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.ICanPartition;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder;
import com.selsaren.store.part.impl.HierarchicalPartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.IdentityFunctionDescription;
import com.selsaren.store.part.impl.ModuloFunctionDescription;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescription;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningParser;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Connects a partitioning description builder to the parent builder that receives the result of each
 * partitioning step.
 */
public class PartitioningDescriptionBuilderParentConnection<R extends ICanPartition<?>> implements ICanPartition<R> {

	/**
	 * Turns a builder produced by a step into the next link of the chain, so steps can keep being
	 * added before end is called.
	 */
	protected final Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer;
	/**
	 * Turns the finished builder into the result R; end and the hierarchical supplier call it.
	 */
	protected final Function<PartitioningDescriptionBuilder, R> builderConsumer;
	/**
	 * Null until the first partitioning step; every method checks for null before reusing or
	 * wrapping it.
	 */
	protected final PartitioningDescriptionBuilder currentBuilder;

	public PartitioningDescriptionBuilderParentConnection(
			final Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer,
			final Function<PartitioningDescriptionBuilder, R> builderConsumer,
			final PartitioningDescriptionBuilder currentBuilder) {
		super();
		this.iterationConsumer = iterationConsumer;
		this.builderConsumer = builderConsumer;
		this.currentBuilder = currentBuilder;
	}

	/**
	 * Requires at least two fields: a single field belongs to the plain modulo path of
	 * withModuloPartitioning. It is rejected once a hierarchical or multi-field modulo builder is
	 * already present.
	 */
	public R withMultiFieldModuloPartitioning(int modulo, final String... onFields) {
		if (onFields == null || onFields.length == 0) {
			throw new ConfigurationException("No partitioning fields", "Add a partitioning field for this partitioning");
		} else if (onFields.length == 1) {
			throw new ConfigurationException("The input has only one partitioning field.",
					"This partitioning scheme must have at least two partitioning fields.");
		} else if ((this.currentBuilder != null) && (this.currentBuilder instanceof HierarchicalPartitioningDescriptionBuilder)) {
			throw new ConfigurationException("Could not combine multiple field modulo partitioning with a hierarchical partitioning",
					"Use either the multiple field modulo partitioning or the other partitioning");
		} else if ((this.currentBuilder != null) && (this.currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder)) {
			throw new ConfigurationException(
					"Could not combine multiple field modulo partitioning with another multiple field modulo partitioning",
					"Use either the multiple field modulo partitioning or the other partitioning");
		}

		// With earlier steps, the new builder wraps currentBuilder, so fields added before this
		// call stay in front of the modulo fields.
		final PartitioningDescriptionBuilder builder = this.currentBuilder == null
				? new MultipleFieldsModuloPartitioningDescriptionBuilder(onFields, modulo)
				: new MultipleFieldsModuloPartitioningDescriptionBuilder(this.currentBuilder, onFields, modulo);

		// Wraps the builder in a new link and ends at once, so the result carries the multi-field
		// builder rather than currentBuilder.
		return this.iterationConsumer.apply(builder).end();
	}

	/**
	 * Ends this step and returns the result built from the current builder.
	 */
	protected R end() {
		// Can pass a null builder when no step was added, as
		// SimplePartitioningDescriptionBuilder.build does before returning null.
		return this.builderConsumer.apply(this.currentBuilder);
	}

	/**
	 * Add a sub-partitioning using the given partitioning function.
	 *
	 * @param field
	 * @param function
	 * @return
	 */
	protected PartitioningDescriptionBuilderParentConnection<R> addSubPartitioning(
			final String field,
			final IPartitioningFunctionDescription function) {
		final PartitioningDescriptionBuilder builder;
		if (this.currentBuilder == null) {
			builder = new PartitioningDescriptionBuilder();
		} else {
			builder = this.currentBuilder;
		}
		// The returned link holds the builder given back by addSubPartitioning, not necessarily
		// this.currentBuilder, which is why callers must continue from the returned link.
		return this.iterationConsumer.apply(builder.addSubPartitioning(field, function));
	}

	@Override
	public R withPartitioning(final String desc) {
		final IPartitioningDescription parsed = PartitioningParser.parsePartitioning(desc);
		PartitioningDescriptionBuilderParentConnection<R> currentBuilder = this;

		if (parsed instanceof final MultipleFieldsModuloPartitioningDescription multiDesc) {
			/*
			 * Here the parsed partitioning description we want to incorporate has
			 * to be parsed a bit differently in order to differentiate the multi-field modulo
			 * part of this partitioning.
			 *
			 * What will be added to this builder will be added as standalone partitioning (with all
			 * partitioning functions except the multi-field modulo one). Then the multi-field modulo
			 * partitioning will be added by using withModuloPartitioning.
			 */
			final int end = multiDesc.getStandaloneFields().size();
			// Each standalone field is replayed in order with the function at the same index, so
			// the two lists must be the same length.
			for (int i = 0; i < end; i++) {
				currentBuilder = currentBuilder.addSubPartitioning(
						multiDesc.getStandaloneFields().get(i),
						multiDesc.getStandaloneFunctions().get(i));
			}
			final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiFunc =
					multiDesc.getMultiFieldFunction();
			// Goes through withModuloPartitioning, so a multi-field function that lists a single
			// field ends as a plain modulo on that field.
			return currentBuilder.withModuloPartitioning(multiFunc.getCardinality(), multiFunc.getFields().toArray(new String[0]));
		} else {
			// For example, fields [a, b] with functions [identity, modulo 4] give two chained
			// links, a then b, before end builds the result.
			for (int i = 0; i < parsed.getPartitioningFields().size(); i++) {
				currentBuilder = currentBuilder.addSubPartitioning(
						parsed.getPartitioningFields().get(i),
						parsed.getPartitioningFunctions().get(i));
			}
		}
		// With no parsed fields, currentBuilder is still this, so the result is built from the
		// unchanged builder.
		return currentBuilder.end();
	}

	@Override
	public R withValuePartitioningOn(final String onField) {
		return addSubPartitioning(onField, IdentityFunctionDescription.INSTANCE).end();
	}

	@Override
	public R withModuloPartitioning(final int modulo, final String... onFields) {
		// An empty array goes to the multi-field path and raises the "No partitioning fields"
		// ConfigurationException.
		if (onFields.length == 1) {
			return withModuloPartitioning(onFields[0], modulo);
		} else {
			return withMultiFieldModuloPartitioning(modulo, onFields);
		}
	}

	@Override
	public R withModuloPartitioning(final String field, final int modulo) {
		return addSubPartitioning(field, new ModuloFunctionDescription(modulo)).end();
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(final String field) {
		if (this.currentBuilder != null && this.currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
			throw new ConfigurationException("Could not combine multiple field modulo partitioning with a hierarchical partitioning",
					"Use either the multiple field modulo partitioning or the other partitioning");
		}
		final HierarchicalPartitioningDescriptionBuilder hierarchicalPartitioning =
				this.currentBuilder == null
				? new HierarchicalPartitioningDescriptionBuilder()
						: new HierarchicalPartitioningDescriptionBuilder(this.currentBuilder);

		// The supplier captures the hierarchical builder itself, so nodes added later through the
		// returned chain are included when it is invoked.
		final Supplier<R> resultConsumer = () -> this.builderConsumer.apply(hierarchicalPartitioning);

		return hierarchicalPartitioning
				.withRootNode(resultConsumer)
				.withPartitioningOn(field);
	}

}
