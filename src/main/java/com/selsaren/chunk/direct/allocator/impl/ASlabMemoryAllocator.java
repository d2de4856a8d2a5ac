package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.memory.impl.DirectMemoryTracker;
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.selsaren.pool.IThreadPoolSelector;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.ITableBuilder.Orientation;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.util.MessageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract impl of {@link INativeMemoryAllocator} using slabs to limit the number of memory mappings of the
 * process.
 *
 *
 * Note: this class use {@link RecursiveAction}s, which means that some of the method it uses should
 * never be synchronized on a monitor otherwise a dead lock could occur.
 *
 */
public abstract class ASlabMemoryAllocator implements INativeMemoryAllocator {

    /** Class logger */
    private static final Logger LOGGER = Logger.getLogger(ASlabMemoryAllocator.class.getName());

    /** Maximum count of memory mappings per process */
    protected static final int MAX_MAP_COUNT = 65536;

    /** The default memory cache ratio. See {@link #RATIO}.*/
    public static final double DEFAULT_NATIVE_MEMORY_CACHE_RATIO = 0.4d;
    /**
     * Fraction of the memory budget the cache layer may hold, read once at class load. Outside
     * [0.0, 1.0] the class fails to initialize; 0.0 switches the cache off.
     */
    protected static final double RATIO;
    static {
        double r = PropertyRegistry.getDouble(IxdaRoProperty.NATIVE_MEMORY_CACHE_RATIO_PROPERTY,
                DEFAULT_NATIVE_MEMORY_CACHE_RATIO);
        if (r < 0.0 || r > 1.0) {
            throw new IllegalArgumentException(
                    "The ratio should be between 0.0 and 1.0 (Set to 0.0 to desactivate it).");
        } else {
            RATIO = r;
        }
    }
    /**
     * Back-off bounds for threads waiting on another thread's eviction: up to MAX_SLEEPS doublings
     * of a 1 ms sleep, after NB_TRIALS_BEFORE_BACKOFF busy spins.
     */
    protected static final int MAX_SLEEPS = 8;
    protected static final int NB_TRIALS_BEFORE_BACKOFF = 100;

    private static final Runtime RUNTIME = Runtime.getRuntime();

    /** Memory tracker */
    protected final ISlabMemoryTracker tracker;
    /**
     * Ordered list of percentage for the progressive cache eviction policy
     */
    protected final double[] cacheEvictionSteps;
    /** All the block allocators for this memory allocator. One per NUMA node. */
    protected final NumaNodeBlockAllocator[] nodeAllocator;

    /** 1 if an eviction operation is in progress. */
    protected volatile int inEvictionOperation;
    /** If true, a cache layer is enabled. */
    protected final boolean cacheEnabled;
    protected final IThreadPoolSelector poolSelector;

    /**
     * Field offset used by casInEvictionOperation; the field name string must stay in step with
     * the declared field.
     */
    protected static final long inEvictionOperationOffset =
            UnsafeUtil.getFieldOffset(ASlabMemoryAllocator.class, "inEvictionOperation");

    protected ASlabMemoryAllocator(final long maxMemory, double cacheRatio, IThreadPoolSelector poolSelector) {
        this.poolSelector = poolSelector;

        // Without NUMA awareness a single allocator serves every request, so callers must then
        // pass node id 0.
        int nodeCount = NativeMemoryAllocatorUtil.NUMA_AWARE ? IPlatform.CURRENT_PLATFORM.getNUMANodeCount() : 1;
        long minBlockSize = computeMinimumBlockSize();
        this.nodeAllocator = new NumaNodeBlockAllocator[nodeCount];
        for (int i = 0; i < this.nodeAllocator.length; i++) {
            this.nodeAllocator[i] = new NumaNodeBlockAllocator(this, minBlockSize, i);
        }
        // Any non-zero ratio enables the cache layer and with it the eviction path in
        // allocateMemory.
        this.cacheEnabled = cacheRatio != 0;
        // cacheEnabled is assigned before this call because createTracker reads it.
        this.tracker = createTracker(maxMemory, cacheRatio);
        // Eviction is progressive: half the cache first, then all of it.
        this.cacheEvictionSteps = new double[] { 0.5d, 1.0d };

        LOGGER.log(Level.INFO, "Direct memory will be allocated by " + this.getClass().getSimpleName()
                + " with a default block size of " + minBlockSize + " bytes ("
                + MessageUtil.printDataSize(minBlockSize) + ") per allocation size.");
    }

    protected ISlabMemoryTracker createTracker(final long maxMemory, final double cacheRatio) {
        return new SlabMemoryTracker(this.cacheEnabled, cacheRatio, maxMemory);
    }

    /**
     * Each allocation size gets at least this block size, so the virtual address space split over
     * MAX_MAP_COUNT mappings. For example 128 TiB / 65536 = 2 GiB per block.
     */
    protected long computeMinimumBlockSize() {
        // On Linux the overcommit setting is checked first, and the allocator refuses to start if
        // it is unsuitable.
        if (IPlatform.CURRENT_PLATFORM instanceof LinuxPlatform) {
            try {
                ((LinuxPlatform) IPlatform.CURRENT_PLATFORM).ensureOverCommitMemoryParameter();
            } catch (Exception e) {
                throw new IxdaRoRuntimeException(
                        "Invalid kernel parameter 'vm.overcommit_memory'. You need to set the correct value to use"
                                + " this direct memory allocator (" + ASlabMemoryAllocator.class.getSimpleName()
                                + ") for better performance. If you can't change it, you won't be able to use it and"
                                + " must use another one: the chunk allocator class can be configured through the"
                                + " system property '-Dactiveviam.chunkAllocatorClass'",
                        e);
            }
        }
        return IPlatform.CURRENT_PLATFORM.getAvailableVirtualMemory() / MAX_MAP_COUNT;
    }

    @Override
    public long allocateMemory(final long size, final int nodeId) {
        if (size < 0) {
            throw new IllegalArgumentException("The size of the block memory to allocate must be positive but " + size
                    + " was given as argument.");
        }

        // Without a cache there is nothing to evict, so the allocation goes straight to the node
        // allocator.
        if (this.cacheEnabled && !hasEnoughMemorySpace(size)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Not enough memory available for allocating " + size + " bytes."
                        + " Current memory allocation:" + System.lineSeparator() + jmxPrintMemoryAllocation());
            }

            int trialsBeforeBackOff = 0;
            int sleepTime = 1;
            int sleeps = 0;
            boolean interrupted = false;

            // Only one thread at a time evicts, guarded by the inEvictionOperation flag. The other
            // threads spin and then back off until space appears or they win the flag.
            while (!hasEnoughMemorySpace(size)) {
                if (casInEvictionOperation(this, 0, 1)) {
					try {
						// Space is re-checked after winning the flag because another thread may
						// have freed memory between the loop test and the CAS.
						if (hasEnoughMemorySpace(size)) {
							// Cache eviction probably already happened in a different thread
							// but the method should return an address in direct memory and not
							// require the allocation by the platform
							return doAllocateMemory(size, nodeId);
						}
						// On failure this throws OutOfMemoryError; the finally block still clears
						// the flag so the waiting threads can retry.
						return tryAllocateMemoryAfterCacheEviction(size, nodeId);
					} finally {
						// release the eviction lock
						this.inEvictionOperation = 0;
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
					}
                } else if (trialsBeforeBackOff < NB_TRIALS_BEFORE_BACKOFF) {
                    trialsBeforeBackOff++;
                } else {
                    // Back off strategy
                    try {
                        // The sleep doubles from 1 to 256 ms across MAX_SLEEPS rounds, then the
                        // whole cycle restarts with busy spins.
                        Thread.sleep(sleepTime);
                        if (sleeps < MAX_SLEEPS) {
                            sleepTime <<= 1;
                            sleeps++;
                        } else {
                            trialsBeforeBackOff = 0;
                            sleepTime = 1;
                            sleeps = 0;
                        }
                    } catch (InterruptedException e) {
                        LOGGER.log(Level.SEVERE,
                                "Current thread has been interrupted during allocation back-off strategy.", e);
                        // The interrupt is remembered and restored when the allocation ends; the
                        // thread keeps waiting, because the allocation must still complete or fail.
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // Space was observed without this thread evicting, most likely freed by another
            // thread's eviction.
            return doAllocateMemory(size, nodeId);
        }

        return doAllocateMemory(size, nodeId);
    }

    /**
     * Allocates the memory after all needed steps have been done.
     *
     * @param size in bytes to allocate
     * @param nodeId NUMA node id
     * @return address of the direct memory
     */
    protected long doAllocateMemory(final long size, final int nodeId) {
        return this.nodeAllocator[nodeId].allocateMemory(size, nodeId);
    }

    @Override
    public void freeMemory(final long address, final long size, final int numaNodeId) {
        this.nodeAllocator[numaNodeId].freeMemory(address, size, numaNodeId);
    }

    /**
     * Triggers progressive cache evictions, following {@link #cacheEvictionSteps}, then a GC, until the allocation
     * can be done.
     *
     * @param size size asked by the malloc
     * @param nodeId the node allocator to evict cache
     * @return address of the direct memory
     */
    protected long tryAllocateMemoryAfterCacheEviction(final long size, final int nodeId) {
        // Errors in a step are logged and the next, larger step is tried; only after every step
        // and a GC is an OutOfMemoryError thrown.
        for (int step = 0; step < this.cacheEvictionSteps.length; step++) {
            triggerCacheEvictionOperation(size, nodeId, this.cacheEvictionSteps[step]);
            try {
                // The allocation may still fail after the eviction. In such case we simply try a new level of
                // eviction.
                if (hasEnoughMemorySpace(size)) {
                    return doAllocateMemory(size, nodeId);
                }
            } catch (Throwable t) {
                // We try a new level of eviction
                LOGGER.log(Level.WARNING, "The previous cache eviction operation (" + this.cacheEvictionSteps[step]
                        + "%) may not have released enough memory.", t);
            }
        }

        // Cache has been evicted. Now checking if GC can free some memory,
        // then waiting a bit for the memory to be released.
        runGC();
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (hasEnoughMemorySpace(size)) {
            return doAllocateMemory(size, nodeId);
        } else {
            throw new OutOfMemoryError("Direct buffer memory. Fail to allocate " + size + " bytes. "
                    + buildOutOfMemoryErrorMessageStatistics());
        }
    }

    private static void runGC() {
        // Four rounds. Each round repeats finalization and GC while used heap keeps shrinking,
        // capped at 500 iterations.
        for (int runs = 0; runs < 4; ++runs) {
            long currentlyUsedMemory = getUsedMemory();
            long memoryThreshold = Long.MAX_VALUE;
            int i = 0;
            while (currentlyUsedMemory < memoryThreshold && i < 500) {
                RUNTIME.runFinalization();
                RUNTIME.gc();
                memoryThreshold = currentlyUsedMemory;
                currentlyUsedMemory = getUsedMemory();
                i++;
            }
        }
    }

    private static long getUsedMemory() {
        return RUNTIME.totalMemory() - RUNTIME.freeMemory();
    }

    protected String buildOutOfMemoryErrorMessageStatistics() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Max direct memory=")
                .append(getMaxDirectMemory())
                .append("; Reserved memory=")
                .append(getReservedMemory())
                .append("; Cache memory=")
                .append(getCacheSize())
                .append("; Total capacity (java.nio.Bits)=")
                .append(MessageUtil.printDataSize(DirectMemoryTracker.getTotalCapacity()))
                .append("]");

        return sb.toString();
    }

    /**
     * Invokes the cache evict operation.
     *
     * @param size the size to allocate that will trigger the cache eviction
     * @param nodeId the node id that marks the current thread as a calling thread
     * @param percent the factor of the current cache size to be evicted (depending on the implementation)
     */
    protected void triggerCacheEvictionOperation(final long size, final int nodeId, final double percent) {
        LOGGER.info("Starting cache eviction operation (" + (percent * 100.0D)
                + "% of the cache will be evicted; cache memory occupancy: " + getCacheSize() + ")");
        cacheEvictOperation(nodeId, percent);
        LOGGER.info("Cache eviction operation done (" + (percent * 100.0D)
                + "% of the cache has been evicted; current cache memory occupancy: " + getCacheSize() + ")");
    }

    protected void cacheEvictOperation(final int nodeId, final double percent) {
        // A percent of exactly 1.0 means empty the whole cache, with no per-size target.
        final boolean empty = percent == 1.0d;
        final int numaCount = this.nodeAllocator.length;
        final long currentCache = this.tracker.getCacheMemory();

        // Computing how much an allocator needs to free
        final double percentOfCache = percent * currentCache;
        // Example: a 1000 MB cache at percent 0.5 gives a target of 500 MB and, with 2 nodes, 250
        // MB to free per node.
        final long targetCache = currentCache - (long) percentOfCache;
        final long targetCacheFreedPerNode = (long) percentOfCache / numaCount;

        // One eviction task per node: the other nodes' tasks are submitted to their pools,
        // the current node's task runs in this thread
        RecursiveAction evictionTaskCurrentNode = null;
        // nodeId must lie in [0, numaCount); otherwise no task is kept for the current thread and
        // invoke() throws a NullPointerException.
        for (int i = 0; i < numaCount; i++) {
            RecursiveAction evictionTask = createCacheEvictionTask(i, empty, targetCacheFreedPerNode, targetCache);

            if (i == nodeId) {
                // do not submit the eviction for the current Node Id
                evictionTaskCurrentNode = evictionTask;
                continue;
            }
            // The pool is shared and must not be closed here; the selector must return a
            // ForkJoinPool for each node.
            @SuppressWarnings("resource")
            final ForkJoinPool evictionPool = this.poolSelector.apply(i);

            // Tasks on the other nodes are not joined, so they may still be evicting when this
            // method returns.
            evictionPool.submit(evictionTask);
        }
        // do not synchronize on a monitor in this method and invoke() because it could lead to deadlock with the call
        // to submit() above
        evictionTaskCurrentNode.invoke();
    }

    protected RecursiveAction createCacheEvictionTask(final int nodeId, final boolean empty,
            final long targetCacheFreed, final long targetCache) {
        NumaNodeBlockAllocator numaAllocator = this.nodeAllocator[nodeId];
        return new RecursiveAction() {

            /** serialVersionUID */
            private static final long serialVersionUID = 5688785842223640770L;

            @Override
            protected void compute() {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(MessageUtil.printDataSize(targetCacheFreed) + " going to be freed..");
                }
                // pre-iterate allocators to create a snapshot of allocators
                // that have a cache, to try to scatter the work on a maximum number of allocators
                int scattering = 0;
                // The TreeMap orders allocation sizes so that eviction walks from the smallest
                // size to the largest.
                SortedMap<Long, IBlockAllocator> orderedMap = new TreeMap<>();
                for (Map.Entry<Long, Integer> entry : numaAllocator.allocatorIndex.entrySet()) {
                    if (numaAllocator.allocators[entry.getValue()].hasCache()) {
                        orderedMap.put(entry.getKey(), numaAllocator.allocators[entry.getValue()]);
                        scattering++;
                    }
                }

                if (scattering == 0) {
                    // No cache to evict
                    return;
                }

                // The per-node budget is split evenly among the sizes that hold cache. Example:
                // 250 MB across 5 sizes is 50 MB each.
                final long targetCacheFreedPerSize = targetCacheFreed / scattering;
                if (targetCacheFreedPerSize <= 0) {
                    // avoid computing if eviction is neglectable
                    return;
                }

                long cacheEvicted = 0L;

                // For each size, from the smallest to the biggest,
                // let's release the memory that should be freed by this size
                for (Map.Entry<Long, IBlockAllocator> entry : orderedMap.entrySet()) {
                    // Passing -1 asks an allocator to drop all of its cache when emptying.
                    cacheEvicted += entry.getValue().cacheEvictOperation(empty ? -1 : targetCacheFreedPerSize);

                    // Stop the eviction process once actual current cache is less than the target cache
                    if (!empty && tracker.getCacheMemory() <= targetCache) {
                        break;
                    }
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(MessageUtil.printDataSize(cacheEvicted) + " evicted from the cache.");
                }
            }
        };
    }

    /**
     * Returns true if there is enough available memory (offHeap space and real free physical memory) to handle the given
     * allocation.
     *
     * @param requestedSize requested allocation size.
     */
    protected abstract boolean hasEnoughMemorySpace(long requestedSize);

    @Override
    public int getNode() {
        return NativeMemoryAllocatorUtil.getCurrentNumaNode();
    }

    /**
     * Atomic test-and-set on the eviction flag. It returns false when another thread already holds
     * it.
     */
    protected static final boolean casInEvictionOperation(final ASlabMemoryAllocator slabMemoryAllocator,
            final int expected,
            final int updated) {
        return UnsafeUtil.compareAndSwapInt(slabMemoryAllocator, inEvictionOperationOffset, expected, updated);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.nodeAllocator.length; i++) {
            sb.append("NodeId: ").append(i).append(System.lineSeparator()).append(this.nodeAllocator[i].toString());
        }
        return sb.toString();
    }

    // JMX

    @JmxAttribute(desc = "Cache ratio")
    public double getRatio() {
        return this.tracker.getCacheRatio();
    }

    @JmxAttribute(desc = "Cache currently in use")
    public boolean getCacheCurrentlyInUse() {
        return this.tracker.useCache();
    }

    @JmxAttribute(desc = "Reserved memory")
    public String getReservedMemory() {
        return MessageUtil.printDataSize(this.tracker.getReservedMemory());
    }

    @JmxAttribute(desc = "Cache size")
    public String getCacheSize() {
        return MessageUtil.printDataSize(tracker.getCacheMemory());
    }

    protected String getMaxDirectMemory() {
        return MessageUtil.printDataSize(tracker.getMaxMemory());
    }

    @SuppressWarnings("boxing")
    @JmxChildren
    public Map<String, Object> getChildren() {
        Map<String, Object> children = new HashMap<>();
        for (int i = 0; i < this.nodeAllocator.length; i++) {
            children.put("Node " + i, this.nodeAllocator[i]);
        }
        return children;
    }

    /**
     * Print information about current allocation state.
     *
     * @return the memory allocation, in string.
     */
    @JmxOperation(desc = "Print the memory allocation", params = {})
    public String jmxPrintMemoryAllocation() {
        var stringBuilder = new StringBuilder();
        appendMemoryAllocation(stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Appends memory allocation info to the given {@link StringBuilder}.
     *
     * @param stringBuilder the builder to append info to.
     */
    protected void appendMemoryAllocation(final StringBuilder stringBuilder) {
        ITableBuilder recapTable = new TableBuilder();
        recapTable.startTable(new int[] { 20, 80 });
        recapTable.addCenteredCell("Summary");
        recapTable.addLineSeparator();
        recapTable.addCells(Orientation.LEFT, "Max memory", this.tracker.getMaxMemory());
        recapTable.addCells(Orientation.LEFT, "Reserved memory", getReservedMemory());
        recapTable.addCells(Orientation.LEFT, "Cache memory", getCacheSize());
        recapTable.addCells(Orientation.LEFT, "Cache usable", this.cacheEnabled);
        recapTable.addCells(Orientation.LEFT, "Cache currently in use", getCacheCurrentlyInUse());
        recapTable.addCells(Orientation.LEFT, "Cache ratio", getRatio());
        recapTable.endTableAndAppend(stringBuilder);

        for (int i = 0; i < this.nodeAllocator.length; i++) {
            ITableBuilder table = new TableBuilder();
            table.startTable(new int[] { 20, 80 });
            table.addCenteredCell("Off-heap Memory Allocation (Node id " + i + ")");
            final NumaNodeBlockAllocator numaAllocator = this.nodeAllocator[i];
            table.addLineSeparator();
            table.addCells(Orientation.CENTER, "minBlockSize",
                    MessageUtil.printDataSize(numaAllocator.virtualBlockSize));
            table.addLineSeparator();
            table.addCells(Orientation.CENTER, "Size", "Info");
            table.addLineSeparator();

            // We use a heap to avoid to sort the allocators by size.
            int nbOfAllocators = numaAllocator.allocators.length;
            // Sizes are added to the min-heap and polled in ascending order, giving a sorted table
            // without an explicit sort.
            MinHeapLong heap = new MinHeapLong(nbOfAllocators);
            for (Long allocationSize : numaAllocator.allocatorIndex.keySet()) {
                heap.add(allocationSize);
            }
            final int max = heap.size();
            for (int j = 0; j < max; j++) {
                long size = heap.poll();
                int pos = numaAllocator.getAllocatorPosition(size);
                if (pos == -1) {
                    table.addCells(Orientation.LEFT, MessageUtil.printDataSize(size),
                            "No allocator available for size " + size + ". The system might be out of memory.");
                } else {
                    IBlockAllocator allocator = numaAllocator.allocators[pos];
                    if (allocator != null) {
                        table.addCells(Orientation.LEFT, MessageUtil.printDataSize(size), allocatorInfo(allocator));
                    }
                }
                // A separator goes between rows only; the closing separator is added once after
                // the loop, and only if there were rows.
                if (j != max - 1) {
                    table.addLineSeparator();
                }
            }
            if (max > 0) {
                table.addLineSeparator();
            }
            table.endTableAndAppend(stringBuilder);
        }
    }

    protected static String allocatorInfo(final IBlockAllocator allocator) {
        Object cell = null;
        if (allocator instanceof BlockAllocatorManager) {
            BlockAllocatorManager manager = (BlockAllocatorManager) allocator;
            StringBuilder sb = new StringBuilder();
            // The label is always BlockAllocator's simple name, even for other ABlockAllocator
            // subclasses inside the manager.
            sb.append(BlockAllocator.class.getSimpleName())
                    .append(" [hugePage=")
                    .append(manager.useHugePage)
                    .append("; ");
            Iterator<ABlockAllocator> blockIt = manager.allocators.iterator();
            for (int j = 0; blockIt.hasNext(); j += 1) {
                ABlockAllocator b = blockIt.next();
                // Block size and capacity are printed once, taken from the first sub-allocator.
                if (j == 0) {
                    sb.append("block size=")
                            .append(MessageUtil.printDataSize(b.blockSize))
                            .append("; capacity=")
                            .append(b.capacity)
                            .append("; [");
                }
                sb.append("b")
                        .append(j)
                        .append("=[count=")
                        .append(b.count)
                        .append("; cache size=")
                        .append(b.cache.size());
                if (blockIt.hasNext()) {
                    sb.append("]; ");
                } else {
                    sb.append("]");
                }
            }
            sb.append("]]");
            cell = sb;
        } else {
            cell = allocator;
        }
        return cell.toString();
    }

    protected abstract IBlockAllocatorFactory createBlockAllocatorFactory(int nodeId);

    protected static interface IBlockAllocatorFactory {
        ABlockAllocator create(long capacity, long size, boolean hugePage);
    }
}
