package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.binding.compilation.impl.VectorBindingCompiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the bindings between the classes of vectors.
 * <p>
 * Each vector class registers itself and gets the binding id its vectors report. The binding of
 * a pair of classes is the one registered for them, else the generated binding of their names,
 * else the {@link GenericVectorBinding}.
 */
public class VectorBindings {

	/** The registered classes; the id of a class is its index. */
	private static final List<Class<?>> CLASSES = new ArrayList<>();

	/** The registered bindings, by class read then class written. */
	private static final Map<Class<?>, Map<Class<?>, IVectorBinding>> REGISTERED = new ConcurrentHashMap<>();

	/** The bindings found, by ids of the class written and of the class read. */
	private static final Map<Long, IVectorBinding> BINDINGS = new ConcurrentHashMap<>();

	private VectorBindings() {
	}

	/**
	 * Registers a vector class.
	 *
	 * @param vectorClass the class
	 * @return the binding id of the vectors of the class
	 */
	public static synchronized int addVectorClass(final Class<?> vectorClass) {
		// Ids follow the order of registration and are never reused. The list is only touched
		// under this lock, the same one classOf takes.
		CLASSES.add(vectorClass);
		return CLASSES.size() - 1;
	}

	/**
	 * Registers the binding used when vectors of a class are added to, or copied into, vectors
	 * of another class.
	 *
	 * @param fromClass the class of the vectors read
	 * @param toClass the class of the vectors written
	 * @param binding the binding
	 */
	public static void addVectorBinding(final Class<?> fromClass, final Class<?> toClass, final IVectorBinding binding) {
		REGISTERED.computeIfAbsent(fromClass, k -> new ConcurrentHashMap<>()).put(toClass, binding);
		// Lookups cache their result, so the cache is cleared here for pairs already looked up to
		// pick up the new binding.
		BINDINGS.clear();
	}

	/**
	 * Returns the binding that writes into the first vector the values of the second one.
	 *
	 * @param target the vector written
	 * @param source the vector read
	 * @return the binding
	 */
	public static IVectorBinding getBinding(final IVector target, final IVector source) {
		final int toId = target.getBindingId();
		final int fromId = source.getBindingId();
		// The key puts the target id in the high 32 bits and the source id in the low 32. The mask
		// stops a sign-extended fromId from overwriting the high half. Example: toId 2 and fromId
		// 5 give 0x0000000200000005.
		return BINDINGS.computeIfAbsent(((long) toId << 32) | (fromId & 0xFFFFFFFFL), key -> findBinding(classOf(fromId), classOf(toId)));
	}

	/**
	 * CLASSES is an ArrayList, so it is read under the same lock addVectorClass writes it under.
	 */
	private static synchronized Class<?> classOf(final int id) {
		return CLASSES.get(id);
	}

	private static IVectorBinding findBinding(final Class<?> fromClass, final Class<?> toClass) {
		final Map<Class<?>, IVectorBinding> registered = REGISTERED.get(fromClass);
		if (registered != null && registered.containsKey(toClass)) {
			return registered.get(toClass);
		}
		try {
			// If the generated binding cannot be loaded or built, the generic binding is used and
			// the lookup does not fail.
			if (VectorBindingCompiler.isBindingAllowed(fromClass, toClass)) {
				return (IVectorBinding) VectorBindingCompiler.getBindingClass(fromClass, toClass).getDeclaredConstructor().newInstance();
			}
		} catch (final ReflectiveOperationException | IllegalArgumentException e) {
			// No binding was generated for this pair of classes.
		}
		return GenericVectorBinding.INSTANCE;
	}

}
