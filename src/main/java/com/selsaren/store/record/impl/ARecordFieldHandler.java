/*
 * Reads and writes each field of a record format, either in a single record or in one row of a
 * block. Object and String fields occupy slots in an object array. Primitive fields are encoded
 * into a byte array through PrimitiveEncoding, and nullable primitives also keep one flag per
 * field in a separate null-flag array. The base class throws UnsupportedOperationException from
 * every typed accessor, and each subclass overrides those its storage type can serve, widening
 * narrower inputs into its own type. createHandler picks the subclass from the field's physical
 * type and nullability and converts the default value that writeDefault and transferDefault later
 * emit.
 */
package com.selsaren.store.record.impl;

import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.ITable;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IWritableByteRecord;
import com.selsaren.store.record.reader.impl.PrimitiveEncoding;

/**
 * Handler that reads and writes a given type of field values in a record or a record block.
 */
public abstract class ARecordFieldHandler {

	/**
	 * Shared layout of the record. Subclasses read fieldMap, the field counts, the offsets and the
	 * data sizes from it when constructed, and block access reads it again on each call to compute
	 * row positions.
	 */
	protected final RecordFormat format;
	
	protected ARecordFieldHandler(RecordFormat format){
		this.format = format;
	}
	
	/**
	 * Returns true if the value is null (applies to both object and primitive implementations)
	 * 
	 * @param record
	 * @return
	 */
	public boolean isNull(IByteRecord record){
		// Every accessor in this base class fails with UnsupportedOperationException and names the
		// handler through its toString, so a subclass answers only the calls it overrides. Every
		// handler subclass in this file overrides isNull.
		throw new UnsupportedOperationException("isNull() not implemented by " + this);
	}

	/**
	 * Returns true if the nth value of the block is null (applies to both object and primitive implementations).
	 * 
	 * @param block
	 * @param row
	 * @return
	 */
	public boolean isNull(IByteRecordBlock block, int row){
		// Block variants take a row within the block. The subclasses turn that row into a position
		// through getObjectPosition or getOffset(int).
		throw new UnsupportedOperationException("Block isNull() not implemented by " + this);
	}
	
	/**
	 * Reads the given field value from the given record or returns null if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException if not implemented by the handler
	 */
	public Object read(IByteRecord record){
		// Generic boxed read. Primitive subclasses narrow the return type covariantly to Boolean,
		// Integer and so on, and the nullable ones return null when the field's null flag is set.
		throw new UnsupportedOperationException("read() not implemented by " + this);
	}

	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException
	 */
	public Object read(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block read() not implemented by " + this);
	}
	
	/**
	 * Reads a boolean field value from the given record. The behavior is undefined if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException for non-boolean primitive implementations
	 */
	public boolean readBoolean(IByteRecord record){
		throw new UnsupportedOperationException("readBoolean() not implemented by " + this);
	}
	
	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException for non-boolean primitive implementations
	 */
	public boolean readBoolean(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block readBoolean() not implemented by " + this);
	}
	
	/**
	 * Reads an integer field value from the given record. The behavior is undefined if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException for non-int primitive implementations
	 */
	public int readInt(IByteRecord record){
		// The int handlers decode natively. ObjectHandler instead casts the stored object to
		// Integer.
		throw new UnsupportedOperationException("readInt() not implemented by " + this);
	}
	
	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException for non-int primitive implementations
	 */
	public int readInt(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block readInt() not implemented by " + this);
	}
	
	/**
	 * Reads a long field value from the given record. Casting is applied automatically if the field type is an int.
	 * The behavior is undefined if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException for primitive implementations other than int and long
	 */
	public long readLong(IByteRecord record){
		// Int handlers answer this by widening readInt. ObjectHandler casts to Long, so an Integer
		// stored there is not widened and throws ClassCastException.
		throw new UnsupportedOperationException("readLong() not implemented by " + this);
	}
	
	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException for primitive implementations other than int and long
	 */
	public long readLong(IByteRecordBlock block, int row){
		throw new UnsupportedOperationException("Block readLong() not implemented by " + this);
	}
	
	/**
	 * Reads a float field value from the given record. Casting is applied automatically if the field type is an int or a long.
	 * The behavior is undefined if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException for boolean and double primitive implementations
	 */
	public float readFloat(IByteRecord record){
		// Widening from int or long to float can round: a stored 16777217 comes back as
		// 16777216.0f.
		throw new UnsupportedOperationException("readFloat() not implemented by " + this);
	}

	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException for boolean and double primitive implementations
	 */
	public float readFloat(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block readFloat() not implemented by " + this);
	}
	
	/**
	 * Reads a double field value from the given record. Casting is applied automatically if the field type is an int, a long or a float.
	 * The behavior is undefined if the value is null.
	 * 
	 * @param record
	 * @return
	 * @exception UnsupportedOperationException for boolean primitive implementations
	 */
	public double readDouble(IByteRecord record){
		// Every numeric primitive handler here widens its own read to double. ObjectHandler
		// accepts any Number through doubleValue.
		throw new UnsupportedOperationException("readDouble() not implemented by " + this);
	}

	/**
	 * 
	 * @param block
	 * @param row
	 * @return
	 * @exception UnsupportedOperationException for boolean primitive implementations
	 */
	public double readDouble(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block readDouble() not implemented by " + this);
	}
	
	/**
	 * Reads the hashcode of a field value from the given record.
	 * 
	 * @param record
	 * @return
	 */
	public int readHashCode(IByteRecord record){
		// Handlers that can hold null return 0 for a null value. Primitive values are hashed
		// through PrimitiveEncoding.hashCode on the decoded value, so records and blocks hash a
		// value the same way.
		throw new UnsupportedOperationException("readHashCode() not implemented by " + this);
	}

	/**
	 * Reads the hashcode of a field value from the given block.
	 * 
	 * @param block
	 * @param row
	 * @return
	 */
	public int readHashCode(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block readHashCode() not implemented by " + this);
	}

	/**
	 * Writes the generic default value in the corresponding field of the given record
	 * @param record
	 */
	public void writeDefault(IByteRecord record){
		// Each subclass writes its constructor's defaultValue through its own write path. With a
		// null default, a nullable handler therefore sets the null flag instead of storing a
		// value.
		throw new UnsupportedOperationException("writeDefault() not implemented by " + this);
	}

	/**
	 * Writes the default value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 */
	public void writeDefault(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException("Block writeDefault() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException if not implemented by the handler
	 */
	public void write(IByteRecord record, Object value){
		// Primitive subclasses unbox through a cast to Boolean or Number. A null value therefore
		// throws NullPointerException on the non-nullable handlers, and a value of the wrong type
		// throws ClassCastException.
		throw new UnsupportedOperationException("write() not implemented by " + this);
	}

	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void write(IByteRecordBlock block, int row, Object value) {
		throw new UnsupportedOperationException("Block write() not implemented by " + this);
	}

	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException for non boolean primitive implementations and string implementations
	 */
	public void writeBoolean(IByteRecord record, boolean value){
		// Boolean writes are accepted by the boolean handlers and by ObjectHandler, which stores a
		// boxed Boolean.
		throw new UnsupportedOperationException("writeBoolean() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
		throw new UnsupportedOperationException("Block writeBoolean() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException for boolean primitive implementations and string implementations
	 */
	public void writeInt(IByteRecord record, int value){
		// The long, float and double handlers accept an int by converting it into their own
		// storage type.
		throw new UnsupportedOperationException("writeInt() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void writeInt(IByteRecordBlock block, int row, int value) {
		throw new UnsupportedOperationException("Block writeInt() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException for boolean and int primitive implementations and string implementations
	 */
	public void writeLong(IByteRecord record, long value){
		// The float handlers take a long by converting it to float, which loses precision above
		// 2^24 in magnitude.
		throw new UnsupportedOperationException("writeLong() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void writeLong(IByteRecordBlock block, int row, long value) {
		throw new UnsupportedOperationException("Block writeLong() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException for boolean, int and long primitive implementations and string implementations
	 */
	public void writeFloat(IByteRecord record, float value){
		// Besides the float handlers, the double handlers and ObjectHandler accept a float. The
		// double handlers widen it exactly, and ObjectHandler stores a boxed Float.
		throw new UnsupportedOperationException("writeFloat() not implemented by " + this);
	}

	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void writeFloat(IByteRecordBlock block, int row, float value) {
		throw new UnsupportedOperationException("Block writeFloat() not implemented by " + this);
	}

	/**
	 * Writes the given value in the corresponding field of the given record.
	 * 
	 * @param record
	 * @param value
	 * @exception UnsupportedOperationException for non double primitive implementations and string implementations
	 */
	public void writeDouble(IByteRecord record, double value){
		throw new UnsupportedOperationException("writeDouble() not implemented by " + this);
	}
	
	/**
	 * Writes the given value in the nth block entry at the corresponding field of the given block
	 * @param block
	 * @param row
	 * @param value
	 */
	public void writeDouble(IByteRecordBlock block, int row, double value) {
		throw new UnsupportedOperationException("Block writeDouble() not implemented by " + this);
	}
	
	/**
	 * Transfers the default value to the given column of the given table
	 * 
	 * @param table
	 * @param row
	 * @param columnIndex
	 */
	public abstract void transferDefault(IWritableTable table, int row, int columnIndex);

	/**
	 * Transfers the field value of the given record to the given acceptor.
	 * 
	 * @param record
	 * @param acceptor
	 * @param destinationIndex
	 */
	public abstract void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex);

	/**
	 * Transfers the value at the given row and column of the given table to the given record
	 * 
	 * @param table
	 * @param columnIndex
	 * @param index row index
	 * @param record
	 */
	protected abstract void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record);
	
	/**
	 * Handler for object field values
	 */
	public static class ObjectHandler extends ARecordFieldHandler {

		/**
		 * Slot of this field among one record's object slots. The subtraction treats positions
		 * below primitiveFieldCount in fieldMap's numbering as the primitive fields.
		 */
		private final int offset;
		
		/**
		 * Stored as given and possibly null. writeDefault places this same reference into every
		 * record or row, so a mutable default object is shared between them.
		 */
		protected final Object defaultValue;

		/**
		 * 
		 * @param format
		 * @param fieldIndex
		 * @param defaultValue
		 */
		public ObjectHandler(RecordFormat format, int fieldIndex, Object defaultValue) {
			super(format);
			
			// Example: fieldMap[fieldIndex] = 7 with primitiveFieldCount = 5 gives offset 2, the
			// third object slot of each record.
			int index = format.fieldMap[fieldIndex];
			this.offset = index - format.primitiveFieldCount;
			this.defaultValue = defaultValue;
		}

		@Override
		public boolean isNull(IByteRecord record){
			// An object field is null exactly when its slot holds null. There is no separate null
			// flag for object fields.
			return read(record) == null;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			return null == read(block, row);
		}
		
		@Override
		public Object read(IByteRecord record) {
			// The record exposes a shared object array and its own starting offset, so this field
			// lives at that start plus the fixed per-field offset.
			return record.getObjectData()[record.getObjectDataOffset() + offset];
		}
		
		@Override
		public Object read(IByteRecordBlock block, int row) {
			// Block rows lie back to back in one object array. getObjectPosition turns the row
			// into an absolute slot.
			return block.getObjectData()[getObjectPosition(row)];
		}		

		@Override
		public boolean readBoolean(IByteRecord record) {
			// Unboxing the cast result means a null slot throws NullPointerException, and any
			// stored type other than Boolean throws ClassCastException.
			return (Boolean)read(record);
		}
		
		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			return (Boolean)read(block, row);
		}
		
		@Override
		public int readInt(IByteRecord record){
			// Same unboxing rules as readBoolean: the stored object must be an actual Integer, not
			// just any Number.
			return (Integer)read(record);
		}

		@Override
		public int readInt(IByteRecordBlock block, int row) {
			return (Integer)read(block, row);
		}
		
		@Override
		public long readLong(IByteRecord record){
			// A stored Integer is not widened here, because the cast needs an actual Long.
			return (Long)read(record);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return (Long)read(block, row);
		}
		
		@Override
		public float readFloat(IByteRecord record){
			// The stored object must be a Float. A Double or an Integer fails the cast.
			return (Float)read(record);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return (Float)read(block, row);
		}

		@Override
		public double readDouble(IByteRecord record){
			// Unlike the narrower readers, this accepts any Number and converts it through
			// doubleValue, so an Integer 3 reads as 3.0.
			return ((Number)read(record)).doubleValue();
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return ((Number)read(block, row)).doubleValue();
		}
	
		@Override
		public int readHashCode(IByteRecord record){
			// Null hashes to 0. Otherwise the stored object's own hashCode is returned.
			return isNull(record) ? 0 : read(record).hashCode();
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : read(block, row).hashCode();
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			// The default object reference itself goes into the slot.
			write(record, defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override
		public void write(IByteRecord record, Object value){
			// Accepts any object, including null, without a type check. The slot simply takes the
			// reference.
			record.getObjectData()[record.getObjectDataOffset() + offset] = value;
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			block.getObjectData()[getObjectPosition(row)] = value;
		}

		@Override
		public void writeBoolean(IByteRecord record, boolean value){
			// Primitive writes are boxed into wrapper objects, and readBoolean later unboxes the
			// same Boolean.
			write(record, Boolean.valueOf(value));
		}
		
		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			write(block, row, Boolean.valueOf(value));
		}
		
		@Override
		public void writeInt(IByteRecord record, int value){
			// Stored as an Integer, so reading it back with readLong fails the Long cast. Read it
			// with readInt or readDouble instead.
			write(record, Integer.valueOf(value));
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			write(block, row, Integer.valueOf(value));
		}
		
		@Override
		public void writeLong(IByteRecord record, long value){
			// Stored as a Long. Only readLong and readDouble can read it back, since readInt's
			// cast needs an Integer.
			write(record, Long.valueOf(value));
		}
		
		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			write(block, row, Long.valueOf(value));
		}
	
		@Override
		public void writeFloat(IByteRecord record, float value){
			// Stored as a Float. readDouble widens it through Number.doubleValue.
			write(record, Float.valueOf(value));
		}
		
		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			write(block, row, Float.valueOf(value));
		}
		
		@Override
		public void writeDouble(IByteRecord record, double value){
			write(record, Double.valueOf(value));
		}
		
		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			write(block, row, Double.valueOf(value));
		}

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Writes the default through the table's generic object write. No typed variant exists
			// for arbitrary objects.
			table.write(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The value, null included, is handed over as an object.
			acceptor.write(destinationIndex, read(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Table reads take the row first and then the column, so index is the row here.
			write(record, table.read(index, columnIndex));
		}
		
		/**
		 * Returns the position in a block object data array of the nth object of this field
		 * @param row
		 * @return
		 */
		protected int getObjectPosition(int row) {
			// Rows repeat every objectFieldCount slots. With offset 2, objectFieldCount 3 and row
			// 4, the slot is 2 + 3 * 4 = 14.
			return offset + format.objectFieldCount * row;
		}
		
	}
	
	/**
	 * Handler for String field values
	 */
	public static class StringFieldHandler extends ARecordFieldHandler {
		
		/**
		 * Computed as in ObjectHandler: the field's position from fieldMap minus
		 * primitiveFieldCount.
		 */
		private final int offset;

		/**
		 * May be null. createHandler passes null when no default is given, and writeDefault then
		 * stores null in the slot.
		 */
		protected final String defaultValue;

		/**
		 * 
		 * @param format format of the record
		 * @param fieldIndex index of the field of the format
		 * @param defaultValue default value for the field
		 */
		public StringFieldHandler(RecordFormat format, int fieldIndex, String defaultValue) throws IllegalArgumentException{
			super(format);
			
			int index = format.fieldMap[fieldIndex];
			this.offset = index - format.primitiveFieldCount;
			this.defaultValue = defaultValue;
		}
		
		@Override
		public boolean isNull(IByteRecord record){
			return read(record) == null;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			return null == read(block, row);
		}
		
		@Override
		public String read(IByteRecord record) {
			// Casting to String gives callers a covariant String return. A non-String placed in
			// the slot by other means would throw ClassCastException here.
			return (String)record.getObjectData()[record.getObjectDataOffset() + offset];
		}	
		
		@Override
		public String read(IByteRecordBlock block, int row) {
			return (String)block.getObjectData()[getObjectPosition(row)];
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Null hashes to 0. Otherwise String.hashCode is used, so equal strings hash the same
			// in records and in blocks.
			return isNull(record) ? 0 : read(record).hashCode();
		}
		
		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : read(block, row).hashCode();
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			write(record, defaultValue);
		}
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override
		public void write(IByteRecord record, Object value){
			// The type check runs before the store, so a rejected value leaves the slot's previous
			// content unchanged.
			checkInputType(value);
			
			record.getObjectData()[record.getObjectDataOffset() + offset] = value;
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			checkInputType(value);
			
			block.getObjectData()[getObjectPosition(row)] = value;
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Transfers the default as an object, null included.
			table.write(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			acceptor.write(destinationIndex, read(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// The table value goes through write, so a non-String cell is rejected by
			// checkInputType with IllegalArgumentException.
			write(record, table.read(index, columnIndex));
		}
		
		/**
		 * Checks that the given value is either null or of type String
		 * @param value
		 * @throws IllegalArgumentException
		 */
		protected void checkInputType(Object value) throws IllegalArgumentException{
			// Null passes and any String passes. An Integer 5 fails, and the message names the
			// value and java.lang.Integer.
			if(null != value && !(value instanceof String)){
				throw new IllegalArgumentException("A String field only accepts value of type String. Received: " + 
						value + " (type: " + value.getClass().getName() + ")");
			}
		}
		
		/**
		 * Returns the position in a block object data array of the nth object of this field
		 * @param row
		 * @return
		 */
		protected int getObjectPosition(int row) {
			// Same layout as ObjectHandler: slot = offset + objectFieldCount * row.
			return offset + format.objectFieldCount * row;
		}
	}
	
	/**
	 * Common handler to get information about primitive fields
	 */
	public static abstract class APrimitiveHandler extends ARecordFieldHandler {
	
		/**
		 * Position of the field in fieldMap's numbering. The nullable subclasses also use it as
		 * the field's flag position within one record's or row's null flags.
		 */
		protected final int index;

		/**
		 * Field index mapped back through reverseFieldMap. It is used only to fetch the field name
		 * for the messages in assertNotNull.
		 */
		protected final int logicalIndex;
		
		/**
		 * Byte offset of the field inside one record's primitive data, looked up by position in
		 * primitiveFieldOffsets.
		 */
		private final int offset;
		
		/**
		 * 
		 * @param format
		 * @param fieldIndex
		 */
		protected APrimitiveHandler(RecordFormat format, int fieldIndex){
			super(format);
			
			// index must be set first, because both the offset lookup and the reverse lookup are
			// keyed by it.
			this.index = format.fieldMap[fieldIndex];
			this.offset = format.primitiveFieldOffsets[index];
			this.logicalIndex = format.reverseFieldMap[index];
		}
		
		@Override
		public boolean isNull(IByteRecord record){
			// Non-nullable primitives keep no null flag and always hold a value, so this answer is
			// always false.
			return false;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			return false;
		}
		
		protected int getOffset(IByteRecord record){
			// Record form: the record's own start in the shared primitive array plus the field's
			// byte offset.
			return offset + record.getPrimitiveDataOffset();
		}

		/**
		 * Returns the absolute offset in a block primitive data array
		 * @param row
		 * @return
		 */
		protected int getOffset(int row) {
			// Block rows are primitiveDataSize bytes apart. With offset 8, primitiveDataSize 24
			// and row 3, the field starts at 8 + 3 * 24 = 80.
			return offset + row * format.primitiveDataSize;
		}
		
	}
	
	/**
	 * Handler of boolean primitive field values
	 */
	public static class PrimitiveBooleanHandler extends APrimitiveHandler {

		/**
		 * Written by writeDefault and transferDefault. createHandler supplies false when it gets a
		 * null default for a non-nullable field.
		 */
		protected final boolean defaultValue;

		public PrimitiveBooleanHandler(RecordFormat format, int fieldIndex, boolean defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Boolean read(IByteRecord record){
			// Boxes the decoded primitive, so this never returns null.
			return readBoolean(record);
		}
		
		@Override
		public Boolean read(IByteRecordBlock block, int row) {
			return readBoolean(block, row);
		}	

		@Override
		public boolean readBoolean(IByteRecord record){
			// Decoding is delegated to PrimitiveEncoding at the record's absolute byte offset for
			// this field.
			return PrimitiveEncoding.getBoolean(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getBoolean(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Hashes the decoded value. No null check is needed because isNull is always false for
			// this handler.
			return PrimitiveEncoding.hashCode(readBoolean(record));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(readBoolean(block, row));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			writeBoolean(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			writeBoolean(block, row, defaultValue);
		}	
		
		@Override
		public void write(IByteRecord record, Object value){
			// Unboxing a null value throws NullPointerException, since this field cannot represent
			// null.
			writeBoolean(record, (Boolean)value);
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			writeBoolean(block, row, (Boolean)value);
		}
		
		@Override
		public void writeBoolean(IByteRecord record, boolean value){
			PrimitiveEncoding.putBoolean(record.getPrimitiveData(), getOffset(record), value);
		}
		
		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			PrimitiveEncoding.putBoolean(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Uses the table's typed boolean write, so the default reaches the column without
			// boxing.
			table.writeBoolean(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeBoolean(destinationIndex, readBoolean(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			writeBoolean(record, table.readBoolean(index, columnIndex));
		}

	}
	
	/**
	 * Handler for integer primitive field values
	 */
	public static class PrimitiveIntHandler extends APrimitiveHandler {
		
		/**
		 * Zero when createHandler gets a null default for a non-nullable int field.
		 */
		protected final int defaultValue;
		
		public PrimitiveIntHandler(RecordFormat format, int fieldIndex, int defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Integer read(IByteRecord record){
			// Always returns a boxed value, never null.
			return readInt(record);
		}
		
		@Override
		public Integer read(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}

		@Override
		public int readInt(IByteRecord record){
			return PrimitiveEncoding.getInt(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public int readInt(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getInt(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public long readLong(IByteRecord record){
			// Widening from int to long is exact.
			return readInt(record);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public float readFloat(IByteRecord record){
			// int to float rounds large magnitudes: 16777217 reads back as 16777216.0f.
			return readInt(record);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public double readDouble(IByteRecord record){
			// Every int is exactly representable as a double.
			return readInt(record);
		}
		
		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			return PrimitiveEncoding.hashCode(readInt(record));
		}
		
		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(readInt(block, row));
		}			
		
		@Override
		public void writeDefault(IByteRecord record){
			writeInt(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			writeInt(block, row, defaultValue);
		}		
		
		@Override
		public void write(IByteRecord record, Object value){
			// Accepts any Number and truncates it through intValue. A Long 4294967297 (2^32 + 1)
			// stores as 1, and a Double 2.9 stores as 2.
			writeInt(record, ((Number)value).intValue());
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			writeInt(block, row, ((Number)value).intValue());
		}
		
		@Override
		public void writeInt(IByteRecord record, int value){
			// Encodes the int at the record's absolute byte offset for this field.
			PrimitiveEncoding.putInt(record.getPrimitiveData(), getOffset(record), value);
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			PrimitiveEncoding.putInt(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Typed int write into the table, so the default is not boxed.
			table.writeInt(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeInt(destinationIndex, readInt(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// The table itself decides how its cell is read as an int.
			writeInt(record, table.readInt(index, columnIndex));
		}
		
	}
	
	/**
	 * Handler for long primitive field values
	 */
	public static class PrimitiveLongHandler extends APrimitiveHandler {

		/**
		 * When the given default is null, createHandler passes the int literal 0, which this long
		 * parameter widens to 0L.
		 */
		protected final long defaultValue;
		
		public PrimitiveLongHandler(RecordFormat format, int fieldIndex, long defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}

		@Override
		public Long read(IByteRecord record){
			return readLong(record);
		}
		
		@Override
		public Long read(IByteRecordBlock block, int row) {
			return readLong(block, row);
		}

		@Override
		public long readLong(IByteRecord record){
			// Decodes the long stored at the field's absolute byte offset.
			return PrimitiveEncoding.getLong(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getLong(block.getPrimitiveData(), getOffset(row));
		}		
		
		@Override
		public float readFloat(IByteRecord record){
			// long to float can round: 16777217 reads as 16777216.0f.
			return readLong(record);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return readLong(block, row);
		}
		
		@Override
		public double readDouble(IByteRecord record){
			// long to double rounds above 2^53 in magnitude: 9007199254740993 reads back as
			// 9007199254740992.0.
			return readLong(record);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readLong(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			return PrimitiveEncoding.hashCode(readLong(record));
		}
		
		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(readLong(block, row));
		}		
		
		@Override
		public void writeDefault(IByteRecord record){
			writeLong(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			writeLong(block, row, defaultValue);
		}
		
		@Override
		public void write(IByteRecord record, Object value){
			// Converts any Number through longValue, so a Double 2.9 stores 2.
			writeLong(record, ((Number)value).longValue());
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			writeLong(block, row, ((Number)value).longValue());
		}
						
		@Override
		public void writeInt(IByteRecord record, int value){
			// Widens the int, so int writes land in the long slot with their value unchanged.
			writeLong(record, value);
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeLong(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord record, long value){
			PrimitiveEncoding.putLong(record.getPrimitiveData(), getOffset(record), value);
		}	
		
		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			PrimitiveEncoding.putLong(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// Hands the decoded long to the acceptor's typed writer.
			acceptor.writeLong(destinationIndex, readLong(record));
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeLong(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			writeLong(record, table.readLong(index, columnIndex));
		}		
		
	}
	
	/**
	 * Handler for float primitive field values
	 */
	public static class PrimitiveFloatHandler extends APrimitiveHandler {
		
		/**
		 * 0f when createHandler gets a null default for a non-nullable float field.
		 */
		protected final float defaultValue;

		public PrimitiveFloatHandler(RecordFormat format, int fieldIndex, float defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Float read(IByteRecord record){
			// Boxes the decoded float, so this never returns null.
			return readFloat(record);
		}

		@Override
		public Float read(IByteRecordBlock block, int row) {
			return readFloat(block, row);
		}		
		
		@Override
		public float readFloat(IByteRecord record){
			return PrimitiveEncoding.getFloat(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getFloat(block.getPrimitiveData(), getOffset(row));
		}
				
		@Override
		public double readDouble(IByteRecord record){
			// Widening float to double is exact, but the double keeps the float's rounding: 0.1f
			// reads as 0.10000000149011612.
			return readFloat(record);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readFloat(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			return PrimitiveEncoding.hashCode(readFloat(record));
		}
		
		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(readFloat(block, row));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			writeFloat(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			writeFloat(block, row, defaultValue);
		}
				
		@Override
		public void write(IByteRecord record, Object value){
			// Any Number is narrowed with floatValue, so a Double 0.1 is stored as the nearest
			// float.
			writeFloat(record, ((Number)value).floatValue());
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			writeFloat(block, row, ((Number)value).floatValue());
		}
			
		@Override
		public void writeInt(IByteRecord record, int value){
			// int to float conversion rounds above 2^24: 16777217 is stored as 16777216.
			writeFloat(record, value);
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeFloat(block, row, value);
		}
		
		@Override
		public void writeLong(IByteRecord record, long value){
			// long values are rounded to the nearest float in the same way.
			writeFloat(record, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			writeFloat(block, row, value);
		}		
		
		@Override
		public void writeFloat(IByteRecord record, float value){
			PrimitiveEncoding.putFloat(record.getPrimitiveData(), getOffset(record), value);
		}
		
		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			PrimitiveEncoding.putFloat(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Typed float write into the table, so the default is not boxed.
			table.writeFloat(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeFloat(destinationIndex, readFloat(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			writeFloat(record, table.readFloat(index, columnIndex));
		}
		
	}
	
	/**
	 * Handler for double primitive field values
	 */
	public static class PrimitiveDoubleHandler extends APrimitiveHandler {
		
		/**
		 * 0d when createHandler gets a null default for a non-nullable double field.
		 */
		protected final double defaultValue;

		public PrimitiveDoubleHandler(RecordFormat format, int fieldIndex, double defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Double read(IByteRecord record){
			return readDouble(record);
		}
		
		@Override
		public Double read(IByteRecordBlock block, int row) {
			return readDouble(block, row);
		}	

		@Override
		public double readDouble(IByteRecord record){
			// Decodes the double stored at the field's absolute byte offset.
			return PrimitiveEncoding.getDouble(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getDouble(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			return PrimitiveEncoding.hashCode(readDouble(record));
		}
		
		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(readDouble(block, row));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			writeDouble(record, defaultValue);
		}	
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			writeDouble(block, row, defaultValue);
		}	
		
		@Override
		public void write(IByteRecord record, Object value){
			// doubleValue converts any Number. A Long above 2^53 in magnitude is rounded.
			writeDouble(record, ((Number)value).doubleValue());
		}		

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			writeDouble(block, row, ((Number)value).doubleValue());
		}
		
		@Override
		public void writeInt(IByteRecord record, int value) {
			// Every int fits a double exactly.
			writeDouble(record, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeDouble(block, row, value);
		}
		
		@Override
		public void writeLong(IByteRecord record, long value) {
			// long values above 2^53 in magnitude round: 9007199254740993 is stored as
			// 9007199254740992.
			writeDouble(record, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			writeDouble(block, row, value);
		}
		
		@Override
		public void writeFloat(IByteRecord record, float value) {
			// Widening float to double is exact.
			writeDouble(record, value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			writeDouble(block, row, value);
		}
		
		@Override
		public void writeDouble(IByteRecord record, double value){
			PrimitiveEncoding.putDouble(record.getPrimitiveData(), getOffset(record), value);
		}	
	
		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			PrimitiveEncoding.putDouble(block.getPrimitiveData(), getOffset(row), value);
		}	
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeDouble(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// Hands the decoded double to the acceptor's typed writer.
			acceptor.writeDouble(destinationIndex, readDouble(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			writeDouble(record, table.readDouble(index, columnIndex));
		}
		
	}
	
	/**
	 * Common handler to get information about primitive nullable fields
	 */
	public static abstract class APrimitiveNullableHandler extends APrimitiveHandler{
			
		/**
		 * 
		 * @param format
		 * @param fieldIndex
		 */
		protected APrimitiveNullableHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}
		
		@Override
		public boolean isNull(IByteRecord record){
			// The record gives its null flags' start as a byte offset, and shifting left by 3
			// counts it in flags at 8 per byte. The field's index then picks its flag: with
			// nullFlagsOffset 4 and index 5, the flag is at 32 + 5 = 37.
			return RecordFormat.readFlag(record.getNullFlags(), (record.getNullFlagsOffset() << 3) + index);
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			// Each block row owns nullFlagsSize bytes of flags. With nullFlagsSize 2, row 3 starts
			// at flag 3 * 16 = 48, and index 5 lands on flag 53.
			int offset = (row * (format.nullFlagsSize << 3));
			return RecordFormat.readFlag(block.getNullFlags(), offset + index);
		}
		
		/**
		 * Sets the null flag of the field corresponding to the handler
		 * @param record
		 * @param status
		 */
		public void setNullFlag(IByteRecord record, boolean status){
			// Uses the same flag position as isNull(record), so the flag set here is exactly the
			// one isNull reads.
			RecordFormat.writeFlag(record.getNullFlags(), (record.getNullFlagsOffset() << 3) + index, status);			
		}
		
		/**
		 * Sets the null flag of the nth occurrence of the field corresponding to the handler
		 * @param block
		 * @param row
		 * @param status
		 */
		public void setNullFlag(IByteRecordBlock block, int row, boolean status) {
			int offset = (row * (format.nullFlagsSize << 3));
			// Same row arithmetic as isNull(block, row), so the two always address the same flag.
			RecordFormat.writeFlag(block.getNullFlags(), offset + index, status);			
		}
		
		/**
		 * Guards typed primitive reads. A null entry's bytes still decode, so without this check a
		 * null would read as the zero that write(null) stored.
		 */
		protected void assertNotNull(IByteRecord record){
			if(isNull(record)){
				// The name is looked up by logical index, because the format names fields in that
				// numbering rather than by physical position.
				String fieldName = format.getFieldName(logicalIndex);
				throw new NullPointerException("Could not read primitive type from field " + fieldName + ", of record " + record + ", field is null.");
			}
		}

		/**
		 * Block form of the same guard. The message names the block instead of the record.
		 */
		protected void assertNotNull(IByteRecordBlock block, int row) {
			if(isNull(block, row)){
				String fieldName = format.getFieldName(logicalIndex);
				throw new NullPointerException("Could not read primitive type from field " + fieldName + ", of block " + block + ", field is null.");
			}
		}
		
	}

	/**
	 * Handler of nullable boolean primitive field values
	 */
	public static class PrimitiveNullableBooleanHandler extends APrimitiveNullableHandler {
		
		/**
		 * May be null. In that case writeDefault marks the field null and transferDefault writes a
		 * null cell.
		 */
		protected final Boolean defaultValue;
		
		public PrimitiveNullableBooleanHandler(RecordFormat format, int fieldIndex, Boolean defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Boolean read(IByteRecord record){
			// Checks the flag first, so a null field yields null instead of decoded bytes.
			return isNull(record) ? null : Boolean.valueOf(readBoolean(record));
		}
		
		@Override
		public Boolean read(IByteRecordBlock block, int row) {
			// Decodes directly after the flag check rather than calling readBoolean(block, row),
			// which would test the same flag again.
			return isNull(block, row) ? null : Boolean.valueOf(PrimitiveEncoding.getBoolean(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// 0 for null. Otherwise the decoded boolean is hashed as in the non-nullable handler.
			return isNull(record) ? 0 : PrimitiveEncoding.hashCode(readBoolean(record)); 
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(readBoolean(block, row));
		}
		
		@Override
		public boolean readBoolean(IByteRecord record){
			return PrimitiveEncoding.getBoolean(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			// A null row throws NullPointerException, naming the field, before any bytes are
			// decoded.
			assertNotNull(block, row);
			
			return PrimitiveEncoding.getBoolean(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			// Routing through write lets a null default set the null flag and reset the slot.
			write(record, defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override
		public void write(IByteRecord record, Object value){
			// For null, the flag is set and the slot is overwritten with false, so a null entry
			// never keeps the bytes of an earlier value.
			if(value == null){
				setNullFlag(record, true);
				PrimitiveEncoding.putBoolean(record.getPrimitiveData(), getOffset(record), false);
			}else{
				// A non-null value goes through writeBoolean, which clears the flag. Unboxing
				// makes a non-Boolean throw ClassCastException.
				writeBoolean(record, (Boolean)value);
			}
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if(null == value){
				setNullFlag(block, row, true);
				PrimitiveEncoding.putBoolean(block.getPrimitiveData(), getOffset(row), false);
			}else{
				writeBoolean(block, row, (Boolean)value);
			}
		}
		
		@Override
		public void writeBoolean(IByteRecord record, boolean value){
			// Clearing the flag here is what turns a previously null entry back into a value. The
			// non-null path of write also lands here.
			setNullFlag(record, false);
			PrimitiveEncoding.putBoolean(record.getPrimitiveData(), getOffset(record), value);
		}

		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			setNullFlag(block, row, false);
			PrimitiveEncoding.putBoolean(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// A null default becomes a null cell through the generic write. Otherwise the Boolean
			// is unboxed into the typed write.
			if(defaultValue == null)
				table.write(targetRow, targetColumn, null);
			else
				table.writeBoolean(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The flag decides between a null object and the typed value, so the acceptor never
			// sees the placeholder bytes of a null entry.
			if(isNull(record))
				acceptor.write(destinationIndex, null);
			else
				acceptor.writeBoolean(destinationIndex, readBoolean(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Null cells go to write(null), which sets the flag and resets the slot. Other cells
			// take the typed path, which clears the flag.
			if(table.isNull(index, columnIndex))
				write(record, null);
			else
				writeBoolean(record, table.readBoolean(index, columnIndex));
		}
	}
	
	/**
	 * Handler of nullable integer field values
	 */
	public static class PrimitiveNullableIntHandler extends APrimitiveNullableHandler {
		
		/**
		 * May be null. A null default makes writeDefault mark the field null and transferDefault
		 * write a null cell.
		 */
		protected final Integer defaultValue;
		
		public PrimitiveNullableIntHandler(RecordFormat format, int fieldIndex, Integer defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Integer read(IByteRecord record) {
			// Checks the flag first, because readInt would otherwise throw from assertNotNull.
			return isNull(record) ? null : Integer.valueOf(readInt(record));
		}
		
		@Override
		public Integer read(IByteRecordBlock block, int row) {
			// Decodes the raw int after the flag test instead of repeating the test inside
			// readInt.
			return isNull(block, row) ? null : Integer.valueOf(PrimitiveEncoding.getInt(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public int readInt(IByteRecord record){
			// Throws NullPointerException naming the field when the flag is set, instead of
			// returning the 0 stored for null.
			assertNotNull(record);
			return PrimitiveEncoding.getInt(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public int readInt(IByteRecordBlock block, int row) {
			assertNotNull(block, row);
			return PrimitiveEncoding.getInt(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public long readLong(IByteRecord record){
			// The widening reads go through readInt, so they inherit its null check. The same
			// holds for readFloat and readDouble below.
			return readInt(record);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public float readFloat(IByteRecord record){
			return readInt(record);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public double readDouble(IByteRecord record){
			return readInt(record);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readInt(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Reads the raw int after the flag check, bypassing the assertion in readInt, which
			// would repeat the same test.
			return isNull(record) ?	0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getInt(record.getPrimitiveData(), getOffset(record)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ?	0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getInt(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			// Routing through write lets a null default set the flag and zero the slot.
			write(record, defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override		
		public void write(IByteRecord record, Object value){
			// For null, the flag is set and 0 is stored, giving every null entry the same bytes
			// whatever was there before.
			if(value == null){
				setNullFlag(record, true);
				PrimitiveEncoding.putInt(record.getPrimitiveData(), getOffset(record), 0);
			}else{
				// intValue truncates other Number types, as in the non-nullable handler: a Long
				// 4294967297 becomes 1.
				writeInt(record, ((Number)value).intValue());
			}
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if(null == value){
				setNullFlag(block, row, true);
				PrimitiveEncoding.putInt(block.getPrimitiveData(), getOffset(row), 0);
			}else{
				writeInt(block, row, ((Number)value).intValue());
			}
		}
		
		@Override
		public void writeInt(IByteRecord record, int value){
			// Clearing the flag makes a previously null entry readable again. The non-null path of
			// write also lands here.
			setNullFlag(record, false);
			PrimitiveEncoding.putInt(record.getPrimitiveData(), getOffset(record), value);
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			setNullFlag(block, row, false);
			PrimitiveEncoding.putInt(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// A null default becomes a null cell. Otherwise the Integer is unboxed into the typed
			// write.
			if(defaultValue == null)
				table.write(targetRow, targetColumn, null);
			else
				table.writeInt(targetRow, targetColumn, defaultValue);	
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The flag chooses between a null object and the typed int, so the acceptor never
			// receives the 0 placeholder.
			if(isNull(record))
				acceptor.write(destinationIndex, null);
			else
				acceptor.writeInt(destinationIndex, readInt(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Null cells go through write(null). Other cells take writeInt, which clears the flag.
			if(table.isNull(index, columnIndex))
				write(record, null);
			else
				writeInt(record, table.readInt(index, columnIndex));
		}
	}
	
	/**
	 * Handler of nullable long field values
	 */
	public static class PrimitiveNullableLongHandler extends APrimitiveNullableHandler {
		
		/**
		 * May be null, in which case the default marks the field null.
		 */
		protected final Long defaultValue;

		public PrimitiveNullableLongHandler(RecordFormat format, int fieldIndex, Long defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Long read(IByteRecord record) {
			// Checks the flag first, because readLong would otherwise throw from assertNotNull.
			return isNull(record) ? null : Long.valueOf(readLong(record));
		}
		
		@Override
		public Long read(IByteRecordBlock block, int row) {
			// Decodes the raw long after the flag test instead of repeating it inside readLong.
			return isNull(block, row) ? null : Long.valueOf(PrimitiveEncoding.getLong(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public long readLong(IByteRecord record){
			// Throws NullPointerException naming the field when the flag is set, instead of
			// returning the 0L stored for null.
			assertNotNull(record);
			return PrimitiveEncoding.getLong(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public long readLong(IByteRecordBlock block, int row) {
			assertNotNull(block, row);
			return PrimitiveEncoding.getLong(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public float readFloat(IByteRecord record){
			// Inherits readLong's null check. long to float rounds above 2^24 in magnitude.
			return readLong(record);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return readLong(block, row);
		}
		
		@Override
		public double readDouble(IByteRecord record){
			// Inherits readLong's null check. long to double rounds above 2^53 in magnitude.
			return readLong(record);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readLong(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Reads the raw long after the flag check, skipping the assertion that readLong would
			// repeat.
			return isNull(record) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getLong(record.getPrimitiveData(), getOffset(record)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getLong(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			write(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override		
		public void write(IByteRecord record, Object value){
			// For null, the flag is set and 0L is stored, so null entries hold fixed bytes.
			if(value == null){
				setNullFlag(record, true);
				PrimitiveEncoding.putLong(record.getPrimitiveData(), getOffset(record), 0l);
			}else{
				// longValue truncates fractional Numbers: a Double 2.9 stores 2.
				writeLong(record, ((Number)value).longValue());
			}
		}	
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if(null == value){
				setNullFlag(block, row, true);
				PrimitiveEncoding.putLong(block.getPrimitiveData(), getOffset(row), 0l);
			}else{
				writeLong(block, row, ((Number)value).longValue());
			}
		}
		
		@Override
		public void writeInt(IByteRecord record, int value){
			// The int widens to long, and writeLong clears the flag.
			writeLong(record, value);
		}		
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeLong(block, row, value);
		}
		
		@Override		
		public void writeLong(IByteRecord record, long value){
			// Clearing the flag makes a previously null entry readable again. Every non-null write
			// path in this handler ends here.
			setNullFlag(record, false);
			PrimitiveEncoding.putLong(record.getPrimitiveData(), getOffset(record), value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			setNullFlag(block, row, false);
			PrimitiveEncoding.putLong(block.getPrimitiveData(), getOffset(row), value);
		}		
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// A null default becomes a null cell. Otherwise the Long is unboxed into the typed
			// write.
			if(defaultValue == null)
				table.write(targetRow, targetColumn, null);
			else
				table.writeLong(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The flag chooses between a null object and the typed long.
			if(isNull(record))
				acceptor.write(destinationIndex, null);
			else
				acceptor.writeLong(destinationIndex, readLong(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Null cells go through write(null). Other cells take writeLong, which clears the
			// flag.
			if(table.isNull(index, columnIndex))
				write(record, null);
			else
				writeLong(record, table.readLong(index, columnIndex));
		}
	}
	
	/**
	 * Handler of nullable float values
	 */
	public static class PrimitiveNullableFloatHandler extends APrimitiveNullableHandler {
		
		/**
		 * May be null, in which case the default marks the field null.
		 */
		protected final Float defaultValue;
		
		public PrimitiveNullableFloatHandler(RecordFormat format, int fieldIndex, Float defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Float read(IByteRecord record) {
			// Checks the flag first, because readFloat would otherwise throw from assertNotNull.
			return isNull(record) ? null : Float.valueOf(readFloat(record));
		}
		
		@Override
		public Float read(IByteRecordBlock block, int row) {
			// Decodes the raw float after the flag test instead of repeating it inside readFloat.
			return isNull(block, row) ? null : Float.valueOf(PrimitiveEncoding.getFloat(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public float readFloat(IByteRecord record){
			// Throws NullPointerException naming the field when the flag is set, instead of
			// returning the 0f stored for null.
			assertNotNull(record);
			return PrimitiveEncoding.getFloat(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			assertNotNull(block, row);
			return PrimitiveEncoding.getFloat(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public double readDouble(IByteRecord record){
			// Inherits readFloat's null check. The widening to double is exact.
			return readFloat(record);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return readFloat(block, row);
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Reads the raw float after the flag check, skipping the assertion that readFloat
			// would repeat.
			return isNull(record) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getFloat(record.getPrimitiveData(), getOffset(record)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getFloat(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			write(record, defaultValue);
		}
			
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}	
		
		@Override		
		public void write(IByteRecord record, Object value){
			// For null, the flag is set and 0f is stored, so null entries hold fixed bytes.
			if(value == null){
				setNullFlag(record, true);
				PrimitiveEncoding.putFloat(record.getPrimitiveData(), getOffset(record), 0f);
			}else{
				// floatValue narrows other Numbers: a Double 0.1 is stored as the nearest float.
				writeFloat(record, ((Number)value).floatValue());
			}
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if(null == value){
				setNullFlag(block, row, true);
				PrimitiveEncoding.putFloat(block.getPrimitiveData(), getOffset(row), 0f);
			}else{
				writeFloat(block, row, ((Number)value).floatValue());
			}
		}
		
		@Override
		public void writeInt(IByteRecord record, int value){
			// The explicit cast rounds ints above 2^24 in magnitude: 16777217 becomes 16777216.
			// writeFloat then clears the flag.
			writeFloat(record, (float)value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeFloat(block, row, (float)value);
		}
		
		@Override
		public void writeLong(IByteRecord record, long value){
			// long values round to the nearest float in the same way.
			writeFloat(record, (float)value);
		}
		
		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			writeFloat(block, row, (float)value);
		}
		
		@Override	
		public void writeFloat(IByteRecord record, float value){
			// Clearing the flag makes a previously null entry readable again. Every non-null write
			// path in this handler ends here.
			setNullFlag(record, false);
			PrimitiveEncoding.putFloat(record.getPrimitiveData(), getOffset(record), value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			setNullFlag(block, row, false);
			PrimitiveEncoding.putFloat(block.getPrimitiveData(), getOffset(row), value);
		}
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// A null default becomes a null cell. Otherwise the Float is unboxed into the typed
			// write.
			if(defaultValue == null)
				table.write(targetRow, targetColumn, null);
			else
				table.writeFloat(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The flag chooses between a null object and the typed float.
			if(isNull(record))
				acceptor.write(destinationIndex, null);
			else
				acceptor.writeFloat(destinationIndex, readFloat(record));
		}	
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Null cells go through write(null). Other cells take writeFloat, which clears the
			// flag.
			if(table.isNull(index, columnIndex))
				write(record, null);
			else
				writeFloat(record, table.readFloat(index, columnIndex));
		}
	}
	
	/**
	 * Handler of nullable double field values
	 */
	public static class PrimitiveNullableDoubleHandler extends APrimitiveNullableHandler {
		
		/**
		 * May be null, in which case the default marks the field null.
		 */
		protected final Double defaultValue;

		public PrimitiveNullableDoubleHandler(RecordFormat format, int fieldIndex, Double defaultValue) {
			super(format, fieldIndex);
			
			this.defaultValue = defaultValue;
		}
		
		@Override
		public Double read(IByteRecord record) {
			// Checks the flag first, because readDouble would otherwise throw from assertNotNull.
			return isNull(record) ? null : Double.valueOf(readDouble(record));
		}
		
		@Override
		public Double read(IByteRecordBlock block, int row) {
			// Decodes the raw double after the flag test instead of repeating it inside
			// readDouble.
			return isNull(block, row) ? null : Double.valueOf(PrimitiveEncoding.getDouble(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public double readDouble(IByteRecord record){
			// Throws NullPointerException naming the field when the flag is set, instead of
			// returning the 0d stored for null.
			assertNotNull(record);
			return PrimitiveEncoding.getDouble(record.getPrimitiveData(), getOffset(record));
		}
		
		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			assertNotNull(block, row);
			return PrimitiveEncoding.getDouble(block.getPrimitiveData(), getOffset(row));
		}
		
		@Override
		public int readHashCode(IByteRecord record){
			// Reads the raw double after the flag check, skipping the assertion that readDouble
			// would repeat.
			return isNull(record) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getDouble(record.getPrimitiveData(), getOffset(record)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(PrimitiveEncoding.getDouble(block.getPrimitiveData(), getOffset(row)));
		}
		
		@Override
		public void writeDefault(IByteRecord record){
			write(record, defaultValue);
		}		
		
		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			write(block, row, defaultValue);
		}
		
		@Override		
		public void write(IByteRecord record, Object value){
			// For null, the flag is set and 0d is stored, so null entries hold fixed bytes.
			if(value == null){
				setNullFlag(record, true);
				PrimitiveEncoding.putDouble(record.getPrimitiveData(), getOffset(record), 0d);
			}else{
				// doubleValue converts any Number. A Long above 2^53 in magnitude is rounded.
				writeDouble(record, ((Number)value).doubleValue());
			}
		}
		
		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if(null == value){
				setNullFlag(block, row, true);
				PrimitiveEncoding.putDouble(block.getPrimitiveData(), getOffset(row), 0d);
			}else{
				writeDouble(block, row, ((Number)value).doubleValue());
			}
		}

		@Override
		public void writeInt(IByteRecord record, int value){
			// Every int converts to double exactly, and writeDouble clears the flag.
			writeDouble(record, (double)value);
		}
		
		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			writeDouble(block, row, value);
		}
		
		@Override
		public void writeLong(IByteRecord record, long value){
			// long values above 2^53 in magnitude round: 9007199254740993 is stored as
			// 9007199254740992.
			writeDouble(record, (double)value);
		}
		
		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			writeDouble(block, row, value);
		}
		
		@Override
		public void writeFloat(IByteRecord record, float value){
			// Widening float to double is exact.
			writeDouble(record, (double)value);
		}
		
		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			writeDouble(block, row, value);
		}
			
		@Override	
		public void writeDouble(IByteRecord record, double value){
			// Clearing the flag makes a previously null entry readable again. Every non-null write
			// path in this handler ends here.
			setNullFlag(record, false);
			PrimitiveEncoding.putDouble(record.getPrimitiveData(), getOffset(record), value);
		}
		
		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			setNullFlag(block, row, false);
			PrimitiveEncoding.putDouble(block.getPrimitiveData(), getOffset(row), value);
		}	
		
		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// A null default becomes a null cell. Otherwise the Double is unboxed into the typed
			// write.
			if(defaultValue == null)
				table.write(targetRow, targetColumn, null);
			else
				table.writeDouble(targetRow, targetColumn, defaultValue);
		}
		
		@Override
		public void transfer(IByteRecord record, IArrayWriter acceptor, int destinationIndex) {
			// The flag chooses between a null object and the typed double.
			if(isNull(record))
				acceptor.write(destinationIndex, null);
			else
				acceptor.writeDouble(destinationIndex, readDouble(record));
		}
		
		@Override
		protected void transferFrom(ITable table, int columnIndex, int index, IWritableByteRecord record) {
			// Null cells go through write(null). Other cells take writeDouble, which clears the
			// flag.
			if(table.isNull(index, columnIndex))
				write(record, null);
			else
				writeDouble(record, table.readDouble(index, columnIndex));
		}
	}
	
	
	
	/*
	 *  Utility method
	 */
	
	/**
	 * Returns an instance of handler for a given field index and its corresponding record format.
	 * The physical types are: 0 boolean, 48 int, 64 long, 80 float, 96 double, 128 object, 144 string.
	 * 
	 * @param recordFormat
	 * @param fieldIndex
	 * @param defaultValue
	 * @return
	 */
	public static ARecordFieldHandler createHandler(RecordFormat recordFormat, int fieldIndex, Object defaultValue){
		// The format's type code carries both nullability and a physical type, read apart through
		// Types.isNullable and Types.getPhysicalType.
		int type = recordFormat.getType(fieldIndex);
	
		// Nullable types get the handlers that keep null flags. Object and String fields use the
		// same handler either way, because they store null directly in their slot.
		if(Types.isNullable(type)){
			
			// The default is cast to the wrapper of the field's type without conversion, so an
			// Integer default for a long field throws ClassCastException. A null default passes
			// every cast and later marks the field null.
			switch (Types.getPhysicalType(type)) {
			case 48:
				return new PrimitiveNullableIntHandler(recordFormat, fieldIndex, (Integer)defaultValue);
			case 64:
				return new PrimitiveNullableLongHandler(recordFormat, fieldIndex, (Long)defaultValue);
			case 80:
				return new PrimitiveNullableFloatHandler(recordFormat, fieldIndex, (Float)defaultValue);
			case 96:
				return new PrimitiveNullableDoubleHandler(recordFormat, fieldIndex, (Double)defaultValue);
			case 0:
				return new PrimitiveNullableBooleanHandler(recordFormat, fieldIndex, (Boolean)defaultValue);
			case 128:
				return new ObjectHandler(recordFormat, fieldIndex, defaultValue);
			case 144:
				return new StringFieldHandler(recordFormat, fieldIndex, (String)defaultValue);
			}
			
		}else{
			
			// A non-nullable field with no default falls back to 0, 0L, 0f, 0d or false for
			// primitives, and to null for object and String fields.
			if(defaultValue == null){
				
				switch (Types.getPhysicalType(type)) {
				case 48:
					return new PrimitiveIntHandler(recordFormat, fieldIndex, 0);
				case 64:
					// The int literal 0 widens to 0L through the constructor's long parameter.
					return new PrimitiveLongHandler(recordFormat, fieldIndex, 0);
				case 80:
					return new PrimitiveFloatHandler(recordFormat, fieldIndex, 0f);
				case 96:
					return new PrimitiveDoubleHandler(recordFormat, fieldIndex, 0d);
				case 0:
					return new PrimitiveBooleanHandler(recordFormat, fieldIndex, false);
				case 128:
					return new ObjectHandler(recordFormat, fieldIndex, null);
				case 144:
					return new StringFieldHandler(recordFormat, fieldIndex, null);
				}
				
			}else{
				
				// These casts are unboxed into the primitive constructors, so a default of the
				// wrong wrapper type throws ClassCastException here, when the handler is created.
				switch (Types.getPhysicalType(type)) {
				case 48:
					return new PrimitiveIntHandler(recordFormat, fieldIndex, (Integer)defaultValue);
				case 64:
					return new PrimitiveLongHandler(recordFormat, fieldIndex, (Long)defaultValue);
				case 80:
					return new PrimitiveFloatHandler(recordFormat, fieldIndex, (Float)defaultValue);
				case 96:
					return new PrimitiveDoubleHandler(recordFormat, fieldIndex, (Double)defaultValue);
				case 0:
					return new PrimitiveBooleanHandler(recordFormat, fieldIndex, (Boolean)defaultValue);
				case 128:
					return new ObjectHandler(recordFormat, fieldIndex, defaultValue);
				case 144:
					return new StringFieldHandler(recordFormat, fieldIndex, (String)defaultValue);
				}
				
			}
			
		}
		
		// Reached when no case matches the physical type, in either the nullable or the
		// non-nullable branch.
		throw new IllegalStateException("Unknown data type at record index " + fieldIndex + " (type=" + Types.toString(type) + ")");
	}
	
}
