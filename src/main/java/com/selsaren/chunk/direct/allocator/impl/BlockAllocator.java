/*
 * Backs the block allocator with the current platform's virtual-memory calls: virtualAlloc
 * reserves address space, doAllocate commits pages, doFree decommits them and doRelease unmaps
 * them. Each commit is paired with a direct-memory reservation, which doFree returns, or which
 * updateCacheMemoryAfterRelease returns for each block released.
 */
package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.platform.IPlatform;

/**
 * {@link ABlockAllocator} relying on the current platform's virtual memory operations.
 *
 *
 */
public class BlockAllocator extends ABlockAllocator {

    public BlockAllocator(ISlabMemoryTracker tracker, long size, long blockSize, boolean useHugePage) {
        super(tracker, size, blockSize, useHugePage);
    }

    @Override
    protected long virtualAlloc(long size) {
        return IPlatform.CURRENT_PLATFORM.virtualAlloc(size, useHugePage);
    }

    @Override
    protected void doAllocate(long ptr, long size) {
        PlatformOperations.reserveDirectMemory((int) size);
        // If the commit throws OutOfMemoryError, the reservation made just above is undone before
        // rethrowing, so the direct-memory count keeps no bytes that were never committed.
        try {
            IPlatform.CURRENT_PLATFORM.commit(ptr, size, useHugePage);
        } catch (OutOfMemoryError e) {
            PlatformOperations.unreserveDirectMemory((int) size);
            throw e;
        }
    }

    @Override
    protected void doFree(long ptr, long size) {
        IPlatform.CURRENT_PLATFORM.decommit(ptr, size);
        PlatformOperations.unreserveDirectMemory((int) size);
    }

    @Override
    protected void doRelease(long ptr, long size) {
        IPlatform.CURRENT_PLATFORM.munmap(ptr, size);
    }

    @Override
    protected int updateCacheMemoryAfterRelease() {
        final int nbBlocks = super.updateCacheMemoryAfterRelease();
        // For each block the superclass reports as released, one reservation of the size field is
        // returned to the direct-memory count.
        for (int i = 0; i < nbBlocks; i++) {
            PlatformOperations.unreserveDirectMemory((int) size);
        }
        return nbBlocks;
    }
}
