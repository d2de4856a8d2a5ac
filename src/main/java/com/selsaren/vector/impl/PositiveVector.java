/*
 * Presents a numeric vector as a view in which every value not above zero reads as zero, while
 * positive values pass through unchanged. The constructor admits only the four numeric content
 * types. Reads, bulk copies, quantiles and iterator values all apply max(v, 0) to what the wrapped
 * vector returns. That clamp never reverses the order of two values, so sorting, top-k, bottom-k
 * and index queries are delegated with only their values clamped. The static block registers one
 * binding that turns arithmetic against array, direct and buffer vectors into operations on the
 * wrapped vector's positive values, and nested wrappers keep the clamp across sorting, random
 * access conversion and iteration.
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
 * All state lives in the inherited underlying field; each override reads from it and clamps
 * negatives to zero.
 */
public class PositiveVector extends ADelegateReadOnlyVector {
    private static final long serialVersionUID = -61097323547606627L;

    /**
     * Static initialisers run in textual order, so this registration precedes the bindings added
     * in the static block; its id is what getBindingId returns.
     */
    protected static final int BINDING_ID = VectorBindings.addVectorClass(PositiveVector.class);

    static {
        // Bindings with the array, direct and buffer vectors of each number type.
        VectorBindings.addVectorBinding(PositiveVector.class, ArrayDoubleVector.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        // Block classes are registered alongside whole vectors, so pairs with either class use the
        // same singleton binding.
        VectorBindings.addVectorBinding(PositiveVector.class, ArrayDoubleVector.ArrayDoubleVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, DirectDoubleVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, BufferDoubleVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(PositiveVector.class, ArrayFloatVector.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, ArrayFloatVector.ArrayFloatVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, DirectFloatVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, BufferFloatVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(PositiveVector.class, ArrayLongVector.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, ArrayLongVector.ArrayLongVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, DirectLongVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, BufferLongVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);

        VectorBindings.addVectorBinding(PositiveVector.class, ArrayIntegerVector.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, ArrayIntegerVector.ArrayIntegerVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, DirectIntegerVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
        VectorBindings.addVectorBinding(PositiveVector.class, BufferIntegerVectorBlock.class,
            PositiveVectorBinding.BINDING_INSTANCE);
    }

    /**
     * Constructs a new instance, a view onto underlying which returns 0 for all negative values.
     * 
     * @param underlying must be a number vector, i.e. have a content type that is a number one.
     */
    public PositiveVector(IVector underlying) {
        // The wrapped vector is stored by the superclass before the content type check, which
        // still throws before the instance is returned.
        super(underlying);
        // int, long, float and double content types
        switch (Types.getContentType(underlying.getComponentType())) {
            // These match the four codes getObjectZero turns into boxed zeros, so read always has
            // a zero of the right type for accepted vectors.
            case 48:
            case 64:
            case 80:
            case 96:
                break;

            default:
                // Non-numeric vectors are rejected here rather than failing later in read's Number
                // cast.
                throw new IllegalArgumentException("Positive vectors can only wrap number vectors, was " + underlying);
        }
    }

    @Override
    public Object read(int position) {
        // Keeps the boxed type of the underlying value, or returns a zero of the same type.
        Number v = (Number) underlying.read(position);
        // doubleValue keeps the sign for all four boxed types: Integer 3 is returned as the same
        // Integer, while Double -0.5 or Long 0 is replaced by the zero from getObjectZero.
        return (v.doubleValue() > 0) ? v : getObjectZero();
    }

    @Override
    public double readDouble(int position) {
        double v = underlying.readDouble(position);
        // Negative values and zero map to 0: -4.0 and 0.0 read as 0, while 4.0 stays 4.0.
        return (v > 0) ? v : 0;
    }

    @Override
    public float readFloat(int position) {
        float v = underlying.readFloat(position);
        return (v > 0) ? v : 0;
    }

    @Override
    public long readLong(int position) {
        long v = underlying.readLong(position);
        // A comparison only, so Long.MAX_VALUE passes through without overflow.
        return (v > 0) ? v : 0;
    }

    @Override
    public int readInt(int position) {
        int v = underlying.readInt(position);
        return (v > 0) ? v : 0;
    }

    @Override
    public void copyTo(double[] dst) {
        // Fills dst from the wrapped vector, then zeroes its negative entries in place: [4, -3, 0]
        // becomes [4, 0, 0].
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(float[] dst) {
        // The same two-pass fill-then-clamp as the double overload, for float arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(long[] dst) {
        // The same fill-then-clamp, for long arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(int[] dst) {
        // The same fill-then-clamp, for int arrays.
        underlying.copyTo(dst);
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public ITransientVector sort() {
        // max(v, 0) never swaps two values, so sorting the wrapped values and clamping on read
        // matches sorting the clamped ones: [3, -1, -4] sorts to [-4, -1, 3] and reads as [0, 0,
        // 3].
        return new PositiveTransientVector(underlying.sort());
    }

    @Override
    public IPrimitiveIterator topK(int k) {
        // The largest wrapped values stay the largest after clamping; they only come out as 0 if
        // fewer than k values are positive.
        return new PositivePrimitiveIterator(underlying.topK(k));
    }

    @Override
    public int[] topKIndices(int k) {
        // An index points at the same element here and in the wrapped vector, so no translation is
        // needed.
        return underlying.topKIndices(k);
    }

    @Override
    public IPrimitiveIterator bottomK(int k) {
        // The k smallest wrapped values, clamped as they are iterated, are the k smallest values
        // of this view; negative ones all come out as 0.
        return new PositivePrimitiveIterator(underlying.bottomK(k));
    }

    @Override
    public int[] bottomKIndices(int k) {
        return underlying.bottomKIndices(k);
    }

    @Override
    public IRandomAccessVector toRandomAccessVector() {
        // Wrapping the random access form keeps the clamp after the conversion.
        return new PositiveRandomAccessVector(underlying.toRandomAccessVector());
    }

    @Override
    public double variance() {
        // variance = squaredEuclideanNorm / size - average ^ 2
        double average = average();
        // Uses this view's own squared norm instead of the wrapped vector's variance, so negative
        // values are not counted; with size 2, average 1 and squared norm 4 the result is 4/2 - 1
        // = 1.
        return (Vectors.squaredEuclideanNorm(this) / size()) - (average * average);
    }

    @Override
    public double quantileDouble(double r) {
        double q = underlying.quantileDouble(r);
        // Clamping keeps order, so the clamped wrapped quantile is the view's quantile: a median
        // of -3 reads as 0 and a median of 5 stays 5.
        return (q > 0.0d) ? q : 0.0d;
    }

    @Override
    public float quantileFloat(double r) {
        float q = underlying.quantileFloat(r);
        return (q > 0.0f) ? q : 0.0f;
    }

    @Override
    public long quantileLong(double r) {
        long q = underlying.quantileLong(r);
        return (q > 0) ? q : 0l;
    }

    @Override
    public int quantileInt(double r) {
        int q = underlying.quantileInt(r);
        return (q > 0) ? q : 0;
    }

    @Override
    public int quantileIndex(double r) {
        // The quantile element has the same index in the wrapped vector and in the view.
        return underlying.quantileIndex(r);
    }

    @Override
    public IVector subVector(int start, int length) {
        // The wrapped vector's slice is wrapped again, so the clamp covers positions start to
        // start+length-1; the constructor checks the slice's type again.
        return new PositiveVector(underlying.subVector(start, length));
    }

    @Override
    public int getBindingId() {
        return BINDING_ID;
    }

    protected Object getObjectZero() {
        // Keyed on this view's component type, so the zero is boxed like the values read passes
        // through.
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
                // The constructor has already accepted only these four codes, so this is reached
                // only if the reported component type differs from them.
                throw new IllegalArgumentException("Positive vectors can only wrap number vectors, was"
                    + underlying);
        }
    }

    /**
     * Arithmetic with a positive view becomes the wrapped vector's positive-value operations on
     * left; every method casts right to PositiveVector, so the view must be the right operand.
     */
    static protected class PositiveVectorBinding extends GenericVectorBinding {
        /**
         * A single stateless instance serves every registration in the static block.
         */
        protected static final PositiveVectorBinding BINDING_INSTANCE = new PositiveVectorBinding();

        /**
         * The view's zeros add nothing, so adding it equals adding only the positive wrapped
         * values: left [1, 1] plus a view over [3, -2] becomes [4, 1].
         */
        @Override
        public void plus(IVector left, IVector right) {
            // Only values that are > 0 in right are used.
            left.plusPositiveValues(((PositiveVector) right).underlying);
        }

        /**
         * The view's positive values are exactly the wrapped vector's positive values, so this
         * matches plus.
         */
        @Override
        public void plusPositiveValues(IVector left, IVector right) {
            // Only values that are > 0 in right are used.
            left.plusPositiveValues(((PositiveVector) right).underlying);
        }

        /**
         * The view holds no value below zero, so left stays unchanged.
         */
        @Override
        public void plusNegativeValues(IVector left, IVector right) {
            // Do nothing
        }

        /**
         * Only positive wrapped values are subtracted: left [1, 1] minus a view over [3, -2]
         * becomes [-2, 1].
         */
        @Override
        public void minus(IVector left, IVector right) {
            // Only values that are > 0 in right are used.
            left.minusPositiveValues(((PositiveVector) right).underlying);
        }

        @Override
        public void minusPositiveValues(IVector left, IVector right) {
            // Only values that are > 0 in right are used.
            left.minusPositiveValues(((PositiveVector) right).underlying);
        }

        /**
         * The view has no negative values to subtract.
         */
        @Override
        public void minusNegativeValues(IVector left, IVector right) {
            // Do nothing
        }
    }

    /**
     * Base class for an implementation of a random access positive vector
     */
    static protected class PositiveRandomAccessVector extends PositiveVector implements IRandomAccessVector {
        private static final long serialVersionUID = 3321181381456774109L;

        /**
         * Construct a new random access positive vector that wraps a random access vector
         * 
         * @param underlying the wrapped random access vector
         */
        public PositiveRandomAccessVector(IRandomAccessVector underlying) {
            // The parameter type is what makes subVector's cast of underlying back to
            // IRandomAccessVector hold.
            super(underlying);
        }

        @Override
        public IRandomAccessVector subVector(int start, int length) {
            // Keeps both the random access return type and the clamp for slices.
            return new PositiveRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /**
     * Base class for an implementation of a transient positive vector
     * 
     */
    static protected class PositiveTransientVector extends PositiveVector implements ITransientVector {
        private static final long serialVersionUID = -2271502322386382523L;

        /**
         * Construct a new transient positive vector that wraps a transient vector
         * 
         * @param underlying the wrapped transient vector
         */
        public PositiveTransientVector(ITransientVector underlying) {
            // Accepting only ITransientVector is what makes the casts in sortInPlace and reverse
            // hold.
            super(underlying);
        }

        /**
         * The wrapped values are reordered in place, and the view reads them sorted because the
         * clamp keeps order.
         */
        @Override
        public void sortInPlace() {
            ((ITransientVector) underlying).sortInPlace();
        }

        /**
         * The wrapped values move and the clamp applies on read, so the view is reversed too.
         */
        @Override
        public void reverse() {
            ((ITransientVector) underlying).reverse();
        }

        @Override
        public IRandomAccessVector subVector(int start, int length) {
            return new PositiveRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /**
     * Primitive iterator that returns 0 in place of the negative values of the underlying iterator
     * 
     */
    static protected class PositivePrimitiveIterator implements IPrimitiveIterator {
        /**
         * Count and order come from the wrapped iterator; this class only changes the values it
         * returns.
         */
        protected final IPrimitiveIterator underlying;

        /**
         * Construct a new positive primitive iterator that wraps the underlying iterator
         * 
         * @param underlying the wrapped iterator
         */
        public PositivePrimitiveIterator(IPrimitiveIterator underlying) {
            this.underlying = underlying;
        }

        @Override
        public boolean hasNext() {
            // Ends together with the wrapped iterator, so both sequences have the same length.
            return underlying.hasNext();
        }

        @Override
        public int nextInt() {
            int value = underlying.nextInt();
            // Clamped as each value is taken: a wrapped sequence -7, 2 yields 0, 2.
            return value > 0 ? value : 0;
        }

        @Override
        public long nextLong() {
            long value = underlying.nextLong();
            return value > 0 ? value : 0;
        }

        @Override
        public float nextFloat() {
            float value = underlying.nextFloat();
            return value > 0 ? value : 0;
        }

        @Override
        public double nextDouble() {
            double value = underlying.nextDouble();
            return value > 0 ? value : 0;
        }

        @Override
        public ITransientVector getUnderlyingArray() {
            // The backing vector is wrapped again so its values are clamped like the iterator's.
            return new PositiveTransientVector(underlying.getUnderlyingArray());
        }
    }

}
