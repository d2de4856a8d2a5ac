/*
 * Presents a numeric vector as a view in which every value not below zero reads as zero, while
 * negative values pass through unchanged. Construction checks the wrapped vector's content type.
 * Every read, bulk copy, quantile and iterator value then applies the same clamp to whatever the
 * wrapped vector returns. Clamping to min(v, 0) never reverses the order of two values, so
 * sorting, top-k, bottom-k and index queries are delegated and only their values are clamped. The
 * binding registered in the static block turns arithmetic against array, direct and buffer vectors
 * into operations on the wrapped vector's negative values, and nested wrappers keep the clamp when
 * results are sorted, made random access or iterated.
 */
package com.selsaren.vector.impl;

import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.GenericVectorBinding;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;

/**
 * Holds no state of its own beyond the wrapped vector in the inherited underlying field; each
 * override reads from it and clamps the result.
 */
public class NegativeVector extends ADelegateReadOnlyVector {
    private static final long serialVersionUID = -5971704932395547794L;

    /**
     * Runs before the static block below because static initialisers run in textual order, so the
     * class is registered before its bindings are added; the returned id is what getBindingId
     * reports.
     */
    protected static final int BINDING_ID = VectorBindings.addVectorClass(NegativeVector.class);

    static {
        // Bindings with the array, direct and buffer vectors of each number type.
        VectorBindings.addVectorBinding(NegativeVector.class, ArrayDoubleVector.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        // Both the whole array vector class and its block class are registered, so pairs with
        // either class get the shared singleton binding.
        VectorBindings.addVectorBinding(NegativeVector.class, ArrayDoubleVector.ArrayDoubleVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, DirectDoubleVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, BufferDoubleVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(NegativeVector.class, ArrayFloatVector.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, ArrayFloatVector.ArrayFloatVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, DirectFloatVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, BufferFloatVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(NegativeVector.class, ArrayLongVector.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, ArrayLongVector.ArrayLongVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, DirectLongVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, BufferLongVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(NegativeVector.class, ArrayIntegerVector.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, ArrayIntegerVector.ArrayIntegerVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, DirectIntegerVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(NegativeVector.class, BufferIntegerVectorBlock.class,
            NegativeVectorBinding.BINDING_INSTANCE);
    }

    /**
     * Constructs a new instance, a view onto underlying which returns 0 for all positive values.
     * 
     * @param underlying must be a number vector, i.e. have a content type that is a number one.
     */
    public NegativeVector(IVector underlying) {
        // Java requires the super call first, so the wrapped vector is stored before the type
        // check; a rejected vector still throws before any instance is handed back.
        super(underlying);
        // int, long, float and double content types
        switch (Types.getContentType(underlying.getComponentType())) {
            // These four codes are the same ones getObjectZero maps to boxed zeros, so every
            // accepted vector has a zero of its own boxed type for read to return.
            case 48:
            case 64:
            case 80:
            case 96:
                break;

            default:
                // Any other content type fails here at construction instead of surfacing later as
                // a failed Number cast in read.
                throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was " + underlying);
        }
    }

    @Override
    public Object read(int position) {
        // Keeps the boxed type of the underlying value, or returns a zero of the same type.
        Number v = (Number) underlying.read(position);
        // Comparing through doubleValue works for all four boxed types and keeps the sign even for
        // large longs: Long -5 gives -5.0 and is returned as the same Long, while Integer 7 gives
        // 7.0 and is replaced by the zero from getObjectZero.
        return (v.doubleValue() < 0) ? v : getObjectZero();
    }

    @Override
    public double readDouble(int position) {
        double v = underlying.readDouble(position);
        // Zero and positive values both map to 0: 2.5 and 0.0 read as 0, while -1.5 reads as -1.5.
        return (v < 0) ? v : 0;
    }

    @Override
    public float readFloat(int position) {
        float v = underlying.readFloat(position);
        return (v < 0.0f) ? v : 0.0f;
    }

    @Override
    public long readLong(int position) {
        long v = underlying.readLong(position);
        // Only a comparison is made, so Long.MIN_VALUE passes through without any overflow.
        return (v < 0) ? v : 0;
    }

    @Override
    public int readInt(int position) {
        int v = underlying.readInt(position);
        return (v < 0) ? v : 0;
    }

    @Override
    public void copyTo(double[] dst) {
        // Fills dst from the wrapped vector first, then zeroes the positive entries in place, so
        // [4, -3, 0] becomes [0, -3, 0].
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(float[] dst) {
        // Same fill-then-clamp in two passes as the double overload, for float arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(long[] dst) {
        // Same fill-then-clamp as above, for long arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(int[] dst) {
        // Same fill-then-clamp as above, for int arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public ITransientVector sort() {
        // Sorting the wrapped values and clamping them on read gives the same order as sorting the
        // clamped values: [3, -1, -4] sorts to [-4, -1, 3] and reads as [-4, -1, 0].
        return new NegativeTransientVector(underlying.sort());
    }

    @Override
    public IPrimitiveIterator topK(int k) {
        // Because clamping keeps order, the k largest wrapped values, clamped as they are
        // iterated, are the k largest values of this view; positive ones all come out as 0.
        return new NegativePrimitiveIterator(underlying.topK(k));
    }

    @Override
    public int[] topKIndices(int k) {
        // Indices need no clamping, since a position means the same element here and in the
        // wrapped vector.
        return underlying.topKIndices(k);
    }

    @Override
    public IPrimitiveIterator bottomK(int k) {
        // The smallest values are the most negative ones, which the clamp leaves untouched; only
        // when fewer than k values are negative do some come out as 0.
        return new NegativePrimitiveIterator(underlying.bottomK(k));
    }

    @Override
    public int[] bottomKIndices(int k) {
        return underlying.bottomKIndices(k);
    }

    @Override
    public IRandomAccessVector toRandomAccessVector() {
        // The random access form is wrapped again so that the clamp survives the conversion.
        return new NegativeRandomAccessVector(underlying.toRandomAccessVector());
    }

    @Override
    public double variance() {
        // variance = squaredEuclideanNorm / size - average ^ 2
        double average = average();
        // Computed from this view through Vectors.squaredEuclideanNorm(this) rather than
        // delegated, so positive wrapped values are not counted; with size 2, average -1 and
        // squared norm 4 the result is 4/2 - 1 = 1.
        return (Vectors.squaredEuclideanNorm(this) / size()) - (average * average);
    }

    @Override
    public double quantileDouble(double r) {
        // Since clamping keeps order, a quantile of the wrapped values, clamped, equals the same
        // quantile of the view: a median of 5 reads as 0 and a median of -3 stays -3.
        double q = underlying.quantileDouble(r);
        return (q < 0.0d) ? q : 0.0d;
    }

    @Override
    public float quantileFloat(double r) {
        float q = underlying.quantileFloat(r);
        return (q < 0.0f) ? q : 0.0f;
    }

    @Override
    public long quantileLong(double r) {
        long q = underlying.quantileLong(r);
        return (q < 0) ? q : 0l;
    }

    @Override
    public int quantileInt(double r) {
        int q = underlying.quantileInt(r);
        return (q < 0) ? q : 0;
    }

    @Override
    public int quantileIndex(double r) {
        // The element chosen for the quantile sits at the same index in both vectors, so the index
        // is passed through.
        return underlying.quantileIndex(r);
    }

    @Override
    public IVector subVector(int start, int length) {
        // The slice comes from the wrapped vector and is wrapped again, so positions start to
        // start+length-1 read with the same clamp; the constructor checks the slice's type again.
        return new NegativeVector(underlying.subVector(start, length));
    }

    @Override
    public int getBindingId() {
        return BINDING_ID;
    }

    protected Object getObjectZero() {
        // Uses this view's component type, so the boxed zero matches the boxed type read returns
        // for negative values.
        switch (Types.getContentType(getComponentType())) {
            case 96:
                return Double.valueOf(0);
            case 80:
                return Float.valueOf(0);
            case 64:
                return Long.valueOf(0);
            case 48:
                return Integer.valueOf(0);

            default:
                // Reached only if the component type reported here differs from the four codes the
                // constructor accepted.
                throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was"
                    + underlying);
        }
    }

    /**
     * Arithmetic with a negative view is turned into the wrapped vector's negative-value
     * operations on left; each method casts right, so right must be the NegativeVector operand.
     */
    static protected class NegativeVectorBinding extends GenericVectorBinding {
        /**
         * One stateless instance is shared by every registration in the static block.
         */
        protected static final NegativeVectorBinding BINDING_INSTANCE = new NegativeVectorBinding();

        /**
         * Adding the view equals adding only the negative wrapped values, since its zeros add
         * nothing: left [1, 1] plus a view over [3, -2] becomes [1, -1].
         */
        @Override
        public void plus(IVector left, IVector right) {
            // Only values that are < 0 in right are used.
            left.plusNegativeValues(((NegativeVector) right).underlying);
        }

        /**
         * The view has no values above zero, so left is left unchanged.
         */
        @Override
        public void plusPositiveValues(IVector left, IVector right) {
            // Do nothing
        }

        /**
         * The view's negative values are exactly the wrapped vector's negative values, so this
         * matches plus.
         */
        @Override
        public void plusNegativeValues(IVector left, IVector right) {
            // Only values that are < 0 in right are used.
            left.plusNegativeValues(((NegativeVector) right).underlying);
        }

        /**
         * Subtracting the view subtracts only negative wrapped values: left [1, 1] minus a view
         * over [3, -2] becomes [1, 3].
         */
        @Override
        public void minus(IVector left, IVector right) {
            // Only values that are < 0 in right are used.
            left.minusNegativeValues(((NegativeVector) right).underlying);
        }

        /**
         * No value of the view is above zero, so there is nothing to subtract.
         */
        @Override
        public void minusPositiveValues(IVector left, IVector right) {
            // Do nothing
        }

        @Override
        public void minusNegativeValues(IVector left, IVector right) {
            // Only values that are < 0 in right are used.
            left.minusNegativeValues(((NegativeVector) right).underlying);
        }
    }

    /**
     * Base class for an implementation of a random access negative vector
     */
    static protected class NegativeRandomAccessVector extends NegativeVector implements IRandomAccessVector {
        private static final long serialVersionUID = -5661748433366923088L;

        /**
         * Construct a new random access negative vector that wraps a random access vector
         * 
         * @param underlying the wrapped random access vector
         */
        public NegativeRandomAccessVector(IRandomAccessVector underlying) {
            // The parameter type is what lets subVector cast underlying back to
            // IRandomAccessVector.
            super(underlying);
        }

        @Override
        public IRandomAccessVector subVector(int start, int length) {
            // Narrows the return type so a slice of a random access view is still random access
            // and still clamped.
            return new NegativeRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start,
                length));
        }
    }

    /**
     * Base class for an implementation of a transient negative vector
     * 
     */
    static protected class NegativeTransientVector extends NegativeVector implements ITransientVector {
        private static final long serialVersionUID = -7376818141643596990L;

        /**
         * Construct a new transient negative vector that wraps a transient vector
         * 
         * @param underlying the wrapped transient vector
         */
        public NegativeTransientVector(ITransientVector underlying) {
            // The parameter type is what makes the ITransientVector casts in sortInPlace and
            // reverse hold.
            super(underlying);
        }

        /**
         * Reorders the wrapped values in place; the view then reads them in sorted order because
         * clamping keeps order.
         */
        @Override
        public void sortInPlace() {
            ((ITransientVector) underlying).sortInPlace();
        }

        /**
         * Reversal moves the wrapped values, and the clamp is applied when they are read, so the
         * view reverses with them.
         */
        @Override
        public void reverse() {
            ((ITransientVector) underlying).reverse();
        }

        @Override
        public IRandomAccessVector subVector(int start, int length) {
            return new NegativeRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start,
                length));
        }
    }

    /**
     * Primitive iterator that returns 0 in place of the positive values of the underlying iterator
     * 
     */
    static protected class NegativePrimitiveIterator implements IPrimitiveIterator {
        /**
         * The wrapped iterator decides how many values there are and in what order; this class
         * only changes the values it hands out.
         */
        protected final IPrimitiveIterator underlying;

        /**
         * Construct a new negative primitive iterator that wraps the underlying iterator
         * 
         * @param underlying the wrapped iterator
         */
        public NegativePrimitiveIterator(IPrimitiveIterator underlying) {
            this.underlying = underlying;
        }

        @Override
        public boolean hasNext() {
            // Ends exactly when the wrapped iterator ends, so the clamped sequence has the same
            // length.
            return underlying.hasNext();
        }

        @Override
        public int nextInt() {
            int value = underlying.nextInt();
            // Each value is clamped as it is taken: a wrapped sequence 7, -2 yields 0, -2.
            return value < 0 ? value : 0;
        }

        @Override
        public long nextLong() {
            long value = underlying.nextLong();
            return value < 0 ? value : 0;
        }

        @Override
        public float nextFloat() {
            float value = underlying.nextFloat();
            return value < 0.0f ? value : 0.0f;
        }

        @Override
        public double nextDouble() {
            double value = underlying.nextDouble();
            return value < 0.0d ? value : 0.0d;
        }

        @Override
        public ITransientVector getUnderlyingArray() {
            // The backing vector is wrapped again, so values read from it are clamped just like
            // those from the iterator.
            return new NegativeTransientVector(underlying.getUnderlyingArray());
        }
    }
}
