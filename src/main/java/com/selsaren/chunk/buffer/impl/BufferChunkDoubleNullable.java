/*
 * Stores a column chunk of doubles that may hold nulls. The values live in the inherited buffer,
 * and a separate LongBuffer bitmap keeps one bit per row: 1 means a value is present and 0 means
 * null. Each typed write in this class sets the row's bit before storing the double. A null write
 * only clears the bit, so the old double stays in the buffer and every read must check isNull
 * first. The search methods walk chunk-local rows, either over a range or from a filter iterator.
 * They translate each row through an IRowMapping, apply version or deletion visibility, and set
 * matching global rows in a result bitmap, stopping early when a nonzero limit is reached. Memory
 * accounting, destruction, replacement and serialization all handle the null bitmap alongside the
 * value buffer.
 */
package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * Adds null tracking to the plain double chunk without changing how values are stored. Because a
 * null row keeps whatever double was last written there, any code that reads the inherited buffer
 * directly sees that stale value instead of a null.
 */
public class BufferChunkDoubleNullable extends BufferChunkDouble implements IArrayNullable , IChunkNullable<Double> {
	/**
	 * Bit per row, packed into long words; a 0 bit marks the row as null. After reset() every bit
	 * is 0, so every row reads as null until it is written.
	 */
	protected LongBuffer nulls;
	public BufferChunkDoubleNullable(){
		// Needed for serialization
	}
	public BufferChunkDoubleNullable(final int chunkSize, IBufferAllocator allocator) {
		super(chunkSize,allocator);
		// The bitmap is sized in whole long words by Bits.longWordCount(chunkSize) and comes from
		// the same allocator that was passed to the superclass for the value buffer.
		this.nulls=allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(final int position) {
		// Only the bit decides nullness; the double stored at the same position is not looked at.
		return 0==Buffers.readBit(this.nulls,position);
	}

	@Override
	public Double read(final int position) {
		if(isNull(position)){
			return null;
		}
		// The value is read only after the null check has failed, so stale doubles in null rows
		// are never returned.
		return Double.valueOf(super.readDouble(position));
	}

	@Override
	public void write(final int position,final Object value){
		// A null write clears the presence bit and leaves the double buffer untouched; isNull
		// hides the old value from then on.
		if (null==value){
			Buffers.writeBit(this.nulls, position, 0);
		} else {
			this.writeDouble(position,((Double)value).doubleValue());
		}
	}



	@Override
	public void writeInt(int position, int value) {
		// Widens the int and goes through writeDouble, so the presence bit is set exactly as for a
		// double write.
		writeDouble(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		// Widening long to double follows Java rules, so longs beyond 2^53 in magnitude may be
		// rounded before they are stored.
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		writeDouble(position, value);
	}

	@Override
	public void writeDouble(int position,double value){
		// The bit is set first, so a row that was null becomes non-null as soon as its value is
		// stored.
		Buffers.writeBit(this.nulls, position, 1);
		super.writeDouble(position, value);
    }

	@Override
	public void addDouble(int position, double addedValue) {
		// Marks the row present before delegating the addition, so the row reads as non-null
		// afterwards even if it was null before.
		Buffers.writeBit(this.nulls, position, 1);
		super.addDouble(position, addedValue);
		
	}

	@Override
	public void transfer(final IWritableTable destination,final int destinationColumn,final int[] rowsMapping,final int numRows){
		// rowsMapping is a flat array of (from, to) pairs, so it must hold at least 2*numRows
		// entries. Example: {3,0,7,1} with numRows 2 copies row 3 to row 0 and row 7 to row 1.
		int j=0;
		for(int i=0;i<numRows;i++){
			final int from=rowsMapping[j++];
			final int to=rowsMapping[j++];
			if(isNull(from)){
				// A null source is copied as null, so the destination records its own null marker
				// rather than receiving the stale double.
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeDouble(to, destinationColumn, readDouble(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, IWritableCell cell) {
		if(isNull(position)){
			// Nullness is passed to the cell explicitly; the double is only read for non-null
			// rows.
			cell.writeNull();
		} else {
			cell.writeDouble(readDouble(position));
		}
	}

	@Override
	public void writeFromCell(final int position, IReadableCell cell) {
		// A null cell goes through write(position, null), which clears the bit and leaves the old
		// value in place.
		if(cell.isNull()){
			write(position, null);
		} else {
			writeDouble(position, cell.readDouble());
		}
	}

	@Override
	public Runnable destroy() {
		// Combines the value buffer's cleaner from the superclass with the bitmap's deallocator
		// into one Runnable, so the caller handles both through a single object.
		return ActiveCollector.merge(super.destroy(), destroyNullFlags());
	}

	@Override
	public void reset() {
		super.reset();
		// Zeroing the bitmap makes every row null, whatever doubles the superclass reset leaves in
		// the value buffer.
		Buffers.zeroize(this.nulls);
	}
	
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = super.getOnHeapMemoryUsed();
		// Adds fixed estimates for the field reference and the LongBuffer object. A heap-backed
		// bitmap also counts 8 bytes per long word; for example, capacity 2 adds 8 + 16 + 16 = 40
		// bytes.
		footprint += 8; // a reference to the this.nulls variable
		footprint += 16; // the LongBuffer 
		if (!this.nulls.isDirect())
			footprint += 8L * this.nulls.capacity();
		return footprint;
	}
	
	@Override
	protected long getOffHeapMemoryUsed() {
		// A direct bitmap is counted here instead of on-heap, using the size DirectBufferAllocator
		// reports for that buffer.
		return this.nulls.isDirect() ?
				super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(this.nulls) :
				super.getOffHeapMemoryUsed();
	}
	
	// find methods
	
	@Override
	public void findRowsEqualTo(Object value, final long epoch, final IChunkLong version, final int chunkBase, int chunkLimit, IRowMapping mapping, final int limit, final IBitmap result) {
		// Scans chunk-local rows 0 to chunkLimit-1. A row matches when it is visible at the given
		// epoch and its mapped field equals value; a null value matches only null fields.
		int chunkRow=0;
		// Visibility test: a row is visible if its version is non-negative, or if its negative
		// version v satisfies ~epoch > v, which is the same as epoch < ~v. Example: epoch 5 gives
		// negEpoch -6. Version -10 (~9) is visible because -6 > -10, while version -3 (~2) is
		// hidden because -6 > -3 is false.
		final long negEpoch = ~epoch;
		
		// A limit of 0 means no cap on results. With any other limit, the loops below return once
		// the result's cardinality reaches it.
		if (limit==0) {
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						// Each chunk row goes through the mapping to find its physical field
						// before the bitmap and buffer are read.
						final int chunkField = localRow(chunkRow,mapping);
						// The null check comes first so a stale double in a null row can never
						// match a non-null search value.
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(chunkBase + chunkRow);
				        }
					}
				}
			}
			else {
				
				// input is null
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(chunkBase + chunkRow);
				        }
					}
				}
			}
		}
		else {
			// Counting starts from bits already set in result, so earlier matches count toward the
			// limit. Example: with limit 10 and 8 bits already set, at most 2 more rows are added
			// before returning.
			int resultSize = result.cardinality();
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
			else {
				
				// input is null
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}
	}
	
	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		// Same search without any version filter: every row from 0 to chunkLimit-1 is a candidate.
		int chunkRow=0;
		
		if (limit==0) {
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (!isNull(chunkField) && equals(chunkField, match)) {
			            result.set(chunkBase + chunkRow);
			        }
				}
			}
			else {
				
				// input is null
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (isNull(chunkField)) {
			            result.set(chunkBase + chunkRow);
			         }
				}
				
			}
		}
		else {
			// The cap counts bits already present in result, as in the versioned variant.
			int resultSize = result.cardinality();
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (!isNull(chunkField) && equals(chunkField, match)) {
			            result.set(chunkBase + chunkRow);
			            ++resultSize;
			            if (resultSize >= limit) {
			            	return;
			            }
			        }
				}
			}
			else {
				
				// input is null
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (isNull(chunkField)) {
			            result.set(chunkBase + chunkRow);
			            ++resultSize;
			            if (resultSize >= limit) {
			            	return;
			            }
			         }
				}
			}
		}
		
	}
	
	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter,
			int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		// The candidates come from a global-row iterator instead of a range; capacity limits them
		// to rows that fall inside this chunk.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
        int globalRow;
        	
		if (limit==0) {
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				// peek is used before next, so a row beyond this chunk stays in the iterator for
				// whoever scans the next chunk. Example: with chunkBase 1000 and capacity 500, row
				// 1500 gives chunkRow 500, which stops the loop without consuming it. The filter's
				// next row must not be below chunkBase, since that would give a negative chunkRow.
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					int chunkField = localRow(chunkRow,mapping);
					// The row is consumed only after it has been confirmed to belong to this
					// chunk, and the global row from the filter is the one recorded in result.
					globalRow = filter.next();
					if (!isNull(chunkField) && equals(chunkField, match)) {
			            result.set(globalRow);
			        }
			    }
			}
			else {
				
				// input is null
				
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (isNull(chunkField)) {
			            result.set(globalRow);
			        }
			    }
			}
		}
		else {
			// Filtered variant with a cap; existing result bits count toward the limit.
			int resultSize = result.cardinality();
			if (value!=null) {
				
				// input is non-null
				
				double match = ((Double)value).doubleValue();
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!isNull(chunkField) && equals(chunkField, match)) {
			            result.set(globalRow);
			            ++resultSize;
			            if (resultSize >= limit) {
			            	return;
			            }
			        }
			    }
			}
			else {
				
				// input is null
				
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (isNull(chunkField)) {
			            result.set(globalRow);
			            ++resultSize;
			            if (resultSize >= limit) {
			            	return;
			            }
			        }
			    }
			}
		}
	}
	
	@Override
	public void findRowsInSet(Set<Object> values,
			final long epoch, final IChunkLong version, final int chunkBase,
			int chunkLimit, IRowMapping mapping, final int limit,
			final IBitmap result) {
		// Builds a primitive set of the requested non-null doubles, leaving out values that fail
		// inRange; a null element only sets containsNull. Any element that is not a Double makes
		// the cast throw ClassCastException.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		double val;
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		// If the set holds only nulls-free values that all failed inRange, no row can match, so
		// the scan is skipped.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		int chunkRow=0;
		final long negEpoch = ~epoch;
		
		if (limit==0) {
			
			// Without null in the set, a row needs a present value that is in the set.
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						// With null in the set, a null row matches on its own, and
						// short-circuiting skips readDouble for it.
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		}
		else {
			// As elsewhere, the cap includes rows already set in result before this call.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}		
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}		
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		// Same set preparation as the versioned overload: in-range doubles go into the set, and
		// null becomes a flag.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		double val;
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		// An empty match set with no null requested ends the search before any row is read.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		int chunkRow=0;
		
		if (limit==0) {
			
			// Unversioned range scan: every row from 0 to chunkLimit-1 is tested against the set,
			// with or without null matching.
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
		else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
				        result.set(chunkBase + chunkRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}		
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					final int chunkField = localRow(chunkRow,mapping);
					if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
				        result.set(chunkBase + chunkRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}
		}		
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter,
			int chunkBase, IRowMapping mapping, int limit,
			IBitmap result) {
		// Set preparation for the filter-driven variant; its candidate rows come from the
		// iterator.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		double val;
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		// Only filter rows below chunkBase + capacity are consumed; the rest are left for the next
		// chunk.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
        int globalRow; 
		
		if (limit==0) {
			
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
						result.set(globalRow);
					}
				}
			}
			else {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
						result.set(globalRow);
					}
				}
			}
		}
		else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
				        result.set(globalRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}		
			else {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
				        result.set(globalRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}
		}		
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
			final IChunkLong version, final int chunkBase, int chunkLimit,
			IRowMapping mapping, final int limit, final IBitmap result) {
		// Transaction-scoped search: only rows whose version is non-negative are considered, and
		// no epoch comparison is made, so every negatively versioned row is skipped.
		int chunkRow=0;
		
		if (limit==0) {
			
			// no cap on results
			
			if (value!=null) {
				
				// non-null input
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(chunkBase + chunkRow);
				        }
					}
				}
			}
			else {
				
				// null input
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(chunkBase + chunkRow);
				        }
					}
				}
			}
		}
		else {
			
			// cap on results
			
			int resultSize = result.cardinality();
			
			// Capped variant, which returns as soon as the running count, including earlier result
			// bits, reaches limit.
			if (value!=null) {
				
				// non-null input
				
				double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
			else {
				
				// null input
				
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}
	}
	
	@Override
	public void findRowsInTransactionEqualTo(Object value,
			final IChunkLong version, final IBitmap deletions, final int chunkBase,
			int chunkLimit, IRowMapping mapping, final int limit,
			final IBitmap result) {
		// Like the previous overload, but rows marked in deletions are also excluded.
		int chunkRow=0;
		
		if (limit==0) {
			if (value!=null) {
				final double match= ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					// deletions is indexed by global row (chunkBase + chunkRow), not by chunk row.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(globalRow);
				        }
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(globalRow);
				        }
					}
				}
			}
		}
		else {
			
			int resultSize = result.cardinality();
			if (value!=null) {
				final double match = ((Double)value).doubleValue();
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && equals(chunkField, match)) {
				            result.set(globalRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField)) {
				            result.set(globalRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}
	}
	
	@Override
	public void findRowsInTransactionEqualTo(Object value,
			final IIntIterator filter, final IBitmap deletions, final int chunkBase,
			IRowMapping mapping, final int limit, final IBitmap result) {
		// Filter-driven transaction search: there is no version check here, only the deletions
		// bitmap and the value test.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
        int globalRow; 

        if (limit==0) {
        	if (value!=null) {
        		final double match = ((Double)value).doubleValue();
        		while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
    				int chunkField = localRow(chunkRow,mapping);
    				globalRow = filter.next();
    				// The deletion test comes first, so deleted rows never have their value or
    				// null bit read.
    				if (!deletions.get(globalRow) && !isNull(chunkField) && equals(chunkField, match)) {
    			        result.set(globalRow);
    			    }
    			}
        	}
        	else {
        		while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
    				int chunkField = localRow(chunkRow,mapping);
    				globalRow = filter.next();
    				if (!deletions.get(globalRow) && isNull(chunkField)) {
    			        result.set(globalRow);
    			    }
    			}
        	}
        }
        else {
        	// Cap handling matches the other variants: the count starts at result.cardinality().
        	int resultSize = result.cardinality();
        	if (value!=null) {
        		final double match = ((Double)value).doubleValue();
        		while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
    				int chunkField = localRow(chunkRow,mapping);
    				globalRow = filter.next();
    				if (!deletions.get(globalRow) && !isNull(chunkField) && equals(chunkField, match)) {
    			        result.set(globalRow);
    			        ++resultSize;
    			        if (resultSize >= limit) {
    			        	return;
    			        }
    			    }
    			}
        	}
        	else {
        		while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
    				int chunkField = localRow(chunkRow,mapping);
    				globalRow = filter.next();
    				if (!deletions.get(globalRow) && isNull(chunkField)) {
    			        result.set(globalRow);
    			        ++resultSize;
    			        if (resultSize >= limit) {
    			        	return;
    			        }
    			    }
    			}
        	}
        }
	}
	
	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			final IChunkLong version, final int chunkBase, int chunkLimit,
			IRowMapping mapping, final int limit, final IBitmap result) {
		// Builds the lookup set for the transaction set search the same way as findRowsInSet.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				double val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		int chunkRow=0;
		
		if (limit==0) {
			
			// Only rows with a non-negative version are tested; a null in the set also admits null
			// rows.
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		}
		else {
			// Capped loop; returns once existing plus new matches reach limit.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}		
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
				            result.set(chunkBase + chunkRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}		
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			final IChunkLong version, final IBitmap deletions, final int chunkBase, int chunkLimit,
			IRowMapping mapping, final int limit, final IBitmap result) {
		// Set search limited to non-negative versions that are absent from deletions.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				double val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		int chunkRow=0;
		
		if (limit==0) {
			
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					// The global row is computed once and used for both the deletions lookup and
					// the result bit.
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
							result.set(globalRow);
						}
					}
				}
			}
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
							result.set(globalRow);
						}
					}
				}
			}
		}
		else {
			// Capped loop; existing result bits count toward limit.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (!isNull(chunkField) && match.contains(readDouble(chunkField))) {
				            result.set(globalRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}		
			else {
				for (;chunkRow < chunkLimit; ++chunkRow) {
					int globalRow = chunkBase+chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int chunkField = localRow(chunkRow,mapping);
						if (isNull(chunkField) || match.contains(readDouble(chunkField))) {
				            result.set(globalRow);
				            ++resultSize;
				            if (resultSize >= limit) {
				            	return;
				            }
				        }
					}
				}
			}
		}		
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			final IIntIterator filter, final IBitmap deletions, final int chunkBase,
			IRowMapping mapping, final int limit, final IBitmap result) {
		// Filter-driven set search that checks deletions but not versions.
		TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object value:values) {
			if (value!=null) {
				double val = ((Double)value).doubleValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
			else {
				containsNull = true;
			}
		}
		
		if (match.isEmpty() && !containsNull) {
			return;
		}
		
		// capacity bounds which filter rows belong to this chunk; later rows stay in the iterator.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
        int globalRow;
          
		if (limit==0) {
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(chunkField) && match.contains(readDouble(chunkField))) {
						result.set(globalRow);
					}
				}
			}
			else {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					// The parentheses keep the deletion test applied to both the null branch and
					// the set-membership branch.
					if (!deletions.get(globalRow) && (isNull(chunkField) || match.contains(readDouble(chunkField)))) {
						result.set(globalRow);
					}
				}
			}
		}
		else {
			
			// Capped loop; returns once existing plus new matches reach limit.
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(chunkField) && match.contains(readDouble(chunkField))) {
				        result.set(globalRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}		
			else {
				while (filter.hasNext() && (chunkRow = filter.peek()-chunkBase) < capacity) {
					final int chunkField = localRow(chunkRow,mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && (isNull(chunkField) || match.contains(readDouble(chunkField)))) {
				        result.set(globalRow);
				        ++resultSize;
				        if (resultSize >= limit) {
				        	return;
				        }
				    }
				}
			}
		}	
	}


	@Override
	public Runnable replaceBy(final IChunk<?> replacement) {
		
		// Replacing a chunk with itself must not free anything, so the returned cleaner is empty.
		if (replacement==this) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		
		// if the replacement shares the value buffer, only the null flags are destroyed
		if (replacement instanceof BufferChunkDouble && !(replacement instanceof BufferChunkDoubleNullable)) {
			assert (((BufferChunkDouble)replacement).buffer == this.buffer);
			return destroyNullFlags();
		}
		
		// in other cases, we destroy this chunk
		return destroy();
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, final IChunkFactory<Double> defaultChunkCreator) {
		// Compression, including how nulls are handled, is delegated to the shared double-chunk
		// helper.
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	// Wraps the settings of defaultChunkCreator in a factory that always allocates non-nullable chunks
	@Override
	public IChunk<Double> compressAsNotNullable(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, final IChunkFactory<Double> defaultChunkCreator) {
		// With the identity mapping, no copy is made: the new chunk wraps this chunk's value
		// buffer. Rows that were null here expose their stale doubles through it.
		if(mapping == IdentityRowMapping.INSTANCE) {
			return new BufferChunkDouble(this.buffer);
		} 
		// The new factory keeps the caller's allocator, transient flag and allocation settings,
		// and only changes which chunk type each allocation produces.
		final IChunkFactory<Double> nonNullableFactory = new ChunkFactory<Double>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(final IChunkAllocator alloc , final IAllocationSettings settings, final int initialCapacity) -> 
					alloc.allocateChunkDouble(initialCapacity , false));
		final IChunk<Double> compressed = nonNullableFactory.createChunk(newChunkSize);
		// arrayMapping holds (from, to) pairs, so its length divided by 2 is the number of rows
		// copied into the compressed chunk.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length/2);
		// The compressed physical chunk is wrapped with the given mapping, so callers still
		// address rows through that mapping.
		return new SparseChunk<Double>(compressed , mapping);
	}

	
	/* Memory management */

	@Override
	public Runnable destroyNullFlags() {
		// Returns a deallocator for the bitmap alone, used by both destroy() and replaceBy.
		return new BufferChunkAllocator.BufferDeallocator(this.nulls);
	}
	
	
	/* Serialization */

	protected void readFlags(final ObjectInput in) throws IOException {
		// Replaces the bitmap with the one read from the stream; this must happen before any
		// isNull call so the caller knows which doubles follow.
		this.nulls = Buffers.readExternalLong(in);
	}

	protected void writeFlags(final ObjectOutput out) throws IOException {
		// Writes the raw bitmap words so readFlags can restore nullness exactly.
		Buffers.writeExternal(this.nulls, out);
	}
	
	/**
	 * The Java serialization hook that substitutes a Serializer for this chunk, so the stream
	 * holds the compact format below instead of the raw fields.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}
	
	/**
	 * Holds the chunk while it is written, or the rebuilt chunk after it is read; readResolve then
	 * hands back that chunk in place of this wrapper.
	 */
	private static class Serializer implements Externalizable {

		BufferChunkDoubleNullable chunk;
		
		public Serializer() {
			// Needed for serialization
		}
		
		Serializer(final BufferChunkDoubleNullable chunk) {
			this.chunk=chunk;
		}
		
		
		/**
		 * Called after readExternal, so the object returned to the deserializer is the rebuilt
		 * chunk.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}
		
		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			// Stream layout: the int capacity, then the null bitmap, then only the non-null
			// doubles in row order. Example: capacity 4 with rows 1 and 3 null writes the int 4,
			// the bitmap, and two doubles.
			final BufferChunkDoubleNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++) {
				// Null rows write no double, so readExternal must consult the restored bitmap to
				// know how many doubles to read.
				if (!chunk.isNull(i)) {
					out.writeDouble(chunk.readDouble(i));
				}
			}
		}
		
		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The chunk is rebuilt with the transient allocator's buffer allocator, at the
			// capacity read from the stream.
			final BufferChunkDoubleNullable chunk = new BufferChunkDoubleNullable(length , Chunks.transientAllocator().getBufferAllocator());
			// The flags must be restored before the loop, because the loop uses them to decide
			// which rows have a double in the stream.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					// writeDouble sets the row's bit again, which is already 1 here; null rows
					// keep whatever the new value buffer holds.
					chunk.writeDouble(i, in.readDouble());
				}
			}
			// Stored so readResolve can return the rebuilt chunk.
			this.chunk=chunk;
		}
	}

}
