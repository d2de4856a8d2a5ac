package com.selsaren.vector.binding.compilation.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.compiler.impl.ACompiler;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link ACompiler} for {@code AVectorBinding} implementations.
 */
public class VectorBindingCompiler extends ACompiler<VectorBindingCompiler> {

	protected static final int UNROLL_COUNT = 4;
	protected static final String PLUS = "+";
	protected static final String MINUS = "-";
	protected static final String EMPTY = "";

	protected final String fromClass;
	protected final String toClass;

	protected final boolean isFromArray;
	protected final boolean isToArray;

	protected final boolean isFromUnsafe;
	protected final boolean isToUnsafe;

	protected final boolean needsFencing;

	/**
	 * Main method to re-generate all {@code AVectorBinding} implementations.
	 *
	 * @param args none expected.
	 * @throws IOException in case of error during the write.
	 */
	public static void main(String[] args) throws IOException {
		for (final Class<?> fromClass : VECTOR_CLASSES) {
			for (final Class<?> toClass : VECTOR_CLASSES) {
				if (isBindingAllowed(fromClass, toClass)) {
					new VectorBindingCompiler(fromClass, toClass).writeBindingToFile();
				}
			}
		}
	}

	/**
	 * Creates a new {@link VectorBindingCompiler} for the given vector class as left operand and
	 * the vector class as right operand.
	 *
	 * @param fromClass the class of the right operand.
	 * @param toClass the class of the left operand.
	 */
	public VectorBindingCompiler(Class<?> fromClass, Class<?> toClass) {
		// The macros are substituted into the generated source, e.g. $TO_METHOD_PRIM$ and
		// $FROM_ORDER$ used throughout the emitted code.
		super(
				/* macros */ VectorBindingCompiler.getMacros(fromClass, toClass),
				/* relativePackage */ "com", "selsaren", "vector", "binding", "impl"
		);
		this.fromClass = getVectorClass(fromClass);
		this.toClass = getVectorClass(toClass);

		this.isFromArray = isArray(fromClass.getSimpleName());
		this.isToArray = isArray(toClass.getSimpleName());

		this.isFromUnsafe = isUnsafe(fromClass);
		this.isToUnsafe = isUnsafe(toClass);

		// Fencing is decided from the right (from) class only.
		this.needsFencing = needsFencing(fromClass);
	}

	/**
	 * Returns the macros for the {@code AVectorBinding} implementation to generate for given left and right vector.
	 *
	 * @param fromClass the class of the from/right vector.
	 * @param toClass the class of the to/left vector.
	 * @return the macros for formatting the java class.
	 */
	public static Map<String, String> getMacros(Class<?> fromClass, Class<?> toClass) {
		final String fromClassStr = getVectorClass(fromClass);
		final String toClassStr = getVectorClass(toClass);

		return Map.of(
				"FROM_PRIM", getPrimitiveName(fromClassStr),
				"TO_PRIM", getPrimitiveName(toClassStr),

				"FROM_METHOD_PRIM", getPrimitiveMethodName(fromClassStr),
				"TO_METHOD_PRIM", getPrimitiveMethodName(toClassStr),

				"FROM_ORDER", String.valueOf(getContentOrder(fromClassStr)),
				"TO_ORDER", String.valueOf(getContentOrder(toClassStr))
		);
	}

	@Override
	protected String getClassName() {
		return getBindingClassName(this.fromClass, this.toClass, this.isFromArray, this.isToArray);
	}

	@Override
	protected void appendClassesToImport() {
		this.appendClassToImport(DoubleBinaryOperator.class, FloatBinaryOperator.class, LongBinaryOperator.class, IntBinaryOperator.class, IVector.class);

		this.appendClassToImport(this.fromClass);
		// Avoids importing the same class twice when both operands share a class.
		if (!this.toClass.equals(this.fromClass)) {
			this.appendClassToImport(this.toClass);
		}
		// Block types are only imported when at least one side is not a plain array, matching
		// where they are referenced.
		if (!this.isFromArray || !this.isToArray) {
			this.appendClassToImport(IBlockVector.class, ABlockVector.class);
		}
	}

	@Override
	protected void generateClassJavadoc() {
		startBuildingJavadoc()
				.withDescription("Specialized implementation of an {@link AVectorBinding}.")
				.withAuthor()
				.build();
	}

	@Override
	protected void generateClassDeclaration() {
		this.appendClassDeclaration(false, "AVectorBinding");
	}

	@Override
	protected void generateAttributes() {
		// nothing to do in this class
	}

	@Override
	protected void generateMethods() {
		appendOperationMethod("plus", PLUS, new NoopWrapper());
		// The wrapper clamps each right value before combining, so only positive (max with 0) or
		// negative (min with 0) parts contribute.
		appendOperationMethod("plusPositiveValues", PLUS, getWrapper("Math.max(0, "));
		appendOperationMethod("plusNegativeValues", PLUS, getWrapper("Math.min(0, "));
		appendOperationMethod("minus", MINUS, new NoopWrapper());
		appendOperationMethod("minusPositiveValues", MINUS, getWrapper("Math.max(0, "));
		appendOperationMethod("minusNegativeValues", MINUS, getWrapper("Math.min(0, "));
		appendOperationMethod("copyFrom", EMPTY, new NoopWrapper());

		appendEqualsMethod();

		appendApplyAsPrimitiveMethods();
	}

	/**
	 * Appends all methods of the form {@code applyAsPrimitive}.
	 */
	protected void appendApplyAsPrimitiveMethods() {
		final String primitive = getPrimitiveMethodName(this.toClass);
		for (final String type : Arrays.asList("Int", "Long", "Double", "Float")) {
			// Only the applyAs method matching the left vector's primitive does work; the other
			// three are emitted as throwing UnsupportedOperationException.
			if (type.equals(primitive)) {
				// this method is defined in IVectorBinding
				this.appendApplyAsPrimitive("applyAs$TO_METHOD_PRIM$", false);
			} else {
				this.appendUnsupportedOperation(type);
			}
		}
		// The slow variant is needed only when a block vector is involved, because only block
		// vectors go through block validation.
		if (!this.isFromArray || !this.isToArray) {
			// slow version
			this.appendApplyAsPrimitive("slowApplyAs$TO_METHOD_PRIM$", true);
		}
		this.appendApplyOperation();
		if (this.isUnsafe()) {
			this.appendDoRemains();
		}
	}

	/**
	 * Appends the remain's loop.
	 */
	protected void appendDoRemains() {
		this.appendJavadoc(
				"maxPos the maximum position to iterate",
				"Applies the given operator between two vectors, between {@code srcPos}",
				"and {@code maxPos}."
		);

		final List<String> arguments = new ArrayList<>();

		// The index i is only a parameter when one side is not unsafe; with both unsafe,
		// addressing is purely by the two byte positions.
		if (!this.isFromUnsafe || !this.isToUnsafe) {
			arguments.add("int i");
		}
		arguments.add("final $TO_METHOD_PRIM$BinaryOperator operator");
		// Argument order is right (input) then left (output); appendActualArguments emits them in
		// the same order, so both must change together.
		Collections.addAll(arguments, this.getMethodArguments(true));
		Collections.addAll(arguments, this.getMethodArguments(false));
		arguments.add("final long maxPos");

		this.appendMethodDeclarationOnSeveralLines(
				true,
				"static void",
				"doRemains",
				arguments.toArray(String[]::new)
		);
		this.startForBlock(this.getUnrollRemainsLoopBeginning())
				.appendNewLine("applyOperation(")
				.appendActualArguments(0).append(");")

				.endBlock()

				.closeBody();
	}

	/**
	 * @param type the primitive to implement.
	 */
	protected void appendUnsupportedOperation(String type) {
		this.appendOverridenMethodDeclarationOnSeveralLines(
				true,
				"void",
				"applyAs" + type,
				"final IVector left",
				"final IVector right",
				"final " + type + "BinaryOperator operator"
		);
		this.appendNewLine("throw new UnsupportedOperationException(")
				.appendNewLineWithAdditionalIndentation(2,
						"\"This method is not implemented for this class \" + getClass().getName());")
				.closeBody();
	}

	/**
	 * Appends the apply operation method.
	 */
	protected void appendApplyOperation() {
		this.appendJavadoc(
				"", "Applies the operation to a single coordinate vector."
		);

		final List<String> arguments = new ArrayList<>();

		if (!this.isFromUnsafe || !this.isToUnsafe) {
			arguments.add("final int i");
		}
		arguments.add("final $TO_METHOD_PRIM$BinaryOperator operator");
		Collections.addAll(arguments, this.getMethodArguments(true));
		Collections.addAll(arguments, this.getMethodArguments(false));

		this.appendMethodDeclarationOnSeveralLines(
				true,
				"static void",
				"applyOperation",
				arguments.toArray(String[]::new)
		);

		if (this.isToUnsafe) {
			this.appendNewLine("UNSAFE.put$TO_METHOD_PRIM$(")
					.appendNewLineWithAdditionalIndentation(2, "").appendAddress(0, false).append(",")
					.appendNewLineWithAdditionalIndentation(2, "operator.applyAs$TO_METHOD_PRIM$(")
					.appendNewLineWithAdditionalIndentation(4, "").appendValue(0, false).append(",")
					.appendNewLineWithAdditionalIndentation(4, "").appendValue(0, true).append("));");
		} else if (this.isToArray) {
			this.appendNewLine("lftArray[").appendAddress(0, false).append("] = operator.applyAs$TO_METHOD_PRIM$(")
					.appendValue(0, false).append(", ").appendValue(0, true).append(");");
		} else {
			this.appendNewLine("lftBlock.write$TO_METHOD_PRIM$(")
					.appendNewLineWithAdditionalIndentation(2, "").appendAddress(0, false).append(",")
					.appendNewLineWithAdditionalIndentation(2, "operator.applyAs$TO_METHOD_PRIM$(")
					.appendNewLineWithAdditionalIndentation(4, "").appendValue(0, false).append(",")
					.appendNewLineWithAdditionalIndentation(4, "").appendValue(0, true).append("));");
		}

		this.closeBody();
	}

	/**
	 * Appends the {@code equals(IVector, IVector)} method.
	 */
	@Deprecated(since = "6.0.2", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Deprecation of IVectorBinding#equals.")
	protected void appendEqualsMethod() {
		this.appendOverridenMethodDeclaration(true, "boolean", "equals", "final IVector left", "final IVector right");

		// Different element types never compare equal, so equals is emitted as a constant false
		// without reading either vector.
		if (!getContentClass(this.fromClass).equals(getContentClass(this.toClass))) {
			// it's not the same class of elements
			this.appendNewLine("return false;").closeBody();
			return;
		}

		final IWrapper inputProcessor;
		// need to force the processing of double or float like Java does for equality
		if (isDouble(this.fromClass)) {
			inputProcessor = getWrapper("Double.doubleToLongBits(");
		} else if (isFloat(this.fromClass)) {
			inputProcessor = getWrapper("Float.floatToIntBits(");
		} else {
			inputProcessor = NoopWrapper.INSTANCE;
		}

		this.appendAcquireFencingBegin();

		this.startIfBlock("right.size() != left.size()")
				.appendNewLine("return false;")
				.endBlock()

				.emptyLine();

		this.appendMainLoopBeginning(false, true);

		this.appendEqualsLoopBodyLine(0, inputProcessor);

		this.endBlock()
				.appendNewLine("return true;");

		this.appendAcquireFencingEnd()

				.closeBody();
	}

	/**
	 * Returns the arguments for the {@code applyOperation(...)}.
	 *
	 * @param input whether we get the arguments for the input vector ({@code true}) or the output ({@code false}).
	 * @return the corresponding array.
	 */
	protected String[] getMethodArguments(boolean input) {
		final String tplPrefix = input ? "FROM" : "TO";
		final String varPrefix = input ? "rght" : "lft";

		if ((this.isFromUnsafe && input) || (this.isToUnsafe && !input)) {
			return new String[] { "long " + varPrefix + "Pos" };

		} else if ((this.isFromArray && input) || (this.isToArray && !input)) {
			return new String[] { "final $" + tplPrefix + "_PRIM$[] " + varPrefix + "Array" };

		} else {
			final String varType = input ? getSimpleName(this.fromClass) : getSimpleName(this.toClass);

			return new String[] {
					"final " + varType + " " + varPrefix + "Block",
					"final int " + varPrefix + "BlockAddr"
			};
		}
	}

	/**
	 * Appends the javadoc for the {@code applyOperation(...)}.
	 *
	 * @param addtionalParam additional param to insert at the end.
	 * @param description the method description.
	 */
	protected void appendJavadoc(final String addtionalParam, String... description) {
		final JavadocBuilder builder = startBuildingJavadoc()
				.withDescription(description);

		if (!this.isFromUnsafe || !this.isToUnsafe) {
			builder.withParam("i the offset");
		}
		builder.withParam("operator the operation to apply");

		for (final String param : this.getJavadocParams(true)) {
			builder.withParam(param);
		}
		for (final String param : this.getJavadocParams(false)) {
			builder.withParam(param);
		}

		if (!addtionalParam.isEmpty()) {
			builder.withParam(addtionalParam);
		}

		builder.build();
	}

	/**
	 * @param input whether we get the arguments for the input vector ({@code true}) or the output ({@code false}).
	 * @return the javadoc params for all variables related to input vector / output vector.
	 */
	protected String[] getJavadocParams(boolean input) {
		final String varPrefix = input ? "rght" : "lft";
		final String var = input ? "right" : "left";

		if ((this.isFromUnsafe && input) || (this.isToUnsafe && !input)) {
			return new String[] {
					varPrefix + "Pos the " + var + " vector position",
			};
		} else if ((this.isFromArray && input) || (this.isToArray && !input)) {
			return new String[] {
					varPrefix + "Array the " + var + " array"
			};
		} else {
			return new String[] {
					varPrefix + "Block the " + var + " block",
					varPrefix + "BlockAddr the " + var + " block address"
			};
		}
	}


	/**
	 * Appends the actual arguments for input, including a shift of {@code line}.
	 *
	 * @param input whether we get the arguments for the input vector ({@code true}) or the output ({@code false}).
	 * @param line the line to add.
	 * @return this object.
	 */
	protected VectorBindingCompiler appendActualArguments(boolean input, int line) {
		final String tplPrefix = input ? "FROM" : "TO";
		final String varPrefix = input ? "rght" : "lft";

		if ((this.isFromUnsafe && input) || (this.isToUnsafe && !input)) {
			this.append(varPrefix).append("Pos")
					.appendIf(line != 0, " + (", line, " * (1 << $", tplPrefix, "_ORDER$))");
		} else if ((this.isFromArray && input) || (this.isToArray && !input)) {
			this.append(varPrefix, "Array");
		} else {
			this.append(varPrefix, "Block", ", ", varPrefix, "BlockAddr");
		}
		return this;
	}


	/**
	 * Appends the actual arguments for apply operation methods, including a shift of {@code line}.
	 *
	 * @param line the line to add.
	 * @return this object.
	 */
	protected VectorBindingCompiler appendActualArguments(int line) {
		if (!this.isFromUnsafe || !this.isToUnsafe) {
			this.append("i").appendIf(line != 0, " + ", line).append(", ");
		}
		return this.append("operator, ")
				.appendActualArguments(true, line)
				.append(", ")
				.appendActualArguments(false, line);
	}

	/**
	 * Appends the {@code applyAsPrimitive} method.
	 *
	 * @param name the name of the method.
	 * @param isSlow whether this is the slow method or not.
	 */
	protected void appendApplyAsPrimitive(String name, boolean isSlow) {
		final boolean unroll = this.isUnsafe();

		if (isSlow) {
			this.startBuildingJavadoc()
					.withDescription(
							"Applies the given {@link $TO_METHOD_PRIM$BinaryOperator operator} using as argument the left vector",
							" and the right vector, in this order, and overriding the left vector.")
					.withParam("left the left vector argument for the operator")
					.withParam("right the right vector argument for the operator")
					.withParam("operator the operation to apply")
					.build();
			this.appendMethodDeclarationOnSeveralLines(
					false,
					"void",
					name,
					"final IVector left",
					"final IVector right",
					"final $TO_METHOD_PRIM$BinaryOperator operator"
			);
		} else {
			this.appendOverridenMethodDeclarationOnSeveralLines(
					true,
					"void",
					name,
					"final IVector left",
					"final IVector right",
					"final $TO_METHOD_PRIM$BinaryOperator operator"
			);
		}

		this.appendAcquireFencingBegin();

		this.appendMainLoopBeginning(unroll, isSlow);

		if (unroll) {
			for (int i = 0; i < UNROLL_COUNT; i++) {
				this.appendNewLine("applyOperation(").appendActualArguments(i).append(");");
			}

			this.endBlock()

					.emptyLine()

					.startIfBlock("maxPos != maxUnroll")
					.appendNewLine("doRemains(").appendActualArguments(0).append(", maxPos);")
					.endBlock()

					.emptyLine();
		} else if (this.isToArray) {
			this.appendNewLine("applyOperation(").appendActualArguments(0).append(");")
					.endBlock();

		} else {

			this.appendNewLine("applyOperation(").appendActualArguments(0).append(");")
					.endBlock();
		}
		this.appendAcquireFencingEnd()

				.closeBody();
	}

	/**
	 * Appends an operation method.
	 *
	 * @param name the name of the method.
	 * @param operator the operator to use.
	 * @param inputProcessor the processor for the input dimension.
	 */
	protected void appendOperationMethod(final String name, final String operator, final IWrapper inputProcessor) {
		final boolean unroll = this.isUnsafe();

		this.appendOverridenMethodDeclaration(true, "void", name, "final IVector left", "final IVector right");

		this.appendAcquireFencingBegin();

		this.appendMainLoopBeginning(unroll, true);
		if (unroll) {
			for (int i = 0; i < UNROLL_COUNT; i++) {
				this.appendUnrolledOperation(i, operator, inputProcessor);
			}

			// Tail loop after the unrolled body: processes the leftover elements one per turn from
			// where the unrolled loop stopped up to maxPos.
			this.endBlock()

					.emptyLine()

					.startForBlock(this.getUnrollRemainsLoopBeginning())
					.appendUnrolledOperation(0, operator, inputProcessor);
		} else if (this.isToArray) {
			this.appendNewLine("lftArray[i] ", operator, "= ").appendValue(true, inputProcessor).append(';');
		} else {

			// For block outputs, plus and minus use add, with minus emitted as a negated right
			// value; copyFrom (empty operator) uses write to overwrite.
			this.appendNewLine("lftBlock.", operator.isEmpty() ? "write" : "add", "$TO_METHOD_PRIM$(")
					.appendNewLineWithAdditionalIndentation(2, "").appendAddress(0, false).append(",")
					.appendNewLineWithAdditionalIndentation(2, "").appendIf(operator.equals(MINUS), operator).appendValue(true, inputProcessor).append(");");
		}
		this.endBlock()
				.appendAcquireFencingEnd()

				.closeBody();
	}

	/**
	 * Appends the fencing begin.
	 *
	 * @return this object.
	 */
	protected VectorBindingCompiler appendAcquireFencingBegin() {
		// Array-only bindings need no fence; otherwise the fence is released in a finally block so
		// an exception in the loop cannot leave it held.
		if (!this.needsFencing) {
			return this.getThis();
		}
		return this.appendNewLine("final Object fence = acquireFence();")
				.startTryBlock();
	}

	/**
	 * Appends the fencing end.
	 *
	 * @return this object.
	 */
	protected VectorBindingCompiler appendAcquireFencingEnd() {
		if (!this.needsFencing) {
			return this.getThis();
		}
		return this.startFinallyBlock()
				.startIfBlock("fence != null")
				.appendNewLine("releaseFence(fence);")
				.endBlock()
				.endBlock();
	}

	/**
	 * Appends the common beginning lines of binding operations for the main loop.
	 *
	 * @param unroll whether we should unroll or not.
	 * @param isSlow whether we are in the slow case or not.
	 */
	protected void appendMainLoopBeginning(boolean unroll, boolean isSlow) {
		this.castVectorToVariable(this.fromClass, this.isFromArray, "right", "rght");
		this.castVectorToVariable(this.toClass, this.isToArray, "left", "lft");
		this.emptyLine();
		this.appendNewLine("final int rghtLen = rght.size();");
		// Checks that the left vector can hold rghtLen elements before any write; the loop length
		// is always taken from the right vector.
		this.appendNewLine("lft.checkIndex(0, rghtLen);");
		this.emptyLine();

		if (!this.isFromArray) {
			this.getBlockPosition(this.fromClass, "rght", isSlow);
			this.emptyLine();
		}
		if (!this.isToArray) {
			this.getBlockPosition(this.toClass, "lft", isSlow);
			this.emptyLine();
		}

		// Unsafe sides are addressed by a byte position computed from block and position; other
		// block sides use an int address inside the block.
		if (!this.isFromArray && this.isFromUnsafe) {
			final int posToIncOrder = getContentOrder(this.fromClass);
			this.appendNewLine("long rghtPos = getPos(rghtBlock, rghtPosition, ", posToIncOrder, ");");
		} else if (!this.isFromArray) {
			this.appendNewLine("final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);");
		} else {
			this.appendNewLine("final $FROM_PRIM$[] rghtArray = rght.getUnderlying();");
		}

		if (!this.isToArray && this.isToUnsafe) {
			final int posToIncOrder = getContentOrder(this.toClass);
			this.appendNewLine("long lftPos = getPos(lftBlock, lftPosition, ", posToIncOrder, ");");
		} else if (!this.isToArray) {
			this.appendNewLine("final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);");
		} else {
			this.appendNewLine("final $TO_PRIM$[] lftArray = lft.getUnderlying();");
		}

		if (this.isUnsafe()) {
			this.appendUnsafeLoopBeginning(unroll);
		} else {
			this.startForBlock("int i = 0; i < rghtLen; ++i");
		}
	}

	/**
	 * Appends the unsafe loop beginning.
	 *
	 * @param unroll whether we unroll or not.
	 */
	protected void appendUnsafeLoopBeginning(boolean unroll) {
		final int unrollCount = unroll ? UNROLL_COUNT : 1;

		final boolean onlyOneUnsafe = !this.isFromUnsafe || !this.isToUnsafe;
		final String posToInc;
		final int posToIncOrder;
		if (this.isFromUnsafe) {
			posToInc = "rghtPos";
			posToIncOrder = getContentOrder(this.fromClass);
		} else if (this.isToUnsafe) {
			posToInc = "lftPos";
			posToIncOrder = getContentOrder(this.toClass);
		} else {
			// Only reachable if a caller invokes this with neither side unsafe; callers guard with
			// isUnsafe().
			throw new IllegalStateException("None are unsafe.");
		}

		// Byte step per loop turn on the unsafe position: unrolled copies times element size. For
		// an order of 3 and 4 unrolled copies, 4 * (1 << 3) = 32 bytes per turn.
		final int increment = unrollCount * (1 << posToIncOrder);

		if (unroll) {
			this.appendNewLine("final long maxPos = getMaxPos(", posToInc, ", rghtLen, ", posToIncOrder, ");");
			this.appendNewLine("final long maxUnroll = getMaxUnroll(", posToInc, ", rghtLen, ", posToIncOrder, ", ", increment, ");");
		} else {
			// Without unrolling the loop bound is the start position plus the whole length in
			// bytes, e.g. 10 elements of order 2 give lftPos + 40.
			this.appendNewLine("final long maxUnroll = ", posToInc, " + (rghtLen << ", posToIncOrder, ");");
		}

		// When only one side is unsafe, the other side is still indexed by the element counter i,
		// so i must advance by the unroll count alongside the byte position.
		if (onlyOneUnsafe) {
			this.appendNewLine("int i = 0;");
			this.startForBlock("; " + posToInc + " < maxUnroll; " + posToInc + " += " + increment + ", i += " + unrollCount);
		} else {
			// Both sides unsafe: each position advances by its own element size, since the right
			// and left types may differ in width (e.g. 4-byte int into 8-byte double).
			final int rghtInc = unrollCount * (1 << getContentOrder(this.fromClass));
			final int lftInc = unrollCount * (1 << getContentOrder(this.toClass));
			this.startForBlock("; " + posToInc + " < maxUnroll; rghtPos += " + rghtInc + ", lftPos += " + lftInc);
		}
	}

	/**
	 * Returns the loop beginning for the remains.
	 *
	 * @return the aforementioned loop beginning.
	 */
	protected String getUnrollRemainsLoopBeginning() {
		final boolean onlyOneUnsafe = !this.isFromUnsafe || !this.isToUnsafe;

		final String posToInc;
		final int increment;
		if (this.isFromUnsafe) {
			posToInc = "rghtPos";
			increment = 1 << getContentOrder(this.fromClass);
		} else if (this.isToUnsafe) {
			posToInc = "lftPos";
			increment = 1 << getContentOrder(this.toClass);
		} else {
			throw new IllegalStateException("None are unsafe.");
		}

		if (onlyOneUnsafe) {
			// Remains loop continues from the current position rather than restarting, so it must
			// run after the unrolled loop left posToInc at maxUnroll.
			return "; " + posToInc + " < maxPos; " + posToInc + " += " + increment + ", ++i";
		} else {
			// Uses the order macros so each side steps by one element of its own width.
			return "; " + posToInc + " < maxPos; rghtPos += 1 << $FROM_ORDER$, lftPos += 1 << $TO_ORDER$";
		}
	}


	/**
	 * Appends an equals loop body.
	 *
	 * @param line the line (used for unrolled loops) or {@code 0} otherwise.
	 * @param inputProcessor the processor for the input dimension.
	 */
	protected void appendEqualsLoopBodyLine(int line, IWrapper inputProcessor) {
		this.appendNewLine("if (")
				.appendValue(line, true, inputProcessor)
				.appendNewLineWithAdditionalIndentation(2, "!= ").appendValue(line, false, inputProcessor).append(") {")
				.emptyLine()
				.indent()
				.appendNewLine("return false;")
				.endBlock();
	}

	/**
	 * Appends the right or left value.
	 *
	 * @param input whether we append the value of the right vector ({@code true}) or the left one ({@code  false}).
	 * @param processor the processor wrapping the value.
	 * @return this object.
	 */
	protected VectorBindingCompiler appendValue(boolean input, IWrapper processor) {
		return this.appendValue(0, input, processor);
	}

	/**
	 * Appends the right or left value.
	 *
	 * @param offset the offset, typically an unrolled line.
	 * @param input whether we append the value of the right vector ({@code true}) or the left one ({@code  false}).
	 * @param processor the processor wrapping the value.
	 * @return this object.
	 */
	protected VectorBindingCompiler appendValue(int offset, boolean input, IWrapper processor) {
		return this.append(processor.before())
				.appendValue(offset, input)
				.append(processor.after());
	}

	/**
	 * Appends the right or left value.
	 *
	 * @param offset the offset, typically an unrolled line.
	 * @param input whether we append the value of the right vector ({@code true}) or the left one ({@code  false}).
	 * @return this object.
	 */
	protected VectorBindingCompiler appendValue(int offset, boolean input) {
		final String tplPrefix = input ? "FROM" : "TO";
		final String varPrefix = input ? "rght" : "lft";

		if ((this.isFromUnsafe && input) || (this.isToUnsafe && !input)) {

			return this.append("UNSAFE.get$", tplPrefix, "_METHOD_PRIM$(")
					.appendAddress(offset, input).append(")");

		} else if ((this.isFromArray && input) || (this.isToArray && !input)) {
			return this.append(varPrefix, "Array[").appendAddress(offset, input).append("]");

		} else {
			return this.append(varPrefix, "Block.read$", tplPrefix, "_METHOD_PRIM$(")
					.appendAddress(offset, input).append(")");
		}
	}

	/**
	 * Appends the address along with dimension shift.
	 *
	 * @param line the line of the dimension.
	 * @param input whether we append the position of the right vector ({@code true}) or the left one ({@code  false}).
	 * @return this object.
	 */
	protected VectorBindingCompiler appendAddress(int line, boolean input) {
		final String tplPrefix = input ? "FROM" : "TO";
		final String varPrefix = input ? "rght" : "lft";

		if ((this.isFromUnsafe && input) || (this.isToUnsafe && !input)) {

			// Unsafe addresses are byte positions, so the unroll offset is scaled by the element
			// size: line 2 with order 3 gives Pos + (2 * 8).
			return this.append(varPrefix, "Pos").appendIf(line != 0, " + (", line, " * (1 << $", tplPrefix, "_ORDER$))");

		} else if ((this.isFromArray && input) || (this.isToArray && !input)) {
			// Arrays and blocks are indexed by element, so the offset is added unscaled.
			return this.append("i").appendIf(line != 0, " + ", line);
		} else {
			return this.append(varPrefix, "BlockAddr + i").appendIf(line != 0, " + ", line);
		}
	}

	/**
	 * Appends the unrolled operation with a line and an operator.
	 *
	 * @param line the unrolled line.
	 * @param operator the operator (string).
	 * @param wrapper the wrapper for the right value.
	 */
	protected void appendUnrolledOperation(int line, String operator, IWrapper wrapper) {
		if (this.isToUnsafe) {
			this.appendUnrolledOperationInvolvingOffHeapVectors(line, operator, wrapper, "UNSAFE.put$TO_METHOD_PRIM$(");
		} else if (this.isToArray) {
			this.appendNewLine("lftArray[").appendAddress(line, false).append("] ", operator, "= ")
					.appendValue(line, true, wrapper).append(";");
		} else {
			this.appendUnrolledOperationInvolvingOffHeapVectors(line, operator, wrapper, "lftBlock.write$TO_METHOD_PRIM$(");
		}
	}

	/**
	 * Appends an unrolled operation involving direct and/or buffer vectors.
	 *
	 * @param line the unrolled line.
	 * @param operator the operator (string).
	 * @param wrapper the wrapper for the right value.
	 * @param lftWriteOperation the operation for the left operand.
	 */
	protected void appendUnrolledOperationInvolvingOffHeapVectors(int line, String operator, IWrapper wrapper, final String lftWriteOperation) {
		this.appendNewLine(lftWriteOperation).appendNewLineWithAdditionalIndentation(2, "")
				.appendAddress(line, false).append(",")
				.appendNewLineWithAdditionalIndentation(2, "");
		// An empty operator means copy: the left value is not read and the right value is written
		// directly.
		if (!operator.isEmpty()) {
			this.appendValue(line, false)
					.appendNewLineWithAdditionalIndentation(4, operator, " ")
					.appendValue(line, true, wrapper).append(");");
		} else {
			this.appendValue(line, true, wrapper).append(");");
		}
	}

	/**
	 * Casts a vector to a variable.
	 *
	 * @param clazz the class of the variable name.
	 * @param isArray whether or not it is a array operand.
	 * @param vectorVariableName the variable name.
	 * @param castName the casted name.
	 */
	protected void castVectorToVariable(String clazz, boolean isArray, final String vectorVariableName, final String castName) {
		if (!isArray) {
			appendNewLine("@SuppressWarnings(\"unchecked\")");
		}
		final String actualVectorClass = getActualVectorClass(clazz, isArray);
		this.appendNewLine("final ", actualVectorClass, " ", castName, " =")
				.appendNewLineWithAdditionalIndentation(2, "(", actualVectorClass, ") ", vectorVariableName, ";");
	}


	/**
	 * Gets the block position of a vector.
	 *
	 * @param clazz the class of the block vector variable class.
	 * @param prefix the variable prefix.
	 * @param isSlow whether this is slow version.
	 */
	protected void getBlockPosition(String clazz, String prefix, boolean isSlow) {
		this.appendNewLine(getSimpleName(clazz), " ", prefix, "Block = ", prefix, ".getBlock();");
		this.appendNewLine("long ", prefix, "Position = ", prefix, ".getPosition();");
		// A block that fails validation means the cached block/position may be stale. The fast
		// path falls back to the slow method; the slow path re-reads the volatile block and
		// position until they validate.
		this.startIfBlock("!ABlockVector.validateBlock(" + prefix + "Block, " + prefix + "Position)");
		if (!isSlow) {
			// Fast path defers to slowApplyAs, which is only generated when at least one side is a
			// block vector, matching the only case where this branch is emitted.
			this.appendNewLine("slowApplyAs$TO_METHOD_PRIM$(left, right, operator);")
					.appendNewLine("return;");
		} else {
			this.appendNewLine("do {")
					.appendNewLine("} while (!ABlockVector.validateBlock(")
					.appendNewLineWithAdditionalIndentation(2,
							prefix, "Block = ", prefix, ".getBlockVolatile(),")
					.appendNewLineWithAdditionalIndentation(2,
							prefix, "Position = ", prefix, ".getPositionVolatile()));"
					);
		}
		this.endBlock();
	}


	/**
	 * @param fromClass the from class.
	 * @param toClass the to class.
	 * @param isFromArray whether the {@code from} class is an array vector.
	 * @param isToArray whether the {@code to} class is an array vector.
	 * @return the name of the class for the given name.
	 */
	public static String getBindingClassName(String fromClass, String toClass, final boolean isFromArray, final boolean isToArray) {
		return getVectorTypeName(fromClass, isFromArray) + getPrimitiveWrapperName(fromClass) +
				"To" + getVectorTypeName(toClass, isToArray) + getPrimitiveWrapperName(toClass) + "VectorBinding";
	}

	/**
	 * Returns the actual class for a class.
	 *
	 * @param clazz the class.
	 * @param isArray whether it is an array.
	 * @return the actual vector class.
	 */
	protected String getActualVectorClass(String clazz, final boolean isArray) {
		if (isArray) {
			return "Array" + getPrimitiveWrapperName(clazz) + "Vector";
		} else {
			return "IBlockVector<" + getSimpleName(clazz) + ">";
		}
	}

	/**
	 * @param clazz the class.
	 * @param isArray whether it is an array.
	 * @return the name of the class's type.
	 */
	protected static String getVectorTypeName(String clazz, boolean isArray) {
		if (isArray) {
			return "Array";
		} else if (clazz.contains("Direct")) {
			return "Direct";
		} else if (clazz.contains("Buffer")) {
			return "Buffer";
		} else if (clazz.contains("Array")) {
			return "ArrayBlock";
		} else {
			throw new IllegalArgumentException("Unknown class type: " + clazz);
		}
	}

	/**
	 * @param className the simple class name.
	 * @return {@code true} if it is an array class, {@code false} otherwise.
	 */
	public static boolean isArray(String className) {
		// Array-backed block classes contain both "Array" and "Block", so they are treated as
		// block vectors, not plain arrays.
		return className.contains("Array") && !className.contains("Block");
	}

	/**
	 * @param clazz the class.
	 * @return {@code true} if fence acquisition/release is needed, {@code false} otherwise.
	 */
	protected static boolean needsFencing(Class<?> clazz) {
		final String name = clazz.getSimpleName();
		// Any class whose simple name contains "Array" skips fencing, including array-backed block
		// classes; only the right (from) class is checked.
		return !(name.contains("Array"));
	}

	/**
	 * @return {@code true} if at least one of the two vectors is unsafe, {@code false} otherwise.
	 */
	protected boolean isUnsafe() {
		return this.isFromUnsafe || this.isToUnsafe;
	}

	/**
	 * @param clazz the vector class.
	 * @return {@code true} if the given class is an unsafe vector's class, {@code false} otherwise.
	 */
	protected static boolean isUnsafe(Class<?> clazz) {
		final String name = clazz.getSimpleName();
		return name.contains("Direct");
	}

	/**
	 * Returns the name of the vector class for a vector class.
	 * For instance, for a {@link com.selsaren.vector.array.impl.ArrayFloatVector.ArrayFloatVectorBlock},
	 * this method returns the name of {@link com.selsaren.vector.array.impl.ArrayFloatVector}.
	 *
	 * @param clazz the block vector class.
	 * @return the corresponding vector class name.
	 */
	public static String getVectorClass(Class<?> clazz) {
		final String fullName = clazz.getName();
		// Array block classes are nested, so their binary name is cut at '$' to get the enclosing
		// vector class; other classes keep their full name.
		if (fullName.contains("Array") && fullName.endsWith("Block")) {
			return fullName.substring(0, fullName.indexOf('$'));
		} else {
			return fullName;
		}
	}

	/**
	 * Returns the simple name of the given class.
	 *
	 * @param className the full class name of the class to compute the simple name for.
	 * @return the simple name.
	 */
	public static String getSimpleName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the method suffix for the given class.
	 *
	 * @param vectorClass a vector class name
	 * @return the primitive method name
	 */
	public static String getPrimitiveMethodName(String vectorClass) {
		String contentClazz = getContentClass(vectorClass);
		if ("Integer".equals(contentClazz)) {
			return "Int";
		} else if ("Object".equals(contentClazz)) {
			// Object content has no primitive method suffix, so an empty string is returned.
			return "";
		} else {
			return getSimpleName(contentClazz);
		}
	}

	/**
	 * Returns the primitive name for the given class.
	 *
	 * @param vectorClass a vector class name
	 * @return the primitive wrapper name
	 * @see com.selsaren.vector.IVectorBinding
	 */
	protected static String getPrimitiveWrapperName(String vectorClass) {
		return getSimpleName(getContentClass(vectorClass));
	}

	/**
	 * Interface for a type to process before and after a value.
	 */
	public interface IWrapper {

		/**
		 * @return a string to insert before the value
		 */
		String before();

		/**
		 * @return a string to insert after the value
		 */
		String after();
	}

	/**
	 * No operations processor.
	 */
	public static class NoopWrapper implements IWrapper {

		/**
		 * Singleton.
		 */
		public static final NoopWrapper INSTANCE = new NoopWrapper();

		private NoopWrapper() {
		}

		@Override
		public String before() {
			return "";
		}

		@Override
		public String after() {
			return "";
		}
	}

	/**
	 * Wrapper that prepends a String and closes with a ')'.
	 */
	public static abstract class AWrapper implements IWrapper {

		@Override
		public String after() {
			return ")";
		}
	}

	/**
	 * Creates a wrapper for the given {@code before} (and then closing with a parenthesis).
	 *
	 * @param before the characters to insert before the value.
	 * @return the new instance.
	 */
	public static AWrapper getWrapper(final String before) {
		return new AWrapper() {

			@Override
			public String before() {
				return before;
			}
		};
	}

	/**
	 * Returns the corresponding binding class, using {@link Class#forName(String)}.
	 *
	 * @param fromClass the class for the input dimension.
	 * @param toClass the class for the output dimension.
	 * @return the corresponding class.
	 */
	public static Class<?> getBindingClass(Class<?> fromClass, Class<?> toClass) throws ClassNotFoundException {
		final String bindingSimpleName = getBindingClassName(getVectorClass(fromClass), getVectorClass(toClass), isArray(fromClass.getSimpleName()), isArray(toClass.getSimpleName()));
		// The package must match the relative package passed to the compiler's constructor, or the
		// generated class will not be found.
		return Class.forName("com.selsaren.vector.binding.impl." + bindingSimpleName);
	}


	/** Classes for which bindings are generated **/
	protected static final Class<?>[] VECTOR_CLASSES = new Class<?>[] {
			DirectDoubleVectorBlock.class,
			DirectFloatVectorBlock.class,
			DirectLongVectorBlock.class,
			DirectIntegerVectorBlock.class,
			BufferDoubleVectorBlock.class,
			BufferFloatVectorBlock.class,
			BufferLongVectorBlock.class,
			BufferIntegerVectorBlock.class,
			ArrayDoubleVector.class,
			ArrayFloatVector.class,
			ArrayLongVector.class,
			ArrayIntegerVector.class,
			ArrayDoubleVector.ArrayDoubleVectorBlock.class,
			ArrayFloatVector.ArrayFloatVectorBlock.class,
			ArrayLongVector.ArrayLongVectorBlock.class,
			ArrayIntegerVector.ArrayIntegerVectorBlock.class,
	};

	/**
	 * Check whether a binding from one given class to another is allowed.
	 *
	 * <p>A binding is allowed if the simple name of the right class has more restricted content class than the one of the left class.
	 * For example, from a {@code Double} the only allowed binding is to another {@code Double},
	 * but from a {@code Float} one you can bind to a {@code Float} or a {@code Double}.
	 *
	 * @param fromClass the class of the right operand.
	 * @param toClass the class of the left operand.
	 * @return {@code true} if such a binding is allowed, {@code false} otherwise.
	 */
	public static boolean isBindingAllowed(final Class<?> fromClass, final Class<?> toClass) {
		final String fromName = fromClass.getSimpleName();
		final String toName = toClass.getSimpleName();

		final boolean fromDouble = fromName.contains("Double");
		final boolean fromFloat = fromName.contains("Float");

		final boolean fromLong = fromName.contains("Long");
		final boolean fromInteger = fromName.contains("Integer");

		final boolean toDouble = toName.contains("Double");
		final boolean toFloat = toName.contains("Float");
		final boolean toLong = toName.contains("Long");
		final boolean toInteger = toName.contains("Integer");

		// Widening rule: a binding exists only when every value of the right (from) type fits the
		// left (to) type, e.g. Integer binds to Integer, Long, Float and Double, but Double binds
		// only to Double. Content types are detected by substring of the simple name, so a class
		// naming two types would match both.
		return (toInteger && fromInteger) ||
				(toLong && (fromInteger || fromLong)) ||
				(toFloat && (fromInteger || fromLong || fromFloat)) ||
				(toDouble && (fromInteger || fromLong || fromFloat || fromDouble));
	}

}
