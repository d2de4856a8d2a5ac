package com.ixdaro.io;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.io.ByteArrayOutputStream;

/**
 * Extension of {@link ByteArrayOutputStream} which fails after having written too many bytes.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

  /**
   * The maximum number of elements which can be held by this output stream.
   *
   * <p>This number is slightly lower than {@link Integer#MAX_VALUE} (= 2^31 -1).
   */
  public static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

  /** 1MB */
  public static final long MB = 1_048_576;

  /** The maximum size of the underlying {@link ByteArrayOutputStream#buf}. */
  private final int limit;

  /**
   * Creates a new {@link LimitedByteArrayOutputStream} with a custom initial capacity and a size limit.
   *
   * @param initialSize {@link ByteArrayOutputStream#buf} initial size
   * @param limit {@link LimitedByteArrayOutputStream#limit}
   */
  public LimitedByteArrayOutputStream(final int initialSize, final int limit) {
    // The superclass call must come first, so the buffer is allocated before the size check runs.
    // A negative initialSize is rejected by ByteArrayOutputStream itself.
    super(initialSize);
    // initialSize must be strictly below limit. For example, (1024, 1024) is rejected.
    if (initialSize >= limit) {
      throw new IllegalArgumentException(
          String.format(
              "Cannot create a %s with an initial size (%s) bigger than the given size limit: %s.",
              getClass().getSimpleName(), initialSize, limit));
    }
    this.limit = limit;
  }

  /**
   * Creates a new {@link LimitedByteArrayOutputStream} with a default starting capacity.
   *
   * @param limit {@link LimitedByteArrayOutputStream#limit}
   */
  public LimitedByteArrayOutputStream(final int limit) {
    // The no-arg superclass constructor has already run, so buf has its default length (32 bytes
    // in the JDK). Any limit of 32 or less is rejected.
    if (buf.length >= limit) {
      throw new IllegalArgumentException(
          String.format(
              "Cannot create a %s bigger than the given size limit: %s. The created stream's underlying buffer has a default size of: %s",
              getClass().getSimpleName(), limit, buf.length));
    }
    this.limit = limit;
  }

  /**
   * {@inheritDoc}
   *
   * @throws IxdaRoRuntimeException if the underlying buffer's size would be bigger than the maximum size.
   */
  @Override
  public synchronized void write(final int byteToWrite) {
    // The check runs before the write, so a rejected write leaves count and buf unchanged.
    limitValidation(count + 1);
    try {
      super.write(byteToWrite);
    } catch (final OutOfMemoryError outOfMemoryError) {
      // OutOfMemoryError from growing the array is rethrown as a runtime exception. The size is
      // computed as a long so the message does not show a wrapped value.
      throw new IxdaRoRuntimeException(getErrorMessage(count + 1L), outOfMemoryError);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @throws IxdaRoRuntimeException if the underlying buffer's size would be bigger than the maximum size.
   */
  @Override
  public synchronized void write(final byte[] b) {
    // A null array fails here with NullPointerException before any byte is written.
    limitValidation(count + b.length);
    try {
      // This calls the superclass three-argument write directly, not the override below, so the
      // limit is checked once.
      super.write(b, 0, b.length);
    } catch (final OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(getErrorMessage((long) count + b.length), outOfMemoryError);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @throws IxdaRoRuntimeException if the underlying buffer's size would be above the maximum capacity
   */
  @Override
  public synchronized void write(final byte[] b, final int off, final int len) {
    limitValidation(count + len);
    try {
      super.write(b, off, len);
    } catch (final OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(getErrorMessage((long) count + len), outOfMemoryError);
    }
  }

  /**
   * The size is a long so requests above Integer.MAX_VALUE print unwrapped.
   */
  private String getErrorMessage(long requestedSize) {
    return String.format(
        "Output stream cannot grow to the required size: %s elements, "
            + "as it would require the underlying buffer to grow beyond its maximum supported size, "
            + "which is slightly lower than (Integer.MAX_VALUE).",
        requestedSize);
  }

  /**
   * Check if the {@link ByteArrayOutputStream#buf} has enough capacity to hold a given number of elements.
   *
   * <p>It is invoked before every write, in order to preemptively check if the underlying buffer can hold the
   * new element(s).
   *
   * <p>The growth logic follows the one of {@link ByteArrayOutputStream}, with an added size limit check.
   *
   * @param minCapacity the required size of the {@link ByteArrayOutputStream#buf} after the write(s).
   */
  private void limitValidation(final int minCapacity) {
    // A negative value means count plus the write length wrapped past Integer.MAX_VALUE. For
    // example, 2_147_483_000 + 1000 becomes negative.
    if (minCapacity < 0) {
      throw new IxdaRoRuntimeException(
          "Cannot write elements in this stream, as it would result"
              + " in a buffer overflow.");
    }
    // Check if it gets beyond max size
    if (minCapacity > limit) {
      // Exactly limit bytes are accepted; only a size above it reaches this throw.
      throw new IxdaRoRuntimeException(
          String.format(
              "The message size: %s MB is bigger than the limit: %s MB.",
              (count + minCapacity) / MB, limit / MB));
    }
    // Check if enough space is still needed
    int currentCapacity = buf.length;
    int minGrowth = minCapacity - currentCapacity;
    if (minGrowth <= 0) {
      // The buffer already fits, so the superclass will not reallocate and there is nothing more
      // to check.
      return;
    }
    // Double the current capacity
    int newCapacity = currentCapacity << 1;
    // Check cast to int if it gets below zero
    if (newCapacity - minCapacity < 0) {
      // Doubling was too small or wrapped negative. For example, capacity 32 and minCapacity 100
      // give 64, so 100 is used. The subtraction form stays correct after a wrap.
      newCapacity = minCapacity;
    }
    // Check cast to int if it gets beyond SOFT_MAX_ARRAY_LENGTH
    if (newCapacity - SOFT_MAX_ARRAY_LENGTH > 0) {
      // Above the soft maximum, capacity is clamped to SOFT_MAX_ARRAY_LENGTH unless the request
      // itself exceeds it.
      newCapacity = (minCapacity > SOFT_MAX_ARRAY_LENGTH) ? Integer.MAX_VALUE : SOFT_MAX_ARRAY_LENGTH;
      // When limit is below SOFT_MAX_ARRAY_LENGTH this always throws, since the clamped capacity
      // is at least that large.
      if (newCapacity > limit) {
        throw new IxdaRoRuntimeException(
            String.format(
                "The message size: %s MB is bigger than the limit: %s MB.",
                (count + newCapacity) / MB, limit / MB));
      }
    }
  }
}
