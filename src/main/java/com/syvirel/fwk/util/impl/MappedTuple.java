package com.syvirel.fwk.util.impl;

import com.syvirel.fwk.util.IMappedTuple;
import com.syvirel.fwk.util.IMappedTupleEnricher;
import com.syvirel.fwk.util.IMappedTupleFactory;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tuple implementation with a fixed position for each defined coordinate and a very low memory
 * footprint associated (excepted the objects referenced).
 * 
 * <p>
 * {@link #equals(Object)} compares the values position by position with any other
 * {@link IMappedTuple}.
 */
public class MappedTuple implements IMappedTuple {

	/** -5664423050467132904 */
	private static final long serialVersionUID = -5664423050467132904L;

	/** The values storage */
	protected Object[] tuple;

	/** The factory aimed to stock the static indexing properties of the global tuple domain */
	protected final MappedTupleFactory factory;

	/**
	 * Creates a new mapped tuple.
	 * 
	 * @param factory the factory controlling the partition and the indexing
	 * @param tuple the data of the partition
	 * 
	 * @throws NullPointerException if the tuple or the factory is null
	 */
	protected MappedTuple(MappedTupleFactory factory, Object... tuple) {
		if (tuple == null) {
			throw new NullPointerException(MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
		} else if (factory == null) {
			throw new NullPointerException(MessageUtil.formMessage("The factory in a mapped tuple cannot be null."));
		}

		// The array is kept by reference and fixes the tuple size; varargs callers keep a handle
		// on it.
		this.tuple = tuple;
		this.factory = factory;
	}

	/**
	 * Clones the tuple, copying the array of values but not the values themselves.
	 * Returns null if cloning is not supported.
	 */
	@Override
	public MappedTuple clone() {
		try {
			// super.clone is shallow, so the array is copied next to keep writes on the clone from
			// reaching this tuple. The values stay shared.
			MappedTuple cloneTuple = (MappedTuple) super.clone();

			// Cloning only the table
			if (cloneTuple.tuple != null) {
				cloneTuple.tuple = Arrays.copyOf(cloneTuple.tuple, cloneTuple.tuple.length);
			}

			return cloneTuple;
		} catch (CloneNotSupportedException exc) {
			return null;
		}
	}

	@Override
	public boolean containsKey(Object key) {
		return factory.containsKey(key);
	}

	@Override
	public int getKeyCount() {
		return factory.getKeyCount();
	}

	@Override
	public String getKey(int position) {
		return factory.getKey(position);
	}

	@Override
	public int getKeyPosition(Object key) {
		return factory.getKeyPosition(key);
	}

	@Override
	public boolean containsValue(Object value) {
		for (Object obj : tuple) {
			// Matching calls equals on the searched value.
			if (value == null ? obj == null : value.equals(obj)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object get(int position) {
		// Out-of-range positions throw ArrayIndexOutOfBoundsException.
		return tuple[position];
	}

	@Override
	public Object get(Object key) {
		int pos = factory.getKeyPosition(key);
		// An unknown key reads as null, the same as a known key holding null.
		return pos == -1 ? null : tuple[pos];
	}

	@Override
	public boolean isEmpty() {
		// Depends on the key count only; a tuple whose values are all null is not empty.
		return tuple.length <= 0;
	}

	@Override
	public Object put(int position, Object value) {
		Object old = tuple[position];
		tuple[position] = value;
		return old;
	}

	@Override
	public Object put(String key, Object value) {
		int pos = factory.getKeyPosition(key);

		if (pos == -1) {
			// Keys are fixed by the factory; an unknown key throws instead of growing the tuple.
			throw factory.unknownKeyException(key);
		}

		Object old = tuple[pos];
		tuple[pos] = value;
		return old;
	}

	@Override
	public Object putIfAbsent(String key, Object value) {
		int pos = factory.getKeyPosition(key);

		if (pos == -1) {
			throw factory.unknownKeyException(key);
		}

		Object old = tuple[pos];

		if (old == null) {
			tuple[pos] = value;
		}

		return old;
	}
	
	@Override
	public void putAll(Map<? extends String, ?> t) {
		// Entries are applied one by one, so an unknown key throws with the earlier ones already
		// written.
		t.forEach(this::put);
	}

	@Override
	public Object remove(Object key) {
		int pos = factory.getKeyPosition(key);

		if (pos == -1) {
			throw factory.unknownKeyException(key);
		}

		Object old = tuple[pos];
		// Removing only nulls the slot; the key and the size remain.
		tuple[pos] = null;
		return old;
	}

	@Override
	public void clear() {
		// Keeps the length; every value becomes null.
		Arrays.fill(this.tuple, null);
	}

	@Override
	public int size() {
		return tuple.length;
	}

	@Override
	public Set<String> keySet() {
		return factory.index.keySet();
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		final int length = factory.getKeyCount();
		// Entries keep identity equality and read and write the array live.
		Set<Entry<String, Object>> set = new HashSet<Entry<String, Object>>(length);
		for (int k = 0; k < length; k++) {
			set.add(new MappedTupleEntry(k));
		}
		return set;
	}

	@Override
	public Collection<Object> values() {
		// The list is backed by the array: set writes into the tuple, while add and remove are
		// unsupported.
		return Arrays.asList(tuple);
	}

	/**
	 * An entry associated to the position in the tuple. It reads and writes the value array of the
	 * tuple directly.
	 */
	protected class MappedTupleEntry implements Entry<String, Object> {

		/**
		 * @param index
		 */
		protected MappedTupleEntry(int index) {
			super();
			this.index = index;
		}

		/** The internal index in the tuple of the set accesses */
		protected final int index;

		@Override
		public String getKey() {
			return factory.getKey(index);
		}

		@Override
		public Object getValue() {
			return MappedTuple.this.tuple[index];
		}

		@Override
		public Object setValue(Object value) {
			Object old = tuple[index];
			MappedTuple.this.tuple[index] = value;
			return old;
		}
	}

	@Override
	public IMappedTupleFactory getFactory() {
		return factory;
	}

	@Override
	public IMappedTupleEnricher getEnricher(List<String> additionalKeys) {
		return factory.getEnricher(additionalKeys);
	}

	@Override
	public int hashCode() {
		int hashCode = 17;

		for (Object v : tuple) {
			// Null values are skipped, so (null, "a") and ("a", null) hash alike. Equal tuples
			// still hash alike.
			if (v != null) {
				hashCode = 31 * hashCode + v.hashCode();
			}
		}

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof IMappedTuple) {
			return equals(this, (IMappedTuple) obj);
		} else {
			return false;
		}
	}

	/**
	 * Compares two mapped tuples position by position. The keys are not checked.
	 * 
	 * 
	 * @param t the tuple to compare
	 * @param s the tuple to compare
	 * 
	 * @return whether both tuples have the same size and equal values at every position
	 */
	public static boolean equals(IMappedTuple t, IMappedTuple s) {
		// Tuples from different factories with the same values in the same positions are equal.
		final int size = t.size();

		if (size != s.size()) {
			return false;
		}

		for (int p = 0; p < size; p++) {
			Object o = t.get(p);
			Object r = s.get(p);

			// Two nulls at a position count as equal.
			if (o == null) {
				if (r != null) {
					return false;
				}
			} else {
				if (!o.equals(r)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');

		for (int c = 0; c < tuple.length; c++) {
			String key = factory.getKey(c);
			Object value = tuple[c];

			sb.append(key);
			sb.append('=');
			sb.append(value);

			// The separator goes only between entries.
			if (c < tuple.length - 1) {
				sb.append(", ");
			}
		}

		return sb.append('}').toString();
	}
}
