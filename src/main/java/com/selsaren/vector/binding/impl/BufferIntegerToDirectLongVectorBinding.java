/*
 * Performs in-place element-wise arithmetic in which the left vector holds 64-bit longs at
 * addresses passed straight to UNSAFE.getLong/putLong, and the right vector supplies 32-bit ints
 * read from a BufferIntegerVectorBlock, each widened to long before it is combined. Every
 * operation follows one path: acquire a fence, cast both vectors, check the left against the
 * right's size, obtain a block and position for each side that pass ABlockVector.validateBlock,
 * then walk four elements per pass followed by a one-by-one tail, and release the fence in
 * finally. The right side is indexed by element offset i while the left is addressed in bytes
 * stepping 8 per long, so both cursors must advance together. applyAsLong hands off to
 * slowApplyAsLong when a first plain read gives an invalid block, and both share applyOperation
 * and doRemains for the per-element work.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method casts its first argument to a block vector of DirectLongVectorBlock and its second
 * to one of BufferIntegerVectorBlock, so a vector of another kind fails with ClassCastException at
 * the cast or at the getBlock assignment, while the fence is already held; the finally still
 * releases it.
 */
public class BufferIntegerToDirectLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector leftVector,IVector rightVector) {
		// acquireFence may hand back null, which is why each finally checks before calling
		// releaseFence; the try begins right after, so the fence is released even when a cast,
		// checkIndex or a memory access throws.
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			// The element count comes only from the right vector; checking index 0 with that count
			// on the left makes a right operand that needs more elements than the left can take
			// fail here, before any memory is read or written.
			lft.checkIndex(0,rghtLen);
			// A plain read of block and position is tried first, and only if validateBlock rejects
			// that pair does the method switch to the volatile getters, re-reading both together
			// until they pass, so the block and position used below always come from one validated
			// pair. The loop has no bound, so a pair that never validates keeps the thread
			// spinning here.
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    // The left vector gets the same plain-then-volatile treatment, independently of how
		    // the right one was obtained.
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			// The right side is read by element index: rghtBlockAddr is the starting index and i
			// counts elements, so readInt(rghtBlockAddr+i) yields the i-th int of the operand.
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			// The left side is a byte address, advanced 8 per element while i advances 1; the same
			// 3 is passed to getPos, getMaxPos and getMaxUnroll, so any change must keep the three
			// calls consistent.
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			// For example, with rghtLen 10 and an unrolled section covering the first 8 elements,
			// this loop runs twice (i 0 to 3, then 4 to 7) and the tail loop below handles i 8 and
			// 9.
			while(lftPos<maxUnroll){
				// readInt returns an int that Java widens to long before the addition, so the sum
				// is formed in 64 bits: a left of 5,000,000,000 plus a right of 2,147,483,647
				// gives 7,147,483,647 with no int overflow, and only the long sum itself can wrap.
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+rghtBlock.readInt(rghtBlockAddr+i));
				UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)+rghtBlock.readInt(rghtBlockAddr+i+1));
				UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)+rghtBlock.readInt(rghtBlockAddr+i+2));
				UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)+rghtBlock.readInt(rghtBlockAddr+i+3));
				lftPos+=32;
				i+=4;
			}
			// The tail continues from the i and lftPos the unrolled loop left behind, one long at
			// a time, up to maxPos.
			while(lftPos<maxPos){ // until all remains
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+rghtBlock.readInt(rghtBlockAddr+i));
				lftPos+=8;
				i++;
	        }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}
	
	/**
	 * Adds only the non-negative right elements: Math.max(0, v) turns each negative int into 0
	 * before widening, so a left of 10 with a right of 7 becomes 17, while a right of -3 leaves it
	 * at 10.
	 */
	@Override
	public void plusPositiveValues(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
				// The clamp is applied to the int before widening, so Integer.MIN_VALUE also
				// contributes 0.
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+Math.max(0,rghtBlock.readInt(rghtBlockAddr+i)));
			   	UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)+Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+1)));
			    UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)+Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+2)));
			    UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)+Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+3)));
			    lftPos+=32;
			    i+=4;
            }
            while(lftPos<maxPos){ // until all remains
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+Math.max(0,rghtBlock.readInt(rghtBlockAddr+i)));
				lftPos+=8;
				i++;
            }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}

	/**
	 * Adds only the negative right elements: Math.min(0, v) maps any positive int to 0, so a left
	 * of 10 with a right of -3 becomes 7, and with a right of 7 stays 10.
	 */
	@Override
	public void plusNegativeValues(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{

			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+Math.min(0,rghtBlock.readInt(rghtBlockAddr+i)));
			   	UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)+Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+1)));
			    UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)+Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+2)));
			    UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)+Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+3)));
			    lftPos+=32;
			    i+=4;
            }
            while(lftPos<maxPos){ // until all remains
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)+Math.min(0,rghtBlock.readInt(rghtBlockAddr+i)));
				lftPos+=8;
				i++;
            }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}

	/**
	 * Subtracts each widened right int from the matching left long; a left of 0 minus a right of
	 * Integer.MIN_VALUE gives 2,147,483,648, because the subtraction runs in long arithmetic.
	 */
	@Override
	public void minus(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-rghtBlock.readInt(rghtBlockAddr+i));
				UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)-rghtBlock.readInt(rghtBlockAddr+i+1));
				UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)-rghtBlock.readInt(rghtBlockAddr+i+2));
				UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)-rghtBlock.readInt(rghtBlockAddr+i+3));
				lftPos+=32;
				i+=4;
			}
			while(lftPos<maxPos){ // until all remains
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-rghtBlock.readInt(rghtBlockAddr+i));
				lftPos+=8;
				i++;
	        }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}
	
	/**
	 * Subtracts only positive right elements via Math.max(0, v): a left of 10 with a right of 4
	 * becomes 6, and with a right of -4 stays 10.
	 */
	@Override
	public void minusPositiveValues(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
				UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-Math.max(0,rghtBlock.readInt(rghtBlockAddr+i)));
			   	UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)-Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+1)));
			    UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)-Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+2)));
			    UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)-Math.max(0,rghtBlock.readInt(rghtBlockAddr+i+3)));
			    lftPos+=32;
			    i+=4;
            }
            while(lftPos<maxPos){ // until all remains
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-Math.max(0,rghtBlock.readInt(rghtBlockAddr+i)));
				lftPos+=8;
				i++;
            }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}

	/**
	 * Subtracting Math.min(0, v) removes only negative right elements, which raises the left
	 * value: a left of 10 with a right of -4 becomes 14, and with a right of 4 stays 10.
	 */
	@Override
	public void minusNegativeValues(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-Math.min(0,rghtBlock.readInt(rghtBlockAddr+i)));
			   	UNSAFE.putLong(lftPos+8,UNSAFE.getLong(lftPos+8)-Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+1)));
			    UNSAFE.putLong(lftPos+16,UNSAFE.getLong(lftPos+16)-Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+2)));
			    UNSAFE.putLong(lftPos+24,UNSAFE.getLong(lftPos+24)-Math.min(0,rghtBlock.readInt(rghtBlockAddr+i+3)));
			    lftPos+=32;
			    i+=4;
            }
            while(lftPos<maxPos){ // until all remains
			    UNSAFE.putLong(lftPos,UNSAFE.getLong(lftPos)-Math.min(0,rghtBlock.readInt(rghtBlockAddr+i)));
				lftPos+=8;
				i++;
            }

		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}


	/**
	 * Overwrites the left elements with the right ints without reading the left first; widening
	 * sign-extends, so -1 is stored as the long -1, not 4,294,967,295.
	 */
	@Override
	public void copyFrom(IVector leftVector,IVector rightVector) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)rightVector;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)leftVector;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3);
			// unroll
			long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32);
			int i=0;
			while(lftPos<maxUnroll){
				UNSAFE.putLong(lftPos,rghtBlock.readInt(rghtBlockAddr+i));
				UNSAFE.putLong(lftPos+8,rghtBlock.readInt(rghtBlockAddr+i+1));
				UNSAFE.putLong(lftPos+16,rghtBlock.readInt(rghtBlockAddr+i+2));
				UNSAFE.putLong(lftPos+24,rghtBlock.readInt(rghtBlockAddr+i+3));
				lftPos+=32;
				i+=4;
			}
			while(lftPos<maxPos){ // until all remains
				UNSAFE.putLong(lftPos,rghtBlock.readInt(rghtBlockAddr+i));
				lftPos+=8;
				i++;
	        }
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}

	@Override
	public boolean equals(IVector leftVector,IVector rightVector) {
		return false;
	}


	/**
	 * Throws UnsupportedOperationException on every call, with the runtime class name in the
	 * message; within this binding, applyAsInt, applyAsDouble and applyAsFloat all do this, and
	 * applyAsLong is the form implemented.
	 */
	@Override
	public void applyAsInt(IVector leftVector,IVector rightVector,IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}
	
	/**
	 * Applies the operator element-wise, falling back to the slow path when a block is not valid.
	 */
	@Override
	public void applyAsLong(IVector vector_lhs,IVector vector_rhs, LongBinaryOperator operator) {
		// Unlike the arithmetic methods, this one does not spin: if a first plain read fails
		// validation on either side, the whole call goes to slowApplyAsLong, which repeats the
		// casts, size check and reads itself and then waits on the volatile getters.
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)vector_rhs;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)vector_lhs;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	// slowApplyAsLong calls acquireFence again while this call's fence is still held;
		    	// the return inside the try still runs the finally below, so this call's fence is
		    	// released after the slow path completes.
		    	slowApplyAsLong(vector_lhs,vector_rhs,operator);
		    	return;
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	slowApplyAsLong(vector_lhs,vector_rhs,operator);
		    	return;
		    }
		    int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);
			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3); // stream limit
		    long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32); // 4 unrolls limit
		    int i=0;
			while(lftPos<maxUnroll){
				// applyOperation receives the element offset i+k and the byte address lftPos+8k of
				// the same element, which keeps the two cursors in step.
				applyOperation(i,operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i+1,operator, rghtBlock, rghtBlockAddr, lftPos+8);
				applyOperation(i+2,operator, rghtBlock, rghtBlockAddr, lftPos+16);
				applyOperation(i+3,operator, rghtBlock, rghtBlockAddr, lftPos+24);
				lftPos+=32;
				i+=4;
			}
			// When maxPos equals maxUnroll no tail remains, so the call is skipped; doRemains
			// would loop zero times in that case anyway.
			if(maxPos!=maxUnroll) { //until all remains
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}
	}

	@Override
	public void applyAsDouble(IVector leftVector,IVector rightVector, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector leftVector,IVector rightVector, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}
	
	
	/**
	 * Runs the same element loop as applyAsLong, but when a plain block/position pair fails
	 * validateBlock it keeps reading the volatile getters until one passes, so it never hands off
	 * to another path.
	 */
	protected void slowApplyAsLong(IVector vector_lhs,IVector vector_rhs, LongBinaryOperator operator) {
		Object fence=acquireFence();
		try{
			IBlockVector<BufferIntegerVectorBlock> rght=(IBlockVector<BufferIntegerVectorBlock>)vector_rhs;
			IBlockVector<DirectLongVectorBlock> lft=(IBlockVector<DirectLongVectorBlock>)vector_lhs;
			int rghtLen=rght.size();
			lft.checkIndex(0,rghtLen);
			BufferIntegerVectorBlock rghtBlock=rght.getBlock();
		    long rghtPosition=rght.getPosition();
		    if(!ABlockVector.validateBlock(rghtBlock,rghtPosition)){
		    	do{
			    	rghtBlock=rght.getBlockVolatile();
		    		rghtPosition=rght.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(rghtBlock,rghtPosition));
		    }
		    DirectLongVectorBlock lftBlock=lft.getBlock();
		    long lftPosition=lft.getPosition();
		    if(!ABlockVector.validateBlock(lftBlock,lftPosition)){
		    	do{
			    	lftBlock=lft.getBlockVolatile();
		    		lftPosition=lft.getPositionVolatile();
		    	}while(!ABlockVector.validateBlock(lftBlock,lftPosition));
		    }
			int rghtBlockAddr=ABlockVector.getBlockPosition(rghtPosition);

			long lftPos=getPos(lftBlock,lftPosition,3);
			long maxPos=getMaxPos(lftPos,rghtLen,3); // stream limit
		    long maxUnroll=getMaxUnroll(lftPos,rghtLen,3,32); // 4 unrolls limit
		    int i=0;
			while(lftPos<maxUnroll){

				applyOperation(i,operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i+1,operator, rghtBlock, rghtBlockAddr, lftPos+8);
				applyOperation(i+2,operator, rghtBlock, rghtBlockAddr, lftPos+16);
				applyOperation(i+3,operator, rghtBlock, rghtBlockAddr, lftPos+24);
				lftPos+=32;
				i+=4;
			}
			if(maxPos!=maxUnroll) { //until all remains
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			 if(fence!=null) { releaseFence(fence); }
		}

	}
	
	/**
	 * Reads the left long at the address lftPos and passes it as the operator's first argument,
	 * with the i-th right int widened as the second, then stores the result back at the same
	 * address; because the operator sees left then right, an operator such as subtraction computes
	 * left minus right.
	 */
	public static void applyOperation(int i,LongBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
		UNSAFE.putLong(lftPos,operator.applyAsLong(UNSAFE.getLong(lftPos),rghtBlock.readInt(rghtBlockAddr+i)));
	}
	
	/**
	 * Finishes the elements from lftPos up to maxPos one at a time; i and lftPos are parameters,
	 * so advancing them here leaves the caller's copies unchanged, and the caller must pass the i
	 * that matches lftPos.
	 */
	public static void doRemains(int i,LongBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long lftPos,long maxPos) {
		while(lftPos<maxPos){ // until all remains
			applyOperation(i,operator, rghtBlock, rghtBlockAddr, lftPos);
			lftPos+=8;
			i++;
        }
	}
	
	
}
