/*
 * Turns a partitioning expression such as "value(a)|hash8(b,c)" into a partitioning description.
 * The text is split on "|" and each trimmed, non-empty piece is parsed as constant, value(field)
 * or hashN(fields), then applied in order to a builder. A multi-field hash replaces the running
 * builder with a wrapping one, which later pieces then extend.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Arrays;

public class PartitioningParser {

	/**
	 * The bar is a regex metacharacter, so it is escaped for String.split.
	 */
	protected static final String PARTITIONING_SEPARATOR_PATTERN = "\\|";

	public static IPartitioningDescription parsePartitioning(String fieldExpression) {
		if (fieldExpression == null || fieldExpression.isEmpty()) {
			// Empty string or no string - return the default partitioning which does nothing
			return new PartitioningDescriptionBuilder().build();
		}

		// Split into sub-partitioning [fields] - build overall partitioning iteratively
		PartitioningDescriptionBuilder builder = new PartitioningDescriptionBuilder();

		// String.split drops trailing empty pieces, and the loop below skips the inner ones.
		String[] subExpressions = fieldExpression.split(PARTITIONING_SEPARATOR_PATTERN);
		for (String subExpression : subExpressions) {
			subExpression = subExpression.trim();
			if (subExpression.isEmpty()) {
				// Empty sub-expressions (i.e. value(a)||hash(b)) are silently skipped
				continue;
			}

			builder = processSubPartitioning(builder, subExpression);
		}

		return builder.build();
	}

	protected static PartitioningDescriptionBuilder processSubPartitioning(
			PartitioningDescriptionBuilder builder,
			String partitioningExpression) {
		// Must match exactly after trimming; "constant" adds nothing to the builder.
		if (partitioningExpression.equals("constant")) {
			return builder; // Do nothing partitioning in base partitioning description
		}

		// Parsing prefix
		String funCandidate = partitioningExpression.trim();
		int openParen = funCandidate.indexOf('(');
		int closeParen = funCandidate.lastIndexOf(')');

		// Rejects a missing "(" (-1), an empty name such as "(a)", and text after the last ")"
		// such as "hash(a)x".
		if (openParen < 1 || closeParen != funCandidate.length() - 1) {
			throw new IllegalArgumentException("Cannot parse " + partitioningExpression + " as a valid partitioning function");
		}

		String functionName = funCandidate.substring(0, openParen);
		// Check if brackets are without anything between them
		if (openParen + 1 == closeParen) {
			throw new ConfigurationException(
					"No field provided for partitioning " + functionName,
					"Define at least one field.");
		}
		// Arguments are split on commas and trimmed one by one, so "hash8(a, b)" yields a and b.
		String[] fields = funCandidate.substring(openParen + 1, closeParen).split(",");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		if ("value".equals(functionName)) {
			if (fields.length != 1) {
				throw new ConfigurationException(
						"Bad number of arguments provided for value partitioning.",
						"Define only one field instead of " + Arrays.toString(fields));
			}
			return builder.addSubPartitioning(fields[0], IdentityFunctionDescription.INSTANCE);
		} else if (functionName.startsWith("hash")) {

			// A bare "hash" gives 4 partitions and "hash16" gives 16; a non-numeric suffix such as
			// "hashx" makes parseInt throw NumberFormatException.
			int numPartitions = functionName.equals("hash")
					? 4
					: Integer.parseInt(functionName.substring("hash".length()));

			// One field becomes a plain modulo sub-partitioning on that field.
			if (fields.length == 1) {
				return builder.addSubPartitioning(fields[0], new ModuloFunctionDescription(numPartitions));
			} else {
				/* See {@link PartitioningNodeWithMultiFieldModuloDescription}.
				 * Only one multi-field modulo is allowed per partitioning.
				 */
				if(builder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
					throw new ConfigurationException("Cannot define more than one multi-field modulo. Already parsed: " + builder.build().toHumanString(),
							"Group your multi-fields together or split one onto single field functions");
				}
				// The current builder is wrapped, and the returned builder is used for every later
				// piece.
				return new MultipleFieldsModuloPartitioningDescriptionBuilder(builder, fields, numPartitions);
			}

		}
		// Reached for any name that is neither "value" nor starts with "hash".
		throw new ConfigurationException(
				"Cannot parse partition expression: cannot interpret prefix " + functionName,
				"Use either the 'hash' prefix for modulo partitioning " +
						"or 'value' for partitioning by value.");

	}

}
