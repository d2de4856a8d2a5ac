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
 * 
 * 
 * <p>
 * <b>Overview:</b>
 * <p>
 * A mapped tuple which keys and values have been enriched with another largelly shared
 * {@link MappedTupleFactory}.
 * <p>
 * The enriched mapped tuple wraps the original tuple and appends the enrichment values after its
 * positions, as indexed by the factory of the enricher.
 * <p>
 * The constructor is not public: instances are built by a {@link MappedTupleEnricher}.
 * 
 */
public class EnrichedMappedTuple implements IMappedTuple {

	/** 9022318583383545167 */
	private static final long serialVersionUID = 9022318583383545167L;

	/** The tuple aimed to be enriched. It is shared among the differents enriched copies */
	protected final IMappedTuple enriched;

	/** The values aimed to enrich the tuple. Values are out of the base */
	protected final Object[] enrichment;

	/** The factory of the resulting object */
	protected final MappedTupleFactory factory;

	/**
	 * A mapped tuple, wrapping an {@link IMappedTupleEnricher#enrich(IMappedTuple, Object...)}, with
	 * no copy of the data.
	 * <p>
	 * Some data is contained in the enriched tuple, some data is contained inside the enrichment.
	 * Only a mapped tuple factory is borrowed, that was used to create the absolute position of the
	 * enrichment positions (from it to the positions out of the {@link IMappedTuple enriched}
	 * object).
	 * 
	 * @param factory the factory to create the correct positions
	 * @param enriched the {@link IMappedTuple enriched} to enrich
	 * @param enrichment the additional data to enrich
	 */
	protected EnrichedMappedTuple(MappedTupleFactory factory, IMappedTuple enriched, Object[] enrichment) {
		if (enriched == null) {
			throw new NullPointerException(MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
		} else if (enrichment == null) {
			throw new NullPointerException(MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
		} else if (factory == null) {
			throw new NullPointerException(MessageUtil.formMessage("The factory in a mapped tuple cannot be null."));
		}

		// The base tuple and the enrichment array are both held by reference. Writes below the
		// base size change the original tuple and every other wrapper of it. Enrichment passed as
		// varargs remains the caller's array.
		this.enriched = enriched;
		this.enrichment = enrichment;

		this.factory = factory;
	}

	/**
	 * Copies the values of the enriched tuple and of the enrichment into a new {@link MappedTuple}
	 * of the same factory. The values themselves are not cloned.
	 */
	@Override
	public MappedTuple clone() {
		// The result is a flat MappedTuple detached from the base; the values themselves are
		// shared.
		Object[] clones = merge();
		return new MappedTuple(factory, clones);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Entries come from a HashSet, so the printed order is not position order.
		for (Entry<String, Object> entry : entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + ",");
		}
		// Drops the comma after the last entry.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("}\n");
		return sb.toString();
	}

	/**
	 * Merges the enriching tuple and the ehnrichment in a new tuple.
	 * 
	 * @return the merged tuple
	 */
	protected Object[] merge() {

		// Copying the values of the enriched tuple, then the enrichment
		Object[] clones = new Object[size()];
		{
			// Positions [0, offset) belong to the base, the rest to the enrichment. With a 3-key
			// base and 2 enrichment values, the size is 5 and position 4 reads enrichment[1].
			int offset = enriched.size();
			for (int c = 0; c < offset; c++) {
				clones[c] = enriched.get(c);
			}
			int enrichCount = enrichment.length;
			for (int c = 0; c < enrichCount; c++) {
				clones[offset + c] = enrichment[c];
			}
		}

		return clones;
	}


	@Override
	public int size() {
		// The enricher checks that the enrichment length equals its kept key count, so this equals
		// the factory key count.
		return enriched.size() + enrichment.length;
	}

	@Override
	public boolean isEmpty() {
		return size() <= 0;
	}

	@Override
	public boolean containsKey(Object key) {
		// Answers from the factory's keys, whether or not a value is set.
		return factory.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		if (enriched.containsValue(value)) {
			return true;
		}

		for (Object obj : enrichment) {
			if (value == null ? obj == null : value.equals(obj)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Object get(Object key) {
		final int offset = enriched.size();
		// An unknown key reads as null here, while put, putIfAbsent and remove throw for it.
		int pos = factory.getKeyPosition(key);

		if (pos < 0) {
			return null;
		} else if (pos >= offset) {
			return enrichment[pos - offset];
		} else {
			return enriched.get(pos);
		}
	}

	@Override
	public Object get(int position) {
		final int offset = enriched.size();

		// Positions below the offset, including negative ones, are delegated to the base tuple.
		if (position >= offset) {
			return enrichment[position - offset];
		} else {
			return enriched.get(position);
		}
	}

	@Override
	public Object put(int position, Object value) {
		final int offset = enriched.size();

		if (position >= offset) {
			Object old = enrichment[position - offset];
			enrichment[position - offset] = value;
			return old;
		} else {
			// Writes through to the shared base tuple.
			return enriched.put(position, value);
		}
	}

	@Override
	public Object put(String key, Object value) {
		final int offset = enriched.size();
		int pos = factory.getKeyPosition(key);

		if (pos < 0) {
			throw factory.unknownKeyException(key);
		} else if (pos >= offset) {
			Object old = enrichment[pos - offset];
			enrichment[pos - offset] = value;
			return old;
		} else {
			return enriched.put(pos, value);
		}
	}

	@Override
	public Object putIfAbsent(String key, Object value) {
		final int offset = enriched.size();
		int pos = factory.getKeyPosition(key);

		if (pos < 0) {
			throw factory.unknownKeyException(key);
		} else if (pos >= offset) {
			Object old = enrichment[pos - offset];
			if (old == null) {
				enrichment[pos - offset] = value;
			}
			return old;
		} else {
			Object old = enriched.get(pos);
			if (null == old) {
				enriched.put(pos, value);
			}
			return old;
		}
	}

	@Override
	public Object remove(Object key) {
		final int offset = enriched.size();
		int pos = factory.getKeyPosition(key);

		if (pos < 0) {
			throw factory.unknownKeyException(key);
		} else if (pos >= offset) {
			Object old = enrichment[pos - offset];
			// Removing only nulls the slot; the key stays and the size is unchanged.
			enrichment[pos - offset] = null;
			return old;
		} else {
			return enriched.put(pos, null);
		}
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		// Each entry goes through put(String, Object), so an unknown key throws partway, with
		// earlier entries already written.
		map.forEach(this::put);
	}

	@Override
	public void clear() {
		// Also nulls every value of the shared base tuple.
		enriched.clear();
		Arrays.fill(this.enrichment, null);
	}

	@Override
	public Set<String> keySet() {
		// The key view is backed by the factory's index, not by this tuple.
		return factory.index.keySet();
	}

	@Override
	public Collection<Object> values() {
		// A merged copy: writes to this list do not reach the tuple.
		return Arrays.asList(merge());
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		final int length = factory.getKeyCount();
		// Entries do not override equals or hashCode, so each one is distinct in the set. Each
		// reads and writes the tuple live by position.
		Set<Entry<String, Object>> set = new HashSet<Entry<String, Object>>(length);
		for (int k = 0; k < length; k++) {
			set.add(new EnrichedMappedTupleEntry(k));
		}
		return set;
	}

	/**
	 * An entry associated to the position in the tuple. It is a interface over the basic accessors
	 * {@link EnrichedMappedTuple#get(int)} and {@link EnrichedMappedTuple#put(int, Object)}.
	 */
	protected class EnrichedMappedTupleEntry implements Entry<String, Object> {

		/**
		 * @param index
		 */
		protected EnrichedMappedTupleEntry(int index) {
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
			return EnrichedMappedTuple.this.get(index);
		}

		@Override
		public Object setValue(Object value) {
			return EnrichedMappedTuple.this.put(index, value);
		}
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
	public IMappedTupleFactory getFactory() {
		return factory;
	}

	@Override
	public IMappedTupleEnricher getEnricher(List<String> additionalKeys) {
		return factory.getEnricher(additionalKeys);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The base hash, plus 31 times the enrichment array hash when there is any enrichment.
		result = (enriched == null) ? 0 : enriched.hashCode();

		if (enrichment.length != 0) {
			result += prime * Arrays.hashCode(enrichment);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof IMappedTuple) {
			// Equality is positional against any IMappedTuple; keys are not compared.
			return MappedTuple.equals(this, (IMappedTuple) obj);
		} else {
			return false;
		}
	}
}
