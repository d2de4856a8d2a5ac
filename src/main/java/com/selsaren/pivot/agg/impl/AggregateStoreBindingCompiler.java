/*
 * Builds one IAggregateStoreBinding that forwards each copy, aggregate and disaggregate call to an
 * array of per-column IAggregationBinding objects, by generating a subclass of
 * AAggregateStoreBinding with javassist. getBinding turns the sequence of concrete binding classes
 * into an integer compilation key through CompilationDictionary and uses that key as an index into
 * CACHE. On first use of a key it compiles the class and caches its constructor, then creates an
 * instance from the caller's destination and bindings. The generated class depends only on the
 * classes in the array, so any later array with the same classes in the same order reuses it.
 */
package com.selsaren.pivot.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

/**
 * Aggregate store binding compiler.
 *
 *
 */
public class AggregateStoreBindingCompiler {

	/** Dictionary of the binding class arrays, giving each one a compilation key */
	protected final static CompilationDictionary DIC = new CompilationDictionary();

	/** Cache for all already compiled bindings */
	@SuppressWarnings("unchecked")
	protected static Constructor<? extends IAggregateStoreBinding>[] CACHE = new Constructor[8];

	/**
	 * Returns the binding bases on the provided data.
	 * 
	 * @param destination
	 *            the destination store
	 * @param bindings
	 *            the bindings
	 * @return the related binding
	 */
	@SuppressWarnings("unchecked")
	public static IAggregateStoreBinding getBinding(final IAggregateStore destination, final IAggregationBinding[] bindings) {
		// Lookup is keyed by the runtime classes of the bindings, not the instances: [A a1, B b1]
		// and [A a2, B b2] share a key, while [B, A] gets another because both hash and equality
		// depend on position.
		int compilationKey = DIC.getPosition(bindings);
		if (compilationKey < 0) {
			synchronized (DIC) {
				// A new class sequence is registered while holding the DIC lock, and map returns
				// the key it was given.
				compilationKey = DIC.map(bindings);
			}
		}
		// Keys index CACHE directly, so the array is doubled (8, 16, 32, …) when a key reaches its
		// length; the length is rechecked under the class lock because another thread may have
		// grown it already.
		if (compilationKey >= CACHE.length) {
			synchronized (AggregateStoreBindingCompiler.class) {
				// Double-check
				if (compilationKey >= CACHE.length) {
					CACHE = Arrays.copyOf(CACHE, CACHE.length << 1);
				}
			}
		}

		// The same class lock guards compilation, so a given key is compiled at most once and the
		// cached constructor is published by the thread that built it.
		Constructor<? extends IAggregateStoreBinding> compiled = CACHE[compilationKey];
		if (compiled == null) {
			synchronized (AggregateStoreBindingCompiler.class) {
				// Double-check
				compiled = CACHE[compilationKey];
				if (compiled == null) {
					// The key makes the class name unique per class sequence, e.g. key 3 gives
					// CompiledAggregateStoreBinding_3 in this package.
					final String className = AggregateStoreBindingCompiler.class.getPackage().getName()
							+ ".CompiledAggregateStoreBinding_" + compilationKey;
					final Class<? extends IAggregateStoreBinding> compiledClass = compile(
							className,
							(Class<? extends IAggregateStoreBinding>[]) DIC.read(compilationKey));

					try {
						// The constructor looked up here must match the one generated in compile,
						// taking the destination store and the binding array.
						compiled = compiledClass.getConstructor(IAggregateStore.class, IAggregationBinding[].class);
					} catch (final Exception e) {
						throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + Arrays.toString(bindings), e);
					}
					CACHE[compilationKey] = compiled;
				}
			}
		}
		try {
			// Each call gets its own instance wrapping the caller's bindings; only the constructor
			// is shared between calls.
			return compiled.newInstance(destination, bindings);
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + Arrays.toString(bindings), e);
		}
	}

	/**
	 * Compile the aggregation binding class.
	 *
	 * @param className
	 *            the name of the class to generate
	 * @param classes
	 *            the binding classes, one per column
	 *
	 * @return Class built dynamically bases on the provided data
	 */
	@SuppressWarnings("unchecked")
	protected static Class<? extends IAggregateStoreBinding> compile(
			final String className,
			final Class<? extends IAggregateStoreBinding>[] classes) {
		try {
			// Every binding class and the base types are resolved by name from the default pool,
			// so they must be visible to it.
			final ClassPool classPool = ClassPool.getDefault();

			final CtClass baseClass = classPool.get(AAggregateStoreBinding.class.getName());
			final CtClass storeClass = classPool.get(IAggregateStore.class.getName());
			final CtClass arrayClass = classPool.get(IAggregationBinding[].class.getName());

			// The generated class extends AAggregateStoreBinding, which keeps the destination and
			// the raw array and answers getColumnBindings.
			final CtClass cls = classPool.makeClass(className, baseClass);

			for (int b = 0; b < classes.length; b++) {
				final Class<? extends IAggregationBinding> bindingClass = classes[b];

				final String fieldName = "binding_" + b;

				final CtClass fieldClass = classPool.get(bindingClass.getName());

				// Each field is typed with the exact binding class, so the generated methods call
				// that class directly instead of going through the array.
				final CtField field = new CtField(fieldClass, fieldName, cls);

				cls.addField(field);
			}

			cls.addConstructor(CtNewConstructor
					.make(new CtClass[] { storeClass, arrayClass }, new CtClass[0], getConstructorSrc(classes), cls));

			cls.addMethod(CtNewMethod.make(getCopySrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getBatchCopySrc(classes), cls));

			cls.addMethod(CtNewMethod.make(getAggregateSrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getBatchAggregateSrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getDisaggregateSrc(classes), cls));

			final Class<? extends IAggregateStoreBinding> javaClass = (Class<? extends IAggregateStoreBinding>) cls
					.toClass(AggregateStoreBindingCompiler.class);
			return javaClass;

		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not compile class.", e);
		}
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return the source of the constructor
	 */
	public static String getConstructorSrc(final Class<? extends IAggregationBinding>[] classes) {
		// Produces javassist source where $1 and $2 are the two constructor parameters; for two
		// columns of classes A and B the body is super($1, $2); this.binding_0 = (A) $2[0];
		// this.binding_1 = (B) $2[1];
		final StringBuilder sb = new StringBuilder();

		sb.append("{\n");

		sb.append("super($1, $2);\n");

		for (int b = 0; b < classes.length; b++) {
			final Class<? extends IAggregationBinding> binding = classes[b];

			final String fieldName = "binding_" + b;

			sb.append("this.")
					.append(fieldName)
					.append(" = (")
					.append(binding.getName())
					.append(") $2[")
					.append(b)
					.append("];\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return a copy method
	 */
	public static String getCopySrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();

		// Calls each column binding in column order with the same row pair.
		sb.append("public void copy(int from, int to) {\n");

		for (int b = 0; b < classes.length; b++) {

			final String fieldName = "binding_" + b;

			sb.append("this.").append(fieldName).append(".copy(from, to);\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return the source
	 */
	public static String getBatchCopySrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();

		// Passes the whole mapping array to each column binding in turn, so every column is copied
		// for all rows before the next column starts.
		sb.append("public void copy(int[] mapping, int length) {\n");

		for (int b = 0; b < classes.length; b++) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".copy(mapping, length);\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return the source
	 */
	public static String getAggregateSrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();

		// Combines row from into row to for each column, column by column.
		sb.append("public void aggregate(int from, int to) {\n");

		for (int b = 0; b < classes.length; b++) {

			final String fieldName = "binding_" + b;

			sb.append("this.").append(fieldName).append(".aggregate(from, to);\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return the source
	 */
	public static String getBatchAggregateSrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();

		// As in the batch copy, each column handles the full mapping before the next one runs.
		sb.append("public void aggregate(int[] mapping, int length) {\n");

		for (int b = 0; b < classes.length; b++) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".aggregate(mapping, length);\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * @param classes
	 *            the binding classes
	 * @return the source
	 */
	public static String getDisaggregateSrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();

		// Removes the contribution of row from out of row to for each column, in column order.
		sb.append("public void disaggregate(int from, int to) {\n");

		for (int b = 0; b < classes.length; b++) {

			final String fieldName = "binding_" + b;

			sb.append("this.").append(fieldName).append(".disaggregate(from, to);\n");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Dictionary to retrieve compilation key from an array of {@link Class classes}.
	 *
	 */
	@SuppressWarnings("serial")
	protected static class CompilationDictionary extends Dictionary<Object[]> {
		/**
		 * Constructor.
		 */
		public CompilationDictionary() {
			super();
		}

		/**
		 * Hashes the runtime class of each element in order, with the same 31-based formula as
		 * Arrays.hashCode, so it agrees with the Class values kept by storeKey.
		 */
		@Override
		protected int hashCode(final Object[] key) {
			int result = 1;
			for (final Object element : key) {
				result = 31 * result + (element == null ? 0 : element.getClass().hashCode());
			}
			return result;
		}

		/**
		 * Compares the stored Class array with the classes of the incoming binding instances
		 * position by position.
		 */
		@Override
		protected boolean equals(final Object[] key, final int address) {
			final Object[] classArray = read(address);
			for (int c = 0; c < key.length; c++) {
				if (!classArray[c].equals(key[c].getClass())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Stores a Class array in place of the binding array, so the dictionary keeps no binding
		 * objects and read returns exactly the classes that compile needs.
		 */
		@Override
		protected void storeKey(final int address, final Object[] key, final int hash) {
			final Class<?>[] classArray = new Class<?>[key.length];
			for (int c = 0; c < key.length; c++) {
				classArray[c] = key[c].getClass();
			}
			Array.set(this.keys, address, classArray);
			this.hashes[address] = hash;
		}
	}

}
