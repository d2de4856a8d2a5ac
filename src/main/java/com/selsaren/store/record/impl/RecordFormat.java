package com.selsaren.store.record.impl;

import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.ITable;
import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.trove.impl.QObjectIntMap;
import com.selsaren.util.impl.QfsToStringBuilder;

import gnu.trove.map.TObjectIntMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class representing data fields and from which {@link Record} can be created.
 */
public class RecordFormat implements IByteRecordFormat {

	protected static final int FLAG_STRING_NULL = 1;

	/** Field names */
	protected List<String> fieldNames;
	/** Field types */
	protected int[] types;
	/** Field content classes */
	protected Class<?>[] contentClasses;

	/**
	 * Maps the global field index to local field indexes.
	 */
	protected int[] fieldMap;

	/**
	 * Maps positions from the storage (primitive data or object data) to the global field index (tuple index).
	 */
	protected int[] reverseFieldMap;

	/**
	 * For a primitive field of id [i], gives the start offset in the primitive data segment.
	 */
	protected int[] primitiveFieldOffsets;

	/**
	 * Number of bytes of the primitive data segment.
	 */
	protected int primitiveDataSize;

	protected int objectFieldCount;
	protected int primitiveFieldCount;
	protected int nullFlagsSize;

	/** One handler per field, used to read and write the record data */
	protected transient ARecordFieldHandler[] fieldHandlers;
	/** Default values */
	protected Object[] defaultValues;
	protected transient volatile TObjectIntMap<String> fieldIndexes;

	public RecordFormat() {
		// Keep public for Externalizable
	}

	/**
	 * Creates a record format with the given fields. The default values are set to null by default.
	 *
	 * @param fieldNames the names of each field
	 * @param types      the type of each field
	 * @throws IllegalArgumentException if fieldNames and types do note have the same length
	 */
	public RecordFormat(final String[] fieldNames, final int... types) {
		this(fieldNames, new Object[types.length], new Class<?>[types.length], types);
	}

	/**
	 * @param fieldNames
	 * @param defaultValues
	 * @param types
	 * @throws IllegalArgumentException if fieldNames and types do note have the same length (or not the same length as default values)
	 */
	public RecordFormat(final String[] fieldNames, final Object[] defaultValues, final int... types) throws IllegalArgumentException {
		this(fieldNames, defaultValues, new Class<?>[types.length], types);
	}

	/**
	 * @param fieldNames
	 * @param defaultValues
	 * @param contentClasses
	 * @param types
	 * @throws IllegalArgumentException if fieldNames and types do note have the same length (or not the same length as default values)
	 */
	public RecordFormat(final String[] fieldNames,
			final Object[] defaultValues,
			final Class<?>[] contentClasses,
			final int... types) throws IllegalArgumentException {
		assert fieldNames != null;
		this.fieldNames = Arrays.asList(fieldNames);
		this.defaultValues = defaultValues;
		this.contentClasses = contentClasses;
		this.initialize(types);

		// Make sure we have the same length
		if (fieldNames.length != this.types.length) {
			throw new IllegalArgumentException("Types and field names arrays have not the same length (" + types.length + " and " + fieldNames.length + ").");
		}
		// Make sure we have the same length
		if (defaultValues.length != this.types.length) {
			throw new IllegalArgumentException("Types and default values arrays have not the same length (" + types.length + " and " + defaultValues.length + ").");
		}
	}

	/**
	 * Rebuilds every derived layout from the given types, and both the constructor and
	 * readExternal rely on it. It reads defaultValues and contentClasses, so those must already be
	 * set and have at least types.length entries. Primitive fields get the low storage slots, in
	 * field order, and object fields follow. For example, types (int, String, double) give
	 * fieldMap [0, 2, 1] and reverseFieldMap [0, 2, 1].
	 */
	protected void initialize(final int[] notPhysicalTypes) {
		int primitiveDataSize = 0;
		int primitiveFieldCount = 0;
		int objectFieldCount = 0;

		// CONVERT THE TYPES
		final int[] types = new int[notPhysicalTypes.length];
		for (int i = 0; i < types.length; i++) {
			// Stores the physical type alongside the given type. All later layout decisions, such
			// as storedAsPrimitive and getLength, use the converted value.
			types[i] = Types.addPhysicalType(notPhysicalTypes[i]);
		}

		// SET UP THE FIELD MAPS
		final int[] fieldMap = new int[types.length];
		final int[] reverseFieldMap = new int[types.length];
		for (final int type : types) {
			if (Types.storedAsPrimitive(type)) {
				primitiveFieldCount++;
			}
		}

		final int[] primitiveFieldOffsets = new int[primitiveFieldCount];
		// The first pass only sized primitiveFieldOffsets. The count restarts here so it can serve
		// as the running primitive slot index.
		primitiveFieldCount = 0;
		// Primitive fields take the low indexes
		for (int c = 0; c < types.length; c++) {
			final int type = types[c];
			if (Types.storedAsPrimitive(type)) {
				fieldMap[c] = primitiveFieldCount;
				reverseFieldMap[primitiveFieldCount] = c;
				// Each offset is the sum of the lengths of the earlier primitive fields. With
				// lengths 4 and 8, the offsets are 0 and 4 and primitiveDataSize becomes 12.
				primitiveFieldOffsets[primitiveFieldCount] = primitiveDataSize;
				primitiveFieldCount++;
				primitiveDataSize += Types.getLength(type);
			}
		}

		// Object fields follow, came right next to the primitive ones
		for (int c = 0; c < types.length; c++) {
			final int type = types[c];
			if (!Types.storedAsPrimitive(type)) {
				// Object slots start right after the primitive ones, so storage position p is an
				// object slot exactly when p >= primitiveFieldCount.
				fieldMap[c] = primitiveFieldCount + objectFieldCount;
				reverseFieldMap[primitiveFieldCount + objectFieldCount] = c;
				objectFieldCount++;
			}
		}

		// Set all the fields that can be set at once
		this.types = types;
		this.fieldMap = fieldMap;
		this.reverseFieldMap = reverseFieldMap;
		this.primitiveFieldOffsets = primitiveFieldOffsets;
		this.primitiveDataSize = primitiveDataSize;
		this.objectFieldCount = objectFieldCount;
		this.primitiveFieldCount = primitiveFieldCount;
		this.nullFlagsSize = Record.nullFlagsSize(primitiveFieldCount);

		// Create field handlers
		final ARecordFieldHandler[] fieldHandlers = new ARecordFieldHandler[types.length];
		for (int c = 0; c < types.length; c++) {
			// Handlers are created only after all layout fields are assigned, because
			// createHandler receives this format and may read those fields.
			fieldHandlers[c] = ARecordFieldHandler.createHandler(this, c, defaultValues[c]);
		}
		this.fieldHandlers = fieldHandlers;
		for (int i = 0; i < types.length; i++) {
			// A null content class is filled in from the type and written into the caller's array,
			// which is not copied.
			if (this.contentClasses[i] == null) {
				this.contentClasses[i] = Types.getTypeClass(types[i]);
			}
		}

	}


	@Override
	public int getFieldCount() {
		return this.types.length;
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.fieldNames.get(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return Collections.unmodifiableList(this.fieldNames);
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		// Lazily builds the name-to-index map with double-checked locking. The volatile field
		// makes sure a thread that sees the map also sees all of its entries, because publication
		// happens only after filling.
		TObjectIntMap<String> fieldIdx = this.fieldIndexes;
		if (fieldIdx == null) {
			synchronized (this) {
				// Init in sync block so that it is thread safe (as reference assignation is atomic)
				fieldIdx = this.fieldIndexes;
				if (fieldIdx == null) {
					final int fieldCount = getFieldCount();
					// A missing name yields -1. With duplicate names, the last index wins.
					fieldIdx = new QObjectIntMap<>(-1, fieldCount);

					for (int f = 0; f < fieldCount; f++) {
						fieldIdx.put(getFieldName(f), f);
					}
					this.fieldIndexes = fieldIdx;
				}
			}
		}
		// The name map is never rebuilt, and readExternal does not reset it, since it is transient
		// and starts null after deserialization.
		return fieldIdx.get(fieldName);
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.types[fieldIndex];
	}


	@Override
	public IFieldType getFieldType(final int fieldIndex) {
		return FieldType.getEquivalentFieldType(getType(fieldIndex), getContentClass(fieldIndex), getDefault(fieldIndex));
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.contentClasses[fieldIndex];
	}


	@Override
	public Object getDefault(final int fieldIndex) {
		return defaultValues[fieldIndex];
	}

	@Override
	public boolean useDefault(final int fieldIndex, final Object value) {
		// Default value is null or must be replaced
		if (value == null) {
			return true;
		}

		// OR this is an empty string and it is not supported for the underlying field type.
		if ("".equals(value)) {
			final int fieldType = getType(fieldIndex);
			assert Types.getContentType(fieldType) == 144;
			return !Types.supportEmptyString(fieldType);
		}

		assert hasValidToString(fieldIndex, value) : "Field " + fieldIndex + " received a value with null or empty toString: " + value;
		return false;
	}

	protected boolean hasValidToString(final int fieldIndex, final Object value) {
		final int fieldType = getType(fieldIndex);
		// Only asserted, so it has no effect without -ea. The value is rejected when its text form
		// is null or empty on a type that forbids empty strings.
		if (Types.getContentType(fieldType) == 128) {
			if (!Types.supportEmptyString(fieldType)) {
				final String toString = value.toString();

				if (toString == null || toString.isEmpty()) {
					//Special case for empty string
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This is the faster method to write the default value to a record.
	 *
	 * @param record
	 * @param fieldIndex
	 */
	@Override
	public void writeDefault(final IWritableRecord record, final int fieldIndex) {
		assert this.equals(record.getFormat());
		fieldHandlers[fieldIndex].writeDefault((Record) record);
	}

	/**
	 * Fills a record block with default value for a given field.
	 * This method is faster than doing something alike:
	 * <pre>
	 * for(...) {
	 * 		if (useDefault(fieldIndex)) {
	 *			writeDefault(recordBlock.getWritableRecord(pos), fieldIndex);
	 *   	}
	 * }
	 * </pre>
	 * <p>
	 *
	 * @param recordBlock
	 * @param fieldIndex
	 * @param fromRows
	 * @param numRows
	 */
	@Override
	public int writeDefault(final IWritableRecordBlock<?> recordBlock, final int fieldIndex, final int[] fromRows, final int numRows) {
		assert this.equals(recordBlock.getRecordFormat()) : "Record formats should be identical.\n" + this + "\n" + recordBlock.getRecordFormat();

		int actualRowCount = 0;
		final ARecordFieldHandler handler = this.fieldHandlers[fieldIndex];
		// A row whose fromRows entry is Integer.MAX_VALUE gets the default. Every other row is
		// left untouched and counted in the returned value.
		for (int r = 0; r < numRows; r++) {
			// Only copy data if the value should be written with default
			if (fromRows[r] == Integer.MAX_VALUE) {
				recordBlock.writeStarted(r);
				handler.transferDefault(recordBlock, r, fieldIndex);
				recordBlock.writeComplete(r);
			} else {
				actualRowCount++;
			}
		}

		return actualRowCount;
	}

	@Override
	public Record newRecord() {
		return new Record(this);
	}

	/**
	 * Creates a {@link Record} with the given values.
	 *
	 * @param tuple
	 * @return the new created tuple
	 * @throws IllegalArgumentException if the tuple does not match this format
	 */
	@Override
	public Record newRecord(final Object... tuple) {
		if (tuple.length != this.types.length) {
			throw new IllegalArgumentException("Incorrect tuple length: " + tuple.length + ", expected record length: " + this.types.length);
		}
		try {
			// Handler failures are rewrapped with the whole tuple in the message. Values already
			// written to the discarded record are lost.
			final Record record = this.newRecord();
			for (int c = 0; c < tuple.length; c++) {
				writeObject(record, c, tuple[c]);
			}
			return record;
		} catch (final ClassCastException | IllegalArgumentException exception) {
			throw new IllegalArgumentException("Type issue when writing the record : ["
					+ Arrays.stream(tuple).map(String::valueOf).collect(Collectors.joining(", "))
					+ "] : " + exception.getMessage(), exception);
		}
	}

	// READ METHODS

	protected ARecordFieldHandler getFieldHandler(final int fieldIndex) {
		return fieldHandlers[fieldIndex];
	}

	protected boolean readBoolean(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readBoolean(record);
	}

	protected int readInt(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readInt(record);
	}

	protected long readLong(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readLong(record);
	}

	protected float readFloat(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readFloat(record);
	}

	protected double readDouble(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readDouble(record);
	}

	protected Object readObject(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].read(record);
	}

	protected boolean isNull(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].isNull(record);
	}

	protected int readHashCode(final Record record, final int fieldIndex) {
		return fieldHandlers[fieldIndex].readHashCode(record);
	}


	/**
	 * Reads the nullness flag at the given flag index.
	 *
	 * @param nulls the array of data
	 * @param flag  the index of the flag to read
	 * @return the value of the flag at the given position
	 */
	public static boolean readFlag(final byte[] nulls, final int flag) {
		// Flags are packed eight per byte, with the low bit first. Flag 10 is bit 2 of byte 1.
		return (nulls[flag >>> 3] & (1 << (flag & 7))) != 0;
	}

	/**
	 * Writes the nullness flag at the given flag index.
	 *
	 * @param nulls the array of data
	 * @param flag  the index of the flag to write
	 * @param value the value of the nullness flag
	 */
	public static void writeFlag(final byte[] nulls, final int flag, final boolean value) {
		if (value) {
			// Need to do a bit-wise or for this value.
			nulls[flag >>> 3] |= (1 << ((flag & 7)));
		} else {
			// Need to set to 0.
			nulls[flag >>> 3] &= ~(1 << ((flag & 7)));
		}
	}

	// WRITE METHODS

	protected void writeBoolean(final Record record, final int fieldIndex, final boolean value) {
		fieldHandlers[fieldIndex].writeBoolean(record, value);
	}

	protected void writeInt(final Record record, final int fieldIndex, final int value) {
		fieldHandlers[fieldIndex].writeInt(record, value);
	}

	protected void writeLong(final Record record, final int fieldIndex, final long value) {
		fieldHandlers[fieldIndex].writeLong(record, value);
	}

	protected void writeFloat(final Record record, final int fieldIndex, final float value) {
		fieldHandlers[fieldIndex].writeFloat(record, value);
	}

	protected void writeDouble(final Record record, final int fieldIndex, final double value) {
		fieldHandlers[fieldIndex].writeDouble(record, value);
	}

	protected void writeObject(final Record record, final int fieldIndex, final Object value) {
		fieldHandlers[fieldIndex].write(record, value);
	}

	// DATA TRANSFER

	protected void transfer(final Record record, final IRecordAcceptor acceptor) {
		final int length = getFieldCount();
		acceptor.transferStarted(length);
		for (int i = 0; i < length; i++) {
			fieldHandlers[i].transfer(record, acceptor, i);
		}
		acceptor.transferComplete();
	}

	protected void transfer(final Record record, final Object[] tuple) {
		final int length = getFieldCount();
		for (int i = 0; i < length; i++) {
			tuple[i] = fieldHandlers[i].read(record);
		}
	}

	protected void fillRecordWithTableRow(final Record record, final ITable sourceTable, final int rowId, final int[] columnIds) {
		final int length = getFieldCount();
		for (int i = 0; i < length; i++) {
			fieldHandlers[i].transferFrom(sourceTable, columnIds[i], rowId, record);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fieldNames.hashCode();
		result = prime * result + Arrays.hashCode(this.types);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RecordFormat other = (RecordFormat) obj;
		// Test field names to be sure that they are exactly the same.
		// Content class is not tested because is completed when field type is not generic: see FieldType.
		if (!this.fieldNames.equals(other.fieldNames)) {
			return false;
		}

		return Arrays.equals(this.types, other.types);
	}

	protected boolean canObjectBeSerializedViaUtf(final int objectFieldId) {
		// Converts an object slot number into its global field index by skipping the primitive
		// slots.
		return canFieldBeSerializedViaUtf(this.reverseFieldMap[objectFieldId + this.primitiveFieldCount]);
	}

	protected boolean canFieldBeSerializedViaUtf(final int fieldIndex) {
		// UTF encoding is used only when the physical type is the string one. Other object fields
		// use Java serialization.
		return Types.getPhysicalType(getType(fieldIndex)) == 144;
	}

	public Record fetch(final ObjectInput in) throws IOException, ClassCastException, ClassNotFoundException {
		final Record record = newRecord();
		// Reads the primitive bytes, then the null flags, then each object in slot order. This
		// must mirror dump exactly.
		in.readFully(record.primitiveData);
		in.readFully(record.nulls);
		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; i++) {
				record.objectData[i] = fetchObject(in, canObjectBeSerializedViaUtf(i));
			}
		}
		return record;
	}

	public void dump(final Record record, final ObjectOutput out) throws IOException {
		// The primitive bytes and the null flags are written only when primitiveDataSize is
		// non-zero. Yet fetch always reads both arrays, so the two stay in step only when those
		// arrays are empty for such formats.
		if (this.primitiveDataSize != 0) {
			out.write(record.primitiveData);
			out.write(record.nulls);
		}
		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; i++) {
				final Object toWrite = record.objectData[i];
				// A non-String value in a UTF-encoded field makes dumpObject return false. That is
				// turned into a ClassCastException naming the field, and any bytes already written
				// for earlier slots remain in the stream.
				if (!dumpObject(out, toWrite, canObjectBeSerializedViaUtf(i))) {
					throw new ClassCastException("The value " + toWrite + " of type " + toWrite.getClass().getName()
							+ " cannot be cast to String." + "Exception thrown when logging the tuple: "
							+ Arrays.toString(record.objectData) + ", incorrect type in field: "
							+ record.getFormat().getFieldName(this.reverseFieldMap[i + this.primitiveFieldCount]));
				}
			}
		}
	}

	protected Object fetchObject(final ObjectInput in, final boolean canBeSerializedViaUtf) throws IOException, ClassNotFoundException {
		if (canBeSerializedViaUtf) {
			// Assumes a String, because we don't store anything else.
			// Test if this was a stored null
			final byte flag = in.readByte();
			// A marker byte comes before every UTF string: FLAG_STRING_NULL for null, 0 otherwise.
			// This is needed because writeUTF cannot encode null.
			if ((flag & FLAG_STRING_NULL) != 0) {
				return null;
			}
			return in.readUTF();
		} else {
			return in.readObject();
		}
	}

	protected boolean dumpObject(final ObjectOutput out, final Object toWrite, final boolean canBeSerializedViaUtf)
			throws IOException {
		if (canBeSerializedViaUtf) {
			if (toWrite == null) {
				out.writeByte(FLAG_STRING_NULL);
			} else if (toWrite instanceof String) {
				out.writeByte(0);
				out.writeUTF((String) toWrite);
			} else {
				return false;
			}
		} else {
			out.writeObject(toWrite);
		}
		return true;
	}

	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("Fields", Arrays.asList(this.fieldNames))
				.toString();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Layout: the field count, then the default array, then for each field its type, name and
		// content class. readExternal reads the same sequence, and the order must not change.
		out.writeInt(this.types.length);
		out.writeObject(this.defaultValues);
		for (int t = 0; t < types.length; t++) {
			out.writeInt(types[t]);
			out.writeUTF(this.fieldNames.get(t));
			out.writeObject(this.contentClasses[t]);
		}
	}

	// SERIALIZATION
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final int length = in.readInt();
		this.defaultValues = (Object[]) in.readObject();
		final int[] types = new int[length];
		this.fieldNames = new ArrayList<>(length);
		this.contentClasses = new Class[length];
		for (int t = 0; t < types.length; t++) {
			types[t] = in.readInt();
			this.fieldNames.add(in.readUTF());
			this.contentClasses[t] = (Class) in.readObject();
		}
		// Every derived map and handler is recomputed here, since fieldHandlers is transient. The
		// stored types may already include the physical bits, and initialize applies
		// addPhysicalType to them again.
		this.initialize(types);
	}

}
