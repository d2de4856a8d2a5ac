package com.selsaren.dic.impl;

import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.impl.SharedBoundedTask;
import com.selsaren.concurrent.impl.SharedTaskQueue;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Unsafe;

/**
 * Defines a basic hash table. This hash table is linear (i.e. collisions are resolved
 * by using linear probing).
 * 
 * Objects that inherit from this class will have to provide an implementation 
 * for readHashCode(int). 
 */
public abstract class AbstractHash implements Externalizable,IMemoryMonitored {
	private static final long serialVersionUID = -123169515624038509L;
	private final static Logger logger = Logger.getLogger(AbstractHash.class.getName());
	
	/**
	 * Used by hash table implementations to represent 
	 * a free address in the hash table
	 */
	final protected static int FREE_ADDRESS = -1;
	
	/**
	 * The number of elements in the hash table.
	 */
    private volatile int size;
    
    /**
     * The storage for the hash table.
     */
    protected HashTable hashTable;

    /** 
     * If set to true, the hash table will not be part of the index file when saving.
     */
    final protected boolean isTransient;
    
    /**
     * Creates a transient hash table with the default initial capacity.
     */
    protected AbstractHash() {
    	// Transient by default
    	this(true);
    }

    /**
     * Constructor that allows specifying if the hash table is transient.
     * A transient hash table won't be saved when the index own by that hash
     * table is saved.
     * @param isTransient if that hash table has to be transient
     */
    protected AbstractHash(boolean isTransient) {
    	this(16,isTransient);
    }
    
    /**
     * Creates the hash table (its capacity is the smallest power of 2 not
     * below twice the initial capacity) and sets the number of elements to zero.
     * A transient hash table won't be saved when the index own by that hash
     * table is saved.
     * @param initialCapacity the requested capacity of the hash table
     * @param isTransient if that hash table has to be transient
     */
    protected AbstractHash(long initialCapacity, boolean isTransient) {
    	// Zero and negative capacities are rejected here, before computeOrder is called.
    	if (initialCapacity <= 0)
    		throw new IllegalArgumentException(
				"Illegal initial capacity (must be strictly positive): " +
				initialCapacity);
    	this.isTransient = isTransient;
    	size = 0;
        // Doubling before rounding up keeps the table at most half full for the requested
        // capacity, e.g. 16 becomes 32 and 20 becomes 64. The shift is on a long so orders up to
        // 32 do not overflow.
        hashTable = createHashTable(1l << computeOrder(initialCapacity << 1));
    }

	/**
	 * Compute the order associated to the hash table size we need to use as it must
	 * be a power of 2
	 * @param n The number of elements we should be able to handle
	 * @return The corresponding order
	 */
	protected static int computeOrder(long n) {
		int p = 0;
		// The do-while always runs once, so the order is at least 1 and the table never has fewer
		// than 2 slots, even when n is 1.
		do { p++; } while ((1L << p) < n);
		return p;
	}

    /**
     * Removes all of the elements from this set.
     */
    public synchronized void clear() {
    	// The size is reset before the slots are cleared; the method is synchronized, but readers
    	// that skip the lock may briefly see a zero size with slots still filled.
    	setSize(0);
        hashTable.clear();
    }
    
    /**
     * Return the number of keys stored in this index
     */
    public int size() {
    	return size;
    }
    
    /**
     * Set the size of the underlying index
     * @param newSize New size of this index
     */
    protected void setSize(int newSize) { 
    	// An ordered (lazy) write: cheaper than a volatile store, but other threads may see the
    	// new size only after a delay. Subsequent writes by this thread are not reordered before
    	// it.
    	UNSAFE.putOrderedInt(this, SIZE_OFFSET, newSize);
    }

    /***
     * Read the hash code of the entry stored at the address passed
     * as argument
     * @param address Address to read from
     * @return The hash code of the entry associated with this address
     */
	abstract public int readHashCode(int address);

    /**
     * @return For each key stored in the underlying store, space for a reference
     * in the entry store is required. This method returns the total number of key/value 
     * pairs that can be supported at the key storage level. 
     */
    abstract public int keyCapacity();

    /**
     * Expand the capacity of the key storage delegate
     * @param capacity The new requested capacity
     */
	abstract protected void expandKeys(int capacity);

    /**
     * Re-hash this set in parallel.
     * 
     * @param previousHashTable The previous hash table
     * @param newHashTable The new hash table we have to store the entries present in the current hash table
     * @return The number of relocated entries
     */
	protected int rehashParallel(HashTable previousHashTable, HashTable newHashTable) {
        // getPool() returns the pool of the current worker thread; the caller guarantees this by
        // checking inForkJoinPool() first.
        final ForkJoinPool pool = ForkJoinTask.getPool();
        final SharedTaskQueue<Integer> queue = new SharedTaskQueue<>(pool);
        final SharedBoundedTask<Integer> rootTask = new SharedBoundedTask<>(
        	queue, 
        	new ParallelRehash(this, previousHashTable, newHashTable)
        );
		queue.submit(rootTask);
		queue.invoke();
		return queue.getRawResult().intValue();
	}

	/**
	 * Re-hash the previous hash table into the bigger one.
	 * 
	 * @param previousHashTable The previous hash table
	 * @param newHashTable The new hash table we have to store the entries present in the current hash table
	 * @return The number of relocated entries
	 */
	protected int rehash(HashTable previousHashTable, HashTable newHashTable) {
		// first() and last() are read as ints but iterated as a long so that tables whose
		// positions span the whole int range are covered.
		final int fst = previousHashTable.first();
		final int lst = previousHashTable.last();
		final int thatHashMask = newHashTable.mask();
		int nbRelocated = 0;
		
		// Only rehashes into tables of at least 2^30 slots are logged, since smaller ones finish
		// quickly.
		if(newHashTable.length() >= (1 << 30)) {
			logger.log(Level.INFO, "Starting rehash operation on large hash table.");	
		}
		
		// For all entries present in the current hash table, insert their address
		// into the new hash table using linear probing
		for(long h = fst; h <= lst; ++h ) {
			final int address = previousHashTable.read((int) h);
			if( address != FREE_ADDRESS ) {
				nbRelocated += 1;
				int i = readHashCode(address);
				// Linear probing with wrap-around: the mask is applied at the top of each
				// iteration, so incrementing past the last slot continues at slot 0. This only
				// terminates if the new table has at least one free slot.
				for(;; ++i ) {
					i &= thatHashMask;
					if (newHashTable.read(i) == FREE_ADDRESS) {
						newHashTable.write(i, address);
						break;
					}
				}
			}
		}
		return nbRelocated;
	}
	
    /**
     * Enlarge the hash table associated with this dictionary.
     * 
     * @param previousTable The current hash table whose entries are moved into the new one
     * @return The new hash table
     */
    protected HashTable expandHashTable(HashTable previousTable) {
    	// Compute the new capacity for this table (the new table will be twice the size
    	// of the current one)
    	final long newCapacity = previousTable.length() << 1;
    	// Allocate a hash table with the capacity computed
    	HashTable newHashTable = createHashTable(newCapacity);
        int nbRelocated;
    	// Starts the measurement of the re-hash operation
    	long before = System.nanoTime();
    	// If we can re-hash in parallel, let's do it...
        if (newHashTable.isConcurrent() && ForkJoinTask.inForkJoinPool() && previousTable.length() >= 4096) {
        	nbRelocated = rehashParallel(previousTable, newHashTable);
        }
        else {
        	// We cannot re-hash in parallel, lets do it on the current thread
        	nbRelocated = rehash(previousTable, newHashTable);
        }
        if(newHashTable.length() >= (1 << 30)) {
        	long elapsed = System.nanoTime() - before;
			logger.log(Level.INFO, "Rehash operation completed in {0} ms. ({1} has entries have been relocated)", 
					new Object[] { TimeUnit.NANOSECONDS.toMillis(elapsed), nbRelocated });	
		}
        
        // Return that new hash table
        return newHashTable;
    }
	
    /**
     * Returns a new hash table. The default implementation delegates to
     * {@link #createStandardHashTable(long)}.
     * 
     * Subclasses can overload this method to provide a more suitable way of storing the hash table 
     * content.
     * 
     * @param capacity The capacity of the hash table
     * @return The new hash table
     */
    public HashTable createHashTable(long capacity) {
    	return createStandardHashTable(capacity);
    }

    /**
     * Returns a new hash table. It is using the Java native array 
     * to handle tables with size up to 1073741824 (2^30) entries. Otherwise, it is using 
     * several arrays to get around the limitation of the int-indexed arrays.
     * 
     * @param capacity The capacity of the hash table
     * @return The new hash table
     */
    protected HashTable createStandardHashTable(long capacity) {
		if(capacity <= 0) {
			throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);  
		}

		// 2^32 is the largest table whose positions still fit in an int, through wrap-around of
		// the signed range.
		if(capacity > 4294967296l) {
			throw new IllegalArgumentException("Hash capacity overflow " + 
					"(maximum hash capacity is 4,294,967,296): " + capacity);
		}

		// Up to 2^30 slots a single int array is used; above that only the two exact powers of two
		// 2^31 and 2^32 are supported.
		if(capacity <= 1073741824l) {
			return new StandardHashTable(capacity);	
		}
		else if(capacity == 2147483648l) {
			return new LargeHashTable();
		}
		else if(capacity == 4294967296l) {
			return new VeryLargeHashTable();
		}
		else {
			throw new IllegalArgumentException("Cannot create table, capacity is invalid (not a power of 2?): " + capacity);
		}
    }    
    
    /**
     * Returns a new hash table backed by concurrent integer chunks
     * @param capacity The capacity of the hash table
     * @return The new hash table
     */
    protected HashTable createBufferHashTable(long capacity) {
		if(capacity <= 0) {
			throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);  
		}
		
		if(capacity > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Hash capacity overflow " + 
					"(maximum hash table capacity is " + Integer.MAX_VALUE + " ): " + capacity);
		}
		
		// 2^30 and 2^29 slots are split into chunks of 2^28 slots each (4 and 2 chunks); anything
		// smaller must fit in a single chunk of at most 2^28 slots.
		if(capacity == (1 << 30)) {
			return new LargeBufferHashTable(4, 28, isTransient);
		}
		if(capacity == (1 << 29)) {
			return new LargeBufferHashTable(2, 28, isTransient);
		}
		// This is checked only when assertions are enabled; the BufferHashTable constructor
		// rejects larger capacities in any case.
		assert(capacity <= (1 << 28));
		return new BufferHashTable(capacity, isTransient);
		
    }
    
	/**
	 * A basic hash table implementation. This data structure abstract the way
	 * the hash table data is stored so that it can differ from the classical
	 * JVM limitation of int-indexed array (i.e. maximum size of 2^31 elements).
	 */
	public interface HashTable extends IMemoryMonitored {
		
		/**
		 * @return The first position at which has table entries reside. 
		 */
		public int first();

		/**
		 * @return The last position at which has table entries reside. 
		 */
		public int last();
		
		/**
		 * @return The hashing mask to be used to compute the hash code
		 */
		public int mask();
		
		/**
		 * @return The number of entries the hash table can reference 
		 */
		public long length();

		/**
		 * Read a given position in the hash table
		 * @param position The hash table position to read
		 * @return A reference to an entry stored in that hash table
		 */
		public int read(int position);

		/**
		 * Write a given position in the hash table
		 * @param value The new value to write
		 * @param position The hash table position to write
		 */
		public void write(int position, int value);
		
		/**
		 * Read a given position in the hash table
		 * @param position The hash table position to read
		 * @return A reference to an entry stored in that hash table
		 */
		public int readVolatile(int position);

		/**
		 * Write a given position in the hash table
		 * @param value The new value to write
		 * @param position The hash table position to write
		 */
		public void writeVolatile(int position, int value);
		
		/**
		 * Atomic compare and swap operation
		 * @param position The hash table position to update
		 * @param expectedValue The current (volatile) value from this cell is expected to be
		 * @param newValue The value that should be written if the current value matches our expectations
		 * @return True in case the value has been swapped
		 */
		public boolean compareAndSet(int position, int expectedValue, int newValue);		

		/**
		 * Clear the content of this hash table
		 */
		public void clear();
		
		/**
		 * @return True if this hash table handles concurrent update using volatile access
		 */
		public boolean isConcurrent();		
		
	}
    
	/**
	 * A hash table that relies on the Java native support for array.
	 */
	public static final class StandardHashTable implements HashTable {

		final int[] hashTable;
		final int length;

	    private StandardHashTable(long capacity) {
			if(capacity > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);  
			}
			this.length = (int)capacity;
			hashTable = new int[(int)capacity];			
	        // Every slot must start as FREE_ADDRESS, since probing stops at the first free slot
	        // and 0 is a valid address.
	        Arrays.fill(hashTable, FREE_ADDRESS);
	    }

		@Override
		public void clear() {
			Arrays.fill(hashTable, AbstractHash.FREE_ADDRESS);			
		}
		
		@Override
		public int first() {
			return 0;
		}

		@Override
		public int last() {
			return length - 1;
		}
		
		@Override
		public int mask() {
			return length - 1;
		}
		
		@Override
		public long length() {
			return length;
		}
		
		@Override
		public int read(int position) {
			return hashTable[position];
		}
		
		@Override
		public int readVolatile(int position) {
			// Unsafe offsets are in bytes: the index is shifted by the log2 of the int element
			// size and added to the array base offset. The cast to long happens before the shift
			// so it cannot overflow.
			return UnsafeUtil.getIntVolatile(hashTable, ((long)position << htShift ) + htBase);
		}
		
		@Override
		public void write(int position, int value) {
			hashTable[position] = value;
		}

		@Override
		public void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(hashTable, ((long)position << htShift ) + htBase, value);
		}
		
		@Override
		public boolean compareAndSet(int position, int expectedValue, int newValue) {
			return UnsafeUtil.compareAndSwapInt(hashTable, ((long)position << htShift ) + htBase, expectedValue, newValue);
		}		

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, hashTable.length))
				.withCreatorClasses(getClass())
				.withAttribute("transient", true)
				.withAttribute("length", length())		
				.build();
		}

	}

	/**
	 * A large capacity hash table, used when the capacity is 2147483648, as opposed to
	 * a hash table that uses the classical Java array if the capacity is limited to 1073741824.
	 */
	public static final class LargeHashTable implements HashTable {
		
		final static long LENGTH = 2147483648l;
		final int[][] tables;

	    private LargeHashTable() {
			logger.log(Level.INFO, "Allocating 'large' dictionary hash table with capacity of 2,147,483,648 slots.");
			long before = System.nanoTime();
			// The two 2^30-slot arrays are allocated and filled eagerly, about 8 GB in all, which
			// is why the time is logged.
			tables = new int[2][1073741824];
	        Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
			long elapsed = System.nanoTime() - before;
			logger.log(Level.INFO, "Large hash table allocation complete in {0} ms.", TimeUnit.NANOSECONDS.toMillis(elapsed));	
	    }
	    
		@Override
		public void clear() {
	        Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
		}
		
		@Override
		public int first() {
			return 0;
		}

		@Override
		public int last() {
			return Integer.MAX_VALUE;
		}
		
		@Override
		public int mask() {
			// Integer.MAX_VALUE is 2^31-1, so masking clears the sign bit and every masked hash
			// code falls inside the 2^31 slots.
			return Integer.MAX_VALUE;
		}
		
		@Override
		public long length() {
			return LENGTH;
		}
	    
		@Override
		public int read(int position) {
			// Positions span 0..2^31-1 and each sub-array holds 2^30 slots; the top bit selects
			// the array and the low 30 bits the index, e.g. 1073741825 goes to tables[1][1].
			return tables[position >>> 30][position & 0x3FFFFFFF];			
		}
	    
		@Override
		public int readVolatile(int position) {
			// The low 30 bits are the index within the sub-array selected by the top bits, then
			// converted to a byte offset the same way as a plain array.
			return UnsafeUtil.getIntVolatile(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase);
		}
	   
		@Override
		public void write(int position, int value) {
			tables[position >>> 30][position & 0x3FFFFFFF] = value;
		}
	    
		@Override
		public void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase, value);
		}
		
		@Override
		public boolean compareAndSet(int position, int expectedValue, int newValue) {
			return UnsafeUtil.compareAndSwapInt(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase, expectedValue, newValue);
		}		

		@Override
		public boolean isConcurrent() {
			return true;
		}
		
		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(0L, 8589934640L)
				.withCreatorClasses(getClass())
				.withAttribute("transient", true)
				.withAttribute("length", length())
				.build();
		}
	}

	/**
	 * A very large capacity hash table, used when the capacity is 4294967296, as opposed to
	 * a hash table that uses the classical Java array if the capacity is limited to 1073741824.
	 */
	public static final class VeryLargeHashTable implements HashTable {
		
		final static long LENGTH = 4294967296l;
		final int[][] tables;

	    private VeryLargeHashTable() {
			logger.log(Level.INFO, "Allocating 'very large' dictionary hash table with capacity of 4,294,967,296 slots.");
			long before = System.nanoTime();			
			tables = new int[4][1073741824];
            Arrays.fill(tables[0], FREE_ADDRESS);
            Arrays.fill(tables[1], FREE_ADDRESS);
            Arrays.fill(tables[2], FREE_ADDRESS);
            Arrays.fill(tables[3], FREE_ADDRESS);
			long elapsed = System.nanoTime() - before;
			logger.log(Level.INFO, "Very large hash table allocation complete in {0} ms.", TimeUnit.NANOSECONDS.toMillis(elapsed));	
	    }
	    
	    
		@Override
		public void clear() {
	        Arrays.fill(tables[0], FREE_ADDRESS);
            Arrays.fill(tables[1], FREE_ADDRESS);
            Arrays.fill(tables[2], FREE_ADDRESS);
            Arrays.fill(tables[3], FREE_ADDRESS);
		}
		
		@Override
		public int first() {
			// Iteration runs from Integer.MIN_VALUE to Integer.MAX_VALUE so that every int, and so
			// every one of the 2^32 slots, is visited exactly once.
			return Integer.MIN_VALUE;
		}

		@Override
		public int last() {
			return Integer.MAX_VALUE;
		}
		
		@Override
		public int mask() {
			// All 32 bits are kept, so any int hash code is already a valid position; masking is a
			// no-op at this size.
			return 0xFFFFFFFF;
		}
		
		@Override
		public long length() {
			return LENGTH;
		}
	    
		@Override
		public int read(int position) {
			// Positions are signed ints spanning all 2^32 slots; the unsigned shift maps them to
			// chunks 0..3, so negative positions land in chunks 2 and 3 rather than throwing.
			return tables[position >>> 30][position & 0x3FFFFFFF];
		}
	    
		@Override
		public int readVolatile(int position) {
			return UnsafeUtil.getIntVolatile(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase);
		}
	   		
		@Override
		public void write(int position, int value) {
			tables[position >>> 30][position & 0x3FFFFFFF] = value;
		}
	    
		@Override
		public void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase, value);
		}
		
		@Override
		public boolean compareAndSet(int position, int expectedValue, int newValue) {
			return UnsafeUtil.compareAndSwapInt(tables[position >>> 30], ((long)(position & 0x3FFFFFFF) << htShift ) + htBase, expectedValue, newValue);
		}		

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(0L, 17179869280L)
				.withCreatorClasses(getClass())
				.withAttribute("transient", true)
				.withAttribute("length", length())
				.build();
		}
	}	

	/**
	 * A basic chunk based hash table
	 */
	public static final class BufferHashTable implements HashTable {

		final IConcurrentChunkInteger chunk;
		final int length; 
		final boolean isTransient;
		
	    private BufferHashTable(long capacity, boolean isTransient) {
			if(capacity > (1 << 28)) {
				throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);  
			}
			int length = (int)capacity;
			// The chunk is created already filled with FREE_ADDRESS, so no separate fill is
			// needed.
			this.chunk = Chunks.allocator(isTransient).allocateConcurrentChunkInteger(length, FREE_ADDRESS);
			this.length = length;
			this.isTransient = isTransient;
	    }

		@Override
		public void clear() {
			chunk.fill(AbstractHash.FREE_ADDRESS);			
		}
		
		@Override
		public int first() {
			return 0;
		}

		@Override
		public int last() {
			return length - 1;
		}
		
		@Override
		public int mask() {
			return length - 1;
		}
		
		@Override
		public long length() {
			return length;
		}
		
		@Override
		public int read(int position) {
			return chunk.readInt(position);
		}
		
		@Override
		public void write(int position, int value) {
			chunk.writeInt(position, value);
		}
		
		@Override
		public int readVolatile(int position) {
			return chunk.readIntVolatile(position);
		}
		
		@Override
		public void writeVolatile(int position, int value) {
			chunk.writeIntVolatile(position, value);
		}
		
		@Override
		public boolean compareAndSet(int position, int expectedValue, int newValue) {
			return chunk.compareAndSet(position, expectedValue, newValue);
		}		

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
					.withChild(chunk.getMemoryStatistic())
					.withCreatorClasses(getClass())
					.withAttribute("length", length)
					.withAttribute("transient", isTransient)
					.build();
		}

	}

	/**
	 * A hash table that splits its data over several chunks.
	 */
	public static final class LargeBufferHashTable implements HashTable {
		
		final int length;
		final int offset;
		final int mask;
		final IConcurrentChunkInteger[] tables;
		final boolean isTransient;		
		
	    protected LargeBufferHashTable(int numChunks, int chunkOrder, boolean isTransient) {
	    	// The 1l literal makes the product a long, so 4 chunks of 2^28 give 2^30 without int
	    	// overflow before the check.
	    	long length = numChunks * (1l << chunkOrder);
	    	
			if (length > (1 << 30)) {
				throw new IllegalArgumentException(
						"Cannot allocate hash table of size "
								+ length
								+ ". The maximum capacity supported is "
								+ (1 << 30));
			}

	    	logger.log(Level.INFO, "Allocating 'large' dictionary hash table with capacity of {0} slots.", length);
			long before = System.nanoTime();			

			this.length = (int)length;
			this.tables = new IConcurrentChunkInteger[numChunks];
			// The chunk size is a power of two, so this mask extracts the in-chunk offset; mask()
			// below instead covers the whole table.
			this.mask = (1 << chunkOrder) - 1;
			this.offset = chunkOrder;
				
			for(int i = 0; i < numChunks; i++) {
				this.tables[i] = Chunks.allocator(isTransient).allocateConcurrentChunkInteger(1 << chunkOrder, FREE_ADDRESS);
			}
			this.isTransient = isTransient;
			long elapsed = System.nanoTime() - before;
			logger.log(Level.INFO, "Large buffer hash table allocation complete in {0} ms.", TimeUnit.NANOSECONDS.toMillis(elapsed));	
	    } 

	    
		@Override
		public void clear() {
			for(IConcurrentChunkInteger table : tables) {
				table.fill(FREE_ADDRESS);				
			}
		}
		
		@Override
		public int first() {
			return 0;
		}

		@Override
		public int last() {
			return length - 1;
		}
		
		@Override
		public int mask() {
			return length - 1;
		}
		
		@Override
		public long length() {
			return length;
		}
	    
		@Override
		public int read(int position) {
			// The high bits pick the chunk and the low chunkOrder bits the offset within it, e.g.
			// with chunkOrder 28, position 2^28+5 reads slot 5 of chunk 1.
			return tables[position >>> offset].readInt(position & mask);			
		}
	    
		@Override
		public int readVolatile(int position) {
			return tables[position >>> offset].readIntVolatile(position & mask);			
		}
	   
		@Override
		public void write(int position, int value) {
			tables[position >>> offset].writeInt(position & mask, value);
		}
	    
		@Override
		public void writeVolatile(int position, int value) {
			tables[position >>> offset].writeIntVolatile(position & mask, value);
		}

		@Override
		public boolean compareAndSet(int position, int expectedValue, int newValue) {
			return tables[position >>> offset].compareAndSet(position & mask, expectedValue, newValue);
		}

		@Override
		public boolean isConcurrent() {
			return true;
		}
		
		@Override
		public IMemoryStatistic getMemoryStatistic() {
			IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
					.withAttribute("length", length)
					.withAttribute("transient", isTransient);

			for(IConcurrentChunkInteger table : tables) {
				builder.withChild(table.getMemoryStatistic());
			}
			
			return builder.withCreatorClasses(getClass()).build();
		}
	}
	
    
	
	// The base offset of the hash table within a int array.
    protected final static int htBase = UnsafeUtil.arrayBaseOffset(int[].class);
    // Allow using a shift to address a position in the hash table given a position
    protected final static int htShift = UnsafeUtil.arrayIndexShift(int[].class);
    // Internal variable that allow using the Unsafe interface for atomic operations
    protected final static Unsafe UNSAFE = UnsafeUtil.getUnsafe();
    // Contains the offset of the size of this hash so that it can atomically be updated 
    protected final static long SIZE_OFFSET = UnsafeUtil.getFieldOffset(AbstractHash.class, "size");

	/**
	 * Nothing is serialized at this level; subclasses write their own state.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Nothing to do here
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Nothing to do here
	} 

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
			.withCreatorClasses(getClass());
		HashTable table = hashTable;
		// The hash table is read once into a local so the null check and the use see the same
		// reference.
		if (table != null) {
			builder.withChild(table.getMemoryStatistic().setName("HashTable"));	
		}
		return builder.build();
	}

}
