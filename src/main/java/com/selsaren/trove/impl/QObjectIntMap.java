package com.selsaren.trove.impl;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

/**
 * Implementation of a Trove map linking objects to int. Its constructors call the super one
 * with a load factor of 0.5.
 *
 * @param <K>
 * 		Type of the keys
 *
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {
	
	/** Default constructor. */
	
	public QObjectIntMap() {
		super();
	}
	
	/**
	 * Sets the default value for the new map.
	 *
	 * @param noEntryValue
	 *            The default value for the map.
	 */			
	public QObjectIntMap(int noEntryValue) {
		// Capacity 10, load factor 0.5; noEntryValue is what get returns for a missing key.
		super(10, 0.5f, noEntryValue);
	}
	
	/**
	 * Sets the default value for the new map and its initial capacity.
	 *
	 * @param noEntryValue
	 *            The default value for the map.
	 * @param initialCapacity The map initial capacity.
	 */
	public QObjectIntMap(int noEntryValue, int initialCapacity) {
		super(initialCapacity,0.5f,noEntryValue);
	}
	
	/**
	 * A null map gives an empty map; a null Integer value throws NullPointerException when
	 * unboxed.
	 */
	public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(Map<String, Integer> map, int noEntryValue){
		final TObjectIntHashMap<String> columnNameMap = new TObjectIntHashMap<>(10, 0.5f, noEntryValue);
		if(map != null) {
			for(Map.Entry<String,Integer> entry : map.entrySet()) {
				columnNameMap.put(entry.getKey(), entry.getValue());
			}
		}

		return columnNameMap;
	}
	
	/**
	 * Inverts the map: keys become values. When two keys share a string, the later one in
	 * iteration order wins.
	 */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(Map<Integer, String> map, int noEntryValue){
		final TObjectIntHashMap<String> columnNameMap = new TObjectIntHashMap<>(10, 0.5f, noEntryValue);
		if(map != null) {
			for(Map.Entry<Integer,String> entry : map.entrySet()) {
				columnNameMap.put(entry.getValue(), entry.getKey());
			}
		}

		return columnNameMap;	
	}
		
}
