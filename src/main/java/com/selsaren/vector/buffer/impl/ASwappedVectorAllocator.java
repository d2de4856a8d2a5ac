/*
 * Allocates vector blocks as memory-mapped files instead of plain off-heap buffers, reusing the
 * parent's typed wrapping through toBuffer. Constructing an allocator reserves a fresh
 * subdirectory under the configured swap directory, named from a process-wide counter, and fails
 * if that subdirectory already exists. Each allocateBlock call takes the next block file path from
 * getNewBlockSwapPath, which groups files into numbered range folders. It then maps the file
 * read-write at the configured block size and wraps the mapping in the subclass's typed block. The
 * four nested subclasses differ only in element type.
 */
package com.selsaren.vector.buffer.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.FloatBlockVector;
import com.selsaren.vector.impl.IntegerBlockVector;
import com.selsaren.vector.impl.LongBlockVector;
import com.selsaren.vector.impl.Vectors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract implementation of a {@link IVectorAllocator} that allocates vector blocks backed by
 * memory mapped files stored in the swap directory of the {@link IAllocationSettings}.
 *
 */
public abstract class ASwappedVectorAllocator<BufferT extends Buffer> extends ABufferVectorAllocator<BufferT> {
    /** Used to obtain a unique name per vector pools*/
    protected static final AtomicLong VECTOR_POOL_IDX = new AtomicLong(0);

    /**
     * Path of this allocator's own subdirectory, fixed at construction; every block file path
     * built by getNewBlockSwapPath starts with it.
     */
    protected final String folder;

    /**
     * Number of blocks handed out so far; getNewBlockSwapPath increments it before use, so the
     * first file is block_1 and numbers are not reused within one allocator.
     */
    protected int blockCount = 0;

    protected ASwappedVectorAllocator(IAllocationSettings allocationSettings) {
        super(allocationSettings);
        // This is only checked when assertions are enabled; otherwise a null directory reaches
        // getSwapDirectory, which returns null, and folder stays null.
        assert allocationSettings.getSwapDirectory() != null: "Swapping is enabled, directory cannot be null" + allocationSettings;
        this.folder = getSwapDirectory(allocationSettings.getSwapDirectory());
    }

    protected static String getSwapDirectory(String path) {
        if(path == null) return null;
        // The static counter gives each call in the process a distinct suffix, for example
        // allocator_0 then allocator_1, across all subclasses.
        final Path directoryPath = Paths.get(path, "allocator_" + VECTOR_POOL_IDX.getAndIncrement());
        // A false result means the directory was already there, and that is treated as an error,
        // so a pool never writes into a directory that existed before it.
        if(createDirectoryIfNotExist(path, directoryPath)) return directoryPath.toString();
        else throw new IxdaRoRuntimeException("Swapping of a new vector pool should always occur in a new directory." + path + " (" + directoryPath + ")" );
    }

    /**
     * Returns true only when this call created the directory; an existing directory gives false. A
     * creation failure is rethrown unchecked, naming both paths. Only the last path element is
     * created, so the parent must already exist.
     */
    protected static boolean createDirectoryIfNotExist(String parentName, final Path directoryPath) {
        if(!Files.exists(directoryPath)){
            try {
                Files.createDirectory(directoryPath);
                return true;
            } catch (IOException e) {
                throw new IxdaRoRuntimeException("Unable to create a directory to swap the vectors in "+parentName+" (" + directoryPath + "). ", e);

            }
        }
        return false;
    }

    @Override
    protected ABufferVectorBlock<BufferT> allocateBlock() {
        RandomAccessFile f = null;
        try {
            try {
                // create memory mapped file and  allocate the block
                f = new RandomAccessFile(getNewBlockSwapPath(), "rw");
                // A READ_WRITE mapping from offset 0 at the block size grows the new file to that
                // size. The mapping stays valid after the file is closed in the finally block, so
                // the returned block keeps working.
                return toBuffer(f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, IBlock.getBlockSizeInBytes(this.allocationSettings)));
            } finally {
                if (f != null) {
                    // Closing releases the file descriptor without unmapping, and it runs whether
                    // the mapping succeeded or threw.
                    f.close();
                }
            }
        } catch (IOException e) {
            // Failures to open, map or close all end here, wrapped in an unchecked exception.
            throw new IxdaRoRuntimeException("Unable to allocate a new swapped vector block.", e);
        }
    }

    /**
     * Returns the path where the next block should be stored
     * @return the path of the next block
     */
    protected String getNewBlockSwapPath() {
        final int blockId = ++blockCount;
        final int maxNumFiles = Vectors.SWAP_DIRECTORY_MAX_NUM_FILES;
        // Integer division buckets block ids. With a limit of 100, ids 1 to 99 give range 0 and
        // folder block_0_to_100, while id 100 gives range 1 and block_100_to_200, so no folder
        // holds more files than the limit.
        final int dirRange = blockId / maxNumFiles;
        final Path directoryPath = Paths.get(folder, "block_" + dirRange * maxNumFiles + "_to_" + (dirRange + 1) * maxNumFiles);
        // The result is ignored here: the range folder is created by the first block that falls
        // into it and is reused by later ones.
        createDirectoryIfNotExist(this.folder, directoryPath);
        // The file name carries the block number, for example block_100.swap inside
        // block_100_to_200 under this allocator's folder.
        return directoryPath.toString() + File.separator + "block_" + blockCount + ".swap";

    }

    public static class SwappedDoubleVectorAllocator extends ASwappedVectorAllocator<DoubleBuffer> {
        public SwappedDoubleVectorAllocator(IAllocationSettings allocationSettings){
            super(allocationSettings);
        }

        @Override
        protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(ABufferVectorBlock<DoubleBuffer> s, int pointer, int length){
            return new DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>>(s, pointer, length);
        }

        @Override
        protected BufferDoubleVectorBlock toBuffer(ByteBuffer b){
            return new BufferDoubleVectorBlock(this.allocationSettings, b.asDoubleBuffer());
        }

        @Override
        protected boolean isReallocationPermitted(ABlockVector<?> vector){
            // As in the off-heap allocator, only the block class is checked, so vectors whose
            // blocks came from the plain buffer double allocator are accepted too.
            return vector.getBlock() instanceof BufferDoubleVectorBlock;
        }
    }

    public static class SwappedFloatVectorAllocator extends ASwappedVectorAllocator<FloatBuffer> {
        public SwappedFloatVectorAllocator(IAllocationSettings allocationSettings){
            super(allocationSettings);
        }

        @Override
        protected FloatBlockVector<ABufferVectorBlock<FloatBuffer>> createVector(ABufferVectorBlock<FloatBuffer> s, int pointer, int length){
            return new FloatBlockVector<ABufferVectorBlock<FloatBuffer>>(s, pointer, length);
        }

        @Override
        protected BufferFloatVectorBlock toBuffer(ByteBuffer b){
            return new BufferFloatVectorBlock(this.allocationSettings, b.asFloatBuffer());
        }

        @Override
        protected boolean isReallocationPermitted(ABlockVector<?> vector){
            return vector.getBlock() instanceof BufferFloatVectorBlock;
        }
    }

    public static class SwappedLongVectorAllocator extends ASwappedVectorAllocator<LongBuffer> {
        public SwappedLongVectorAllocator(IAllocationSettings allocationSettings){
            super(allocationSettings);
        }

        @Override
        protected ABlockVector<ABufferVectorBlock<LongBuffer>> createVector(ABufferVectorBlock<LongBuffer> s, int pointer, int length){
            return new LongBlockVector<ABufferVectorBlock<LongBuffer>>(s, pointer, length);
        }

        @Override
        protected BufferLongVectorBlock toBuffer(ByteBuffer b){
            return new BufferLongVectorBlock(this.allocationSettings, b.asLongBuffer());
        }

        @Override
        protected boolean isReallocationPermitted(ABlockVector<?> vector){
            return vector.getBlock() instanceof BufferLongVectorBlock;
        }
    }

    public static class SwappedIntegerVectorAllocator extends ASwappedVectorAllocator<IntBuffer> {
        public SwappedIntegerVectorAllocator(IAllocationSettings allocationSettings){
            super(allocationSettings);
        }

        @Override
        protected ABlockVector<ABufferVectorBlock<IntBuffer>> createVector(ABufferVectorBlock<IntBuffer> s, int pointer, int length){
            return new IntegerBlockVector<ABufferVectorBlock<IntBuffer>>(s, pointer, length);
        }

        @Override
        protected BufferIntegerVectorBlock toBuffer(ByteBuffer b){
            return new BufferIntegerVectorBlock(this.allocationSettings, b.asIntBuffer());
        }

        @Override
        protected boolean isReallocationPermitted(ABlockVector<?> vector){
            return vector.getBlock() instanceof BufferIntegerVectorBlock;
        }
    }

}
