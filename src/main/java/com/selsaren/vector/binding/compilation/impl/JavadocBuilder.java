package com.selsaren.vector.binding.compilation.impl;

import com.selsaren.compiler.impl.ACompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a javadoc comment and appends it to an {@link ACompiler} when {@link #build() built}.
 */
public class JavadocBuilder {

	/** The generator to append the comment to */
	protected final ACompiler<?> compiler;

	/** The lines of the description */
	protected final List<String> description = new ArrayList<>();

	/** The tags */
	protected final List<String> tags = new ArrayList<>();

	/**
	 * @param compiler the generator to append the comment to
	 */
	public JavadocBuilder(final ACompiler<?> compiler) {
		this.compiler = compiler;
	}

	/**
	 * @param lines lines of the description
	 * @return this builder
	 */
	public JavadocBuilder withDescription(final String... lines) {
		Collections.addAll(description, lines);
		return this;
	}

	/**
	 * @param param the name and description of a parameter
	 * @return this builder
	 */
	public JavadocBuilder withParam(final String param) {
		tags.add("@param " + param);
		return this;
	}

	/**
	 * Names the generator as the author.
	 *
	 * @return this builder
	 */
	public JavadocBuilder withAuthor() {
		// Only the simple class name of the generator is written, without its package.
		tags.add("@author " + compiler.getClass().getSimpleName());
		return this;
	}

	/**
	 * Appends the comment to the generator.
	 */
	public void build() {
		final List<String> lines = new ArrayList<>(description);
		// A blank line separates the description from the tags only when both are present, so a
		// comment with just one of them gets no stray empty line.
		if (!description.isEmpty() && !tags.isEmpty()) {
			lines.add("");
		}
		lines.addAll(tags);
		compiler.appendJavadocLines(lines);
	}

}
