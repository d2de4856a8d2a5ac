/*
 * Provides allocators that build vector blocks over off-heap byte buffers, with one nested
 * subclass per primitive element type (double, float, long, int). allocateBlock gets a byte buffer
 * sized by IBlock.getBlockSizeInBytes for the current settings from the shared Chunks allocator
 * and passes it to toBuffer. Each subclass overrides toBuffer to wrap the bytes in a typed view
 * inside the matching block class. createVector then builds a typed vector over such a block at a
 * pointer and length. isReallocationPermitted accepts only vectors whose block has the subclass's
 * own block class.
 */
package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.ABlockVectorAllocator;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.FloatBlockVector;
import com.selsaren.vector.impl.IntegerBlockVector;
import com.selsaren.vector.impl.LongBlockVector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Abstract implementation of a {@link IVectorAllocator} managing vector blocks backed by an off heap {@link Buffer}.
 * It is using the {@link Chunks#allocator()} to allocate memory.
 *
 */
public abstract class ABufferVectorAllocator<BufferT extends Buffer> extends
        ABlockVectorAllocator<ABufferVectorBlock<BufferT>> {
    /**
     * The settings are kept by the parent class as allocationSettings, which allocateBlock reads
     * for the block size and toBuffer passes on to each new block.
     */
    protected ABufferVectorAllocator(IAllocationSettings allocationSettings){
        super(allocationSettings);
    }

    @Override
    protected ABufferVectorBlock<BufferT> allocateBlock(){
        // The size is in bytes, so the typed view made by toBuffer holds that byte count divided
        // by the element width, for example 8 bytes per double or 4 per int.
        return toBuffer(Chunks.allocator().getBufferAllocator().allocateByteBuffer(IBlock.getBlockSizeInBytes(this.allocationSettings)));
    }

    /**
     * Subclasses wrap the raw bytes in a typed view that shares the bytes of b, so writes through
     * the returned block land in the memory just allocated.
     */
    protected abstract ABufferVectorBlock<BufferT> toBuffer(ByteBuffer b);

    public static class BufferDoubleVectorAllocator extends ABufferVectorAllocator<DoubleBuffer> {
        public BufferDoubleVectorAllocator(IAllocationSettings allocationSettings){
            super(allocationSettings);
        }

        @Override
        protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(ABufferVectorBlock<DoubleBuffer> s, int pointer, int length){
            return new DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>>(s, pointer, length);
        }

        @Override
        protected BufferDoubleVectorBlock toBuffer(ByteBuffer b){
            // asDoubleBuffer makes a view starting at b's current position, so block indices count
            // doubles rather than bytes.
            return new BufferDoubleVectorBlock(this.allocationSettings, b.asDoubleBuffer());
        }

        @Override
        protected boolean isReallocationPermitted(ABlockVector<?> vector){
            // Only the block's class is checked, and the swapped double allocator also produces
            // BufferDoubleVectorBlock, so vectors from either allocator pass.
            return vector.getBlock() instanceof BufferDoubleVectorBlock;
        }
    }

    public static class BufferFloatVectorAllocator extends ABufferVectorAllocator<FloatBuffer> {
        public BufferFloatVectorAllocator(IAllocationSettings allocationSettings){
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
            // Same class-only check as the double case, applied to float blocks.
            return vector.getBlock() instanceof BufferFloatVectorBlock;
        }
    }

    public static class BufferLongVectorAllocator extends ABufferVectorAllocator<LongBuffer> {
        public BufferLongVectorAllocator(IAllocationSettings allocationSettings){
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

    public static class BufferIntegerVectorAllocator extends ABufferVectorAllocator<IntBuffer> {
        public BufferIntegerVectorAllocator(IAllocationSettings allocationSettings){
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
