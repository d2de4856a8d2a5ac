package com.selsaren.chunk.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.HashMap;
import java.util.Map;

/**
 * Allocation settings for vector chunks.
 *
 */
public class VectorsAllocationSettings implements IAllocationSettings {

	/** Static dictionary of all the created settings to add an ID per instance. */
	protected static final Map<IAllocationSettings, Integer> IDS = new HashMap<>();

	/** Directory in which allocated memory should be swapped. */
	protected final String swapDir;

	/** Number of elements to be allocated in one block. */
	protected final int vectorBlockSize;

	/** Data type of the vector components (one of {@link Types}, cannot be an array type). */
	protected final int componentType;

	/** Automatically computed by looking up the parameters in the static dictionary of settings. */
	protected final int id;

	// CONSTRUCTORS

	/**
	 * Constructor.
	 *
	 * @param swapDir the directory in which allocated memory should be swapped
	 * @param vectorBlockSize Number of elements to be allocated in one block
	 * @param componentType Data type of the vector components (one of {@link Types}, cannot be an array type)
	 */
	public VectorsAllocationSettings(String swapDir, int vectorBlockSize, int componentType) {
		// Array component types are rejected here, so every factory below either passes a scalar
		// type or fails with IllegalArgumentException.
		if(Types.isArray(componentType)){
			throw new IllegalArgumentException(Types.toString(componentType));
		}
		this.swapDir = swapDir;
		this.vectorBlockSize = vectorBlockSize;
		this.componentType = componentType;
		// This must stay after the three field assignments. computeId uses this object as a key in
		// IDS, which hashes and compares swapDir, vectorBlockSize and componentType.
		this.id = computeId(this);
	}

	/**
	 * Gives each distinct combination of settings a dense id, starting at 0 and numbered in order
	 * of first creation. An equal instance created later gets the id already stored. For example,
	 * (null, 64, double), then (null, 32, int), then (null, 64, double) again get ids 0, 1 and 0.
	 */
	private static int computeId(VectorsAllocationSettings settings) {
		// Locking on IDS makes reading size() and inserting happen as one step. Two threads
		// therefore cannot give two different settings the same id.
		synchronized (IDS) {
			// The mapping function runs only when the key is absent, and size() is read before the
			// insert. So the new id equals the count of settings registered before it.
			return IDS.computeIfAbsent(settings, k -> IDS.size());
		}
	}


	// OVERRIDDEN FROM SUPER TYPE

	@Override
	public String getSwapDirectory() {
		return this.swapDir;
	}

	@Override
	public int getVectorBlockSize() {
		return this.vectorBlockSize;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int getId() {
		return this.id;
	}



	// -- EQUALS HASH CODE



	@Override
	public int hashCode() {
		// This uses the same three fields as equals, and neither method uses id. Instances that
		// are equal are therefore one key in IDS and share an id.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.componentType;
		result = prime * result + ((this.swapDir == null) ? 0 : this.swapDir.hashCode());
		result = prime * result + this.vectorBlockSize;
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		VectorsAllocationSettings other = (VectorsAllocationSettings) obj;
		if (this.componentType != other.componentType) {
			return false;
		}
		// A null swapDir equals only another null swapDir. All factory methods here pass null.
		if (this.swapDir == null) {
			if (other.swapDir != null) {
				return false;
			}
		} else if (!this.swapDir.equals(other.swapDir)) {
			return false;
		}
		if (this.vectorBlockSize != other.vectorBlockSize) {
			return false;
		}
		return true;
	}

	// FACTORY FUNCTIONS

	/**
	 * Create an IAllocationSettings for the given parameters.
	 *
	 * */
	public static IAllocationSettings create(int vectorBlockSize, ExtendedContentType type) {
		int componentType;
		switch (type) {
		case BOOLEAN_ARRAY:
			componentType = Types.TYPE_BOOLEAN;
			break;
		case INTEGER_ARRAY:
			componentType = Types.TYPE_INT;
			break;
		case LONG_ARRAY:
			componentType = Types.TYPE_LONG;
			break;
		case FLOAT_ARRAY:
			componentType = Types.TYPE_FLOAT;
			break;
		case DOUBLE_ARRAY:
			componentType = Types.TYPE_DOUBLE;
			break;
		case STRING_ARRAY:
			componentType = Types.TYPE_STRING;
			break;
		case OBJECT_ARRAY:
			componentType = Types.TYPE_OBJECT;
			break;
		default:
			throw new IllegalArgumentException("Not an array type: " + type.name());
		}
		// An unknown ExtendedContentType fails in the switch above with its name in the message,
		// before any id is assigned.
		return new VectorsAllocationSettings(null, vectorBlockSize, componentType);
	}

	/**
	 * Create an IAllocationSettings for the given parameters.
	 *
	 */
	@Deprecated(forRemoval = true, since = "6.0.7")
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "error-prone")
	public static IAllocationSettings create(int vectorBlockSize, int componentType) {
		return new VectorsAllocationSettings(null, vectorBlockSize, componentType);
	}

	/**
	 * Create an IAllocationSettings for the given parameters, without a swap directory, to store components of type <code>double</code>.
	 *
	 */
	public static IAllocationSettings createDouble(int vectorBlockSize) {
		return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_DOUBLE);
	}

	/**
	 * Create an IAllocationSettings for the given parameters, without a swap directory, to store components of type <code>float</code>.
	 *
	 */
	public static IAllocationSettings createFloat(int vectorBlockSize) {
		return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_FLOAT);
	}

	/**
	 * Create an IAllocationSettings for the given parameters, without a swap directory, to store components of type <code>long</code>.
	 *
	 */
	public static IAllocationSettings createLong(int vectorBlockSize) {
		return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_LONG);
	}

	/**
	 * Create an IAllocationSettings for the given parameters, without a swap directory, to store components of type <code>int</code>.
	 *
	 */
	public static IAllocationSettings createInt(int vectorBlockSize) {
		return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_INT);
	}

	/**
	 * Create an IAllocationSettings for the given parameters, without a swap directory and no fixed block size, to store objects.
	 *
	 */
	public static IAllocationSettings createObject() {
		// A block size of -1 marks "no fixed block size". It still takes part in equals and
		// hashCode, so all createObject results share one id.
		return new VectorsAllocationSettings(null, -1, Types.TYPE_OBJECT);
	}





	@Override
	public String toString() {
		// Only the id is printed. Two settings with equal fields print the same text.
		return "VectorsAllocationSettings(id=" + this.getId() + ")";
	}


}
