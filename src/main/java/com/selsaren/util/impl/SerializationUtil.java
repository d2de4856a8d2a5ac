package com.selsaren.util.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

/**
 * Helpers of the {@link java.io.Externalizable externalization}.
 */
public class SerializationUtil {

	private SerializationUtil() {}

	/**
	 * Writes a collection: its size, then its elements.
	 *
	 * @param out the output
	 * @param collection the collection
	 */
	public static void writeExternalCollection(final ObjectOutput out, final Collection<?> collection) throws IOException {
		// The size goes first so the reader knows how many objects to read; the collection must
		// not change while it is written.
		out.writeInt(collection.size());
		for (final Object element : collection) {
			out.writeObject(element);
		}
	}

	/**
	 * Reads a collection written by {@link #writeExternalCollection(ObjectOutput, Collection)}.
	 *
	 * @param in the input
	 * @param collection the collection to fill
	 * @return the filled collection
	 */
	@SuppressWarnings("unchecked")
	public static <T, C extends Collection<T>> C readExternalCollection(final ObjectInput in, final C collection)
			throws IOException, ClassNotFoundException {
		final int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			// Elements are added to the given collection, so a set drops duplicates and a
			// non-empty collection keeps its earlier elements.
			collection.add((T) in.readObject());
		}
		return collection;
	}

}
