package com.ixdaro.concurrent.util.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;

import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

/**
 * Initializer implementation using the Double Checked Locking Pattern.
 *
 * @param <T> the type of the final (initialized) object
 */
public class DoubleCheckedLockingLazyInitializer<T> implements ILazyInitializer<T> {

  /**
   * Sentinel for "not yet computed", so that a supplier returning null still counts as initialized
   * and is never called again.
   */
  private static final Object TOMBSTONE = new Object();
  private final AtomicReference<Object> ref = new AtomicReference<>(TOMBSTONE);

  private ThrowingSupplier<T> supplier;

  /** @param supplier supplier called once when the initializer must instantiate the object */
  public DoubleCheckedLockingLazyInitializer(@NonNull final ThrowingSupplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public boolean isInitialized() {
    // Acquire pairs with the release in get, so a caller seeing true also sees the fully built
    // value.
    return this.ref.getAcquire() != TOMBSTONE;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object localValue = ref.getAcquire();
    if (localValue == TOMBSTONE) {
      // Only threads that saw the sentinel take the lock; once set, reads stay lock-free.
      synchronized (this) {
        // Re-read under the lock: another thread may have finished initialization while this one
        // waited.
        localValue = ref.getAcquire();
        if (localValue == TOMBSTONE) {
          try {
            localValue = this.supplier.get();
          } catch (Exception e) {
            // The supplier stays set and the sentinel stays in place, so a later call retries the
            // supplier.
            throw new IxdaRoRuntimeException(e);
          }
          // Dropped before publishing so the supplier and what it captures can be collected; it is
          // never read again once the value is set.
          this.supplier = null;
          // Release publish: the value's construction happens-before any acquire read that sees
          // it.
          this.ref.setRelease(localValue);
        }
      }
    }
    return (T) localValue;
  }

  @Override
  public String toString() {
    Object localValue = ref.getAcquire();
    if (localValue == TOMBSTONE) {
      return "UNINITIALIZED";
    } else {
      // A null value was stored as initialized, so this throws NullPointerException in that case.
      return "{value=" + localValue.toString() + "}";
    }
  }

  /** Throwing functional interface, see {@link java.util.function.Supplier} */
  @FunctionalInterface
  public interface ThrowingSupplier<T> {

    /**
     * Gets an instance of an object. Must only be called once.
     *
     * @return an instance of the supplied type
     */
    T get() throws Exception;
  }
}
