package com.selsaren.compiler.impl;

import com.selsaren.vector.binding.compilation.impl.JavadocBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base class of the generators of Java source files.
 * <p>
 * A generator appends the lines of the class through a fluent API; the text may hold macros, written
 * <code>$NAME$</code>, replaced by their value when the source is produced.
 *
 * @param <T> the type of the generator itself
 */
public abstract class ACompiler<T extends ACompiler<T>> {

	/** One indentation level */
	protected static final String INDENTATION = "\t";

	/** The macros, by name */
	protected final Map<String, String> macros;

	/** The package of the generated class, split on its dots */
	protected final String[] relativePackage;

	/** The classes to import */
	protected final Set<String> imports = new TreeSet<>();

	/** The body of the class */
	protected final StringBuilder body = new StringBuilder();

	/** The current indentation level */
	protected int indentation = 0;

	/**
	 * @param macros the macros, by name
	 * @param relativePackage the package of the generated class, split on its dots
	 */
	protected ACompiler(final Map<String, String> macros, final String... relativePackage) {
		this.macros = macros;
		this.relativePackage = relativePackage;
	}

	/**
	 * @return the simple name of the generated class
	 */
	protected abstract String getClassName();

	/**
	 * Declares the imports of the generated class.
	 */
	protected abstract void appendClassesToImport();

	/**
	 * Appends the javadoc of the generated class.
	 */
	protected abstract void generateClassJavadoc();

	/**
	 * Appends the declaration of the generated class.
	 */
	protected abstract void generateClassDeclaration();

	/**
	 * Appends the attributes of the generated class.
	 */
	protected abstract void generateAttributes();

	/**
	 * Appends the methods of the generated class.
	 */
	protected abstract void generateMethods();

	/**
	 * @return this generator
	 */
	@SuppressWarnings("unchecked")
	protected T getThis() {
		return (T) this;
	}

	/**
	 * Generates the source of the class.
	 *
	 * @return the source, macros replaced
	 */
	public String generate() {
		// Clears the state of any earlier run, so generate can be called again without doubling
		// the imports or the body.
		imports.clear();
		body.setLength(0);
		indentation = 0;
		appendClassesToImport();
		generateClassJavadoc();
		generateClassDeclaration();
		generateAttributes();
		generateMethods();
		// Closes only the class brace opened by appendClassDeclaration, so every other indent must
		// already be matched by an endBlock.
		closeBody();

		final StringBuilder source = new StringBuilder();
		source.append("package ").append(String.join(".", relativePackage)).append(';').append(System.lineSeparator());
		source.append(System.lineSeparator());
		// The imports are written only after the whole body is generated, so an import added while
		// generating a method still appears; the TreeSet sorts them and drops duplicates.
		for (final String imported : imports) {
			source.append("import ").append(imported).append(';').append(System.lineSeparator());
		}
		source.append(body);
		// Macros are replaced one after another in the iteration order of the map, over the
		// package and imports too; a value holding another $NAME$ is expanded only if that macro
		// comes later.
		return replaceMacros(source.toString());
	}

	/**
	 * Generates the source of the class and writes it in its package folder, under the source folder
	 * <code>src/main/java</code> of the current directory.
	 *
	 * @throws IOException if the file cannot be written
	 */
	public void writeBindingToFile() throws IOException {
		// The path is relative to the working directory, not to any project root.
		final Path folder = Paths.get("src", "main", "java").resolve(String.join("/", relativePackage));
		Files.createDirectories(folder);
		// Files.write with no options creates the file or truncates an existing one.
		Files.write(folder.resolve(getClassName() + ".java"), generate().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param text a text
	 * @return the text with its macros replaced by their values
	 */
	protected String replaceMacros(String text) {
		for (final Map.Entry<String, String> macro : macros.entrySet()) {
			text = text.replace("$" + macro.getKey() + "$", macro.getValue());
		}
		return text;
	}

	/* Imports and declarations */

	/**
	 * @param classes classes to import
	 * @return this generator
	 */
	protected T appendClassToImport(final Class<?>... classes) {
		for (final Class<?> clazz : classes) {
			// getCanonicalName gives the dotted name of a nested class, and null for a local or
			// anonymous class, which the TreeSet rejects with a NullPointerException.
			imports.add(clazz.getCanonicalName());
		}
		return getThis();
	}

	/**
	 * @param className the full name of a class to import
	 * @return this generator
	 */
	protected T appendClassToImport(final String className) {
		// A binary name separates nested classes with '$': a.B$C becomes the import a.B.C.
		imports.add(className.replace('$', '.'));
		return getThis();
	}

	/**
	 * Opens the declaration of the generated class.
	 *
	 * @param isFinal whether the class is final
	 * @param superClass the class it extends
	 * @return this generator
	 */
	protected T appendClassDeclaration(final boolean isFinal, final String superClass) {
		return appendNewLine("public ", isFinal ? "final " : "", "class ", getClassName(), " extends ", superClass, " {")
				.indent()
				.emptyLine();
	}

	/**
	 * Opens the declaration of a method on one line.
	 *
	 * @param isPublic whether the method is public, else protected
	 * @param returnType the modifiers and return type of the method
	 * @param name the name of the method
	 * @param arguments the declarations of its arguments
	 * @return this generator
	 */
	protected T appendMethodDeclaration(final boolean isPublic, final String returnType, final String name, final String... arguments) {
		return appendNewLine(isPublic ? "public " : "protected ", returnType, " ", name, "(", String.join(", ", arguments), ") {")
				.indent();
	}

	/**
	 * Opens the declaration of a method, one argument per line.
	 *
	 * @param isPublic whether the method is public, else protected
	 * @param returnType the modifiers and return type of the method
	 * @param name the name of the method
	 * @param arguments the declarations of its arguments
	 * @return this generator
	 */
	protected T appendMethodDeclarationOnSeveralLines(final boolean isPublic, final String returnType, final String name, final String... arguments) {
		appendNewLine(isPublic ? "public " : "protected ", returnType, " ", name, "(");
		for (int i = 0; i < arguments.length; ++i) {
			// Arguments sit two levels deeper than the declaration; the last one closes the
			// parenthesis and opens the body.
			appendNewLineWithAdditionalIndentation(2, arguments[i], i < arguments.length - 1 ? "," : ") {");
		}
		// With no arguments the parenthesis closes on the line of the name, giving name() {.
		if (arguments.length == 0) {
			append(") {");
		}
		return indent();
	}

	/**
	 * Opens the declaration of an overriding method on one line.
	 *
	 * @see #appendMethodDeclaration(boolean, String, String, String...)
	 */
	protected T appendOverridenMethodDeclaration(final boolean isPublic, final String returnType, final String name, final String... arguments) {
		emptyLine();
		appendNewLine("@Override");
		return appendMethodDeclaration(isPublic, returnType, name, arguments);
	}

	/**
	 * Opens the declaration of an overriding method, one argument per line.
	 *
	 * @see #appendMethodDeclarationOnSeveralLines(boolean, String, String, String...)
	 */
	protected T appendOverridenMethodDeclarationOnSeveralLines(final boolean isPublic, final String returnType, final String name, final String... arguments) {
		emptyLine();
		appendNewLine("@Override");
		return appendMethodDeclarationOnSeveralLines(isPublic, returnType, name, arguments);
	}

	/**
	 * @return a builder of a javadoc comment, appended to this generator when built
	 */
	protected JavadocBuilder startBuildingJavadoc() {
		emptyLine();
		return new JavadocBuilder(this);
	}

	/**
	 * Appends a javadoc comment.
	 *
	 * @param lines the lines of the comment
	 */
	public void appendJavadocLines(final Iterable<String> lines) {
		appendNewLine("/**");
		for (final String line : lines) {
			appendNewLine(line.isEmpty() ? " *" : " * " + line);
		}
		appendNewLine(" */");
	}

	/* Blocks */

	/**
	 * Opens a <code>for</code> block.
	 *
	 * @param loop the content of the parentheses of the loop
	 * @return this generator
	 */
	protected T startForBlock(final String loop) {
		return appendNewLine("for (", loop, ") {").indent();
	}

	/**
	 * Opens an <code>if</code> block.
	 *
	 * @param condition the condition
	 * @return this generator
	 */
	protected T startIfBlock(final String condition) {
		return appendNewLine("if (", condition, ") {").indent();
	}

	/**
	 * Opens a <code>try</code> block.
	 *
	 * @return this generator
	 */
	protected T startTryBlock() {
		return appendNewLine("try {").indent();
	}

	/**
	 * Closes the current block (a <code>try</code>) and opens a <code>finally</code> block.
	 *
	 * @return this generator
	 */
	protected T startFinallyBlock() {
		// The indentation drops before the line is written so "} finally {" lines up with its try.
		--indentation;
		return appendNewLine("} finally {").indent();
	}

	/**
	 * Closes the current block.
	 *
	 * @return this generator
	 */
	protected T endBlock() {
		// Dropped first so the brace lines up with the line that opened the block.
		--indentation;
		return appendNewLine("}");
	}

	/**
	 * Closes the current body (of a method or of the class).
	 *
	 * @return this generator
	 */
	protected T closeBody() {
		return endBlock();
	}

	/* Text */

	/**
	 * Increases the indentation of the next lines.
	 *
	 * @return this generator
	 */
	protected T indent() {
		++indentation;
		return getThis();
	}

	/**
	 * Appends text to the current line.
	 *
	 * @param parts the parts of the text
	 * @return this generator
	 */
	protected T append(final Object... parts) {
		for (final Object part : parts) {
			body.append(part);
		}
		return getThis();
	}

	/**
	 * Appends text to the current line if a condition holds.
	 *
	 * @param condition the condition
	 * @param parts the parts of the text
	 * @return this generator
	 */
	protected T appendIf(final boolean condition, final Object... parts) {
		return condition ? append(parts) : getThis();
	}

	/**
	 * Starts a new line, at the current indentation.
	 *
	 * @param parts the parts of the text of the line
	 * @return this generator
	 */
	protected T appendNewLine(final Object... parts) {
		return appendNewLineWithAdditionalIndentation(0, parts);
	}

	/**
	 * Starts a new line, indented more than the current indentation.
	 *
	 * @param additionalIndentation the additional indentation levels
	 * @param parts the parts of the text of the line
	 * @return this generator
	 */
	protected T appendNewLineWithAdditionalIndentation(final int additionalIndentation, final Object... parts) {
		// The floor at 0 keeps an extra endBlock from passing a negative count to String.repeat,
		// which would throw.
		body.append(System.lineSeparator()).append(INDENTATION.repeat(Math.max(0, indentation + additionalIndentation)));
		return append(parts);
	}

	/**
	 * Appends an empty line.
	 *
	 * @return this generator
	 */
	protected T emptyLine() {
		body.append(System.lineSeparator());
		return getThis();
	}

	/* Vector classes */

	/**
	 * @param vectorClass the name of a vector class
	 * @return the simple name of the wrapper class of its elements: Double, Float, Long, Integer, or Object
	 */
	protected static String getContentClass(final String vectorClass) {
		// Only the simple name is tested, so package names cannot match; the tests run in this
		// order, so a name with both Double and Long counts as Double.
		final String name = vectorClass.substring(vectorClass.lastIndexOf('.') + 1);
		if (name.contains("Double")) {
			return "Double";
		} else if (name.contains("Float")) {
			return "Float";
		} else if (name.contains("Long")) {
			return "Long";
		} else if (name.contains("Integer")) {
			return "Integer";
		}
		return "Object";
	}

	/**
	 * @param vectorClass the name of a vector class
	 * @return the primitive type of its elements, or Object
	 */
	protected static String getPrimitiveName(final String vectorClass) {
		switch (getContentClass(vectorClass)) {
			case "Double":
				return "double";
			case "Float":
				return "float";
			case "Long":
				return "long";
			case "Integer":
				return "int";
			default:
				return "Object";
		}
	}

	/**
	 * @param vectorClass the name of a vector class of primitives
	 * @return the base 2 logarithm of the size in bytes of its elements
	 */
	protected static int getContentOrder(final String vectorClass) {
		switch (getContentClass(vectorClass)) {
			case "Double":
			case "Long":
				// 2^3 = 8 bytes for double and long, 2^2 = 4 bytes for float and int.
				return 3;
			case "Float":
			case "Integer":
				return 2;
			default:
				throw new IllegalArgumentException("No primitive element in " + vectorClass);
		}
	}

	/**
	 * @param vectorClass the name of a vector class
	 * @return <code>true</code> if its elements are doubles
	 */
	protected static boolean isDouble(final String vectorClass) {
		return "Double".equals(getContentClass(vectorClass));
	}

	/**
	 * @param vectorClass the name of a vector class
	 * @return <code>true</code> if its elements are floats
	 */
	protected static boolean isFloat(final String vectorClass) {
		return "Float".equals(getContentClass(vectorClass));
	}

}
