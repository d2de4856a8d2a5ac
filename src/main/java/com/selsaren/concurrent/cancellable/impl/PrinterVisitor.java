/*
 * Writes a tab-indented tree of unfinished completers into a StringBuilder as a visit calls back
 * for each one. Each entry is closed only when the next one arrives, by comparing depths, so
 * completeVisit should run before getOuput reads the text.
 */
package com.selsaren.concurrent.cancellable.impl;

import java.util.Collection;
import java.util.Collections;

/**
 * Visitor printing a description of the visited completers and of their unfinished children.
 */
class PrinterVisitor implements CompleterVisitor {

	/** String builder in which the description of the pool is added. */
	protected final StringBuilder sb = new StringBuilder();

	/**
	 * A value of -1 means no entry has been written yet, so completePreviousEntry adds nothing.
	 */
	protected int lastDepth = -1;

	protected int currentDepth = 0;

	/**
	 * @return The output built during this visit.
	 */
	public String getOuput() {
		return this.sb.toString();
	}

	@SuppressWarnings("resource")
	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(CancellableCountedCompleterWithChildren<?> child, final int completerId, final int depth) {
		// Finished completers print nothing and return no children, which prunes their whole
		// branch.
		if (!child.hasCompletedWork()) {
			this.currentDepth = depth;

			completePreviousEntry(depth);

			indent(depth)
				.append("Completer #").append(completerId).append(": ").append(child.getClass().getSimpleName());
			this.sb.append(CancellableCountedCompleterWithChildren.NEWLINE);

			indent(depth + 1)
				.append(child.toString())
				.append(CancellableCountedCompleterWithChildren.NEWLINE);

			child.describe(this.sb, depth);

			final var children = child.getActiveChildren();
			// Recorded so the next callback knows how to close this entry.
			this.lastDepth = depth;
			return children;
		}

		return Collections.emptyList();
	}


	@SuppressWarnings("resource")
	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(CancellableCountedCompleterWithChildren<?> child, int completerId, int depth) {
		this.currentDepth = depth;
		completePreviousEntry(depth);

		indent(depth)
			.append("Completer #").append(completerId).append(": ").append(child.getClass().getSimpleName());
		// Returning no children keeps a completer that was already shown from being expanded
		// again.
		this.sb.append(" (see above for dependencies)").append(CancellableCountedCompleterWithChildren.NEWLINE);

		this.lastDepth = depth;
		return Collections.emptyList();
	}

	/**
	 * Ends the previous entry: a deeper depth opens a brace, a shallower one closes levels, and an
	 * equal one marks a leaf.
	 */
	protected void completePreviousEntry(final int depth) {
		if (this.lastDepth >= 0) {
			if (depth > this.lastDepth) {
				indent(this.lastDepth)
					.append(" which depends on {");
			} else if (depth < this.lastDepth) {
				// For lastDepth 3 and depth 1, this writes '}' at indent 3, then one more at
				// indent 2.
				for (int d = this.lastDepth; d > depth + 1; --d) {
					indent(d)
						.append('}')
						.append(CancellableCountedCompleterWithChildren.NEWLINE);
				}
				indent(depth + 1)
					.append('}');
			} else {
				indent(this.lastDepth)
					.append(" which does not have any unfinished children");
			}
			this.sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
		}
	}

	protected StringBuilder indent(final int indentation) {
		for (int i = 0; i < indentation; ++i) {
			this.sb.append('\t');
		}
		return this.sb;
	}

	public void completeVisit() {
		// Steps the depth down to -1, closing one level on each pass.
		while (this.currentDepth >= 0) {
			this.currentDepth--;
			completePreviousEntry(this.currentDepth);
			this.lastDepth = this.currentDepth;
		}
	}
}
