package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.ComputationIntensity;
import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IHealthCheck;
import com.ixdaro.health.monitor.IHealthEvent;
import com.selsaren.memory.impl.DirectMemoryTracker;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Health check that creates events about the JVM memory usage.
 */
public class JvmHealthCheck implements IHealthCheck {

  /** All tags for this health check. */
  protected static final Set<String> TAGS = QfsArrays.mutableSet(new String[]{"jvm", "memory"});

  /** JVM option used to define the maximum size of direct memory. */
  protected static final String MAX_DIRECT_MEMORY_PARAM = "-XX:MaxDirectMemorySize=";

  /** {@inheritDoc} */
  @Override
  public ComputationIntensity getIntensity() {
    return ComputationIntensity.LIGHT;
  }

  /** {@inheritDoc} */
  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  /** {@inheritDoc} */
  @Override
  public IHealthEvent createEvent() {
    return new JvmMemoryReport();
  }

  /**
   * @return the direct memory limit (max amount of direct memory available), from the
   *     "-XX:MaxDirectMemorySize" JVM param.
   */
  public static long getDirectMemorySize() {
    // Despite the name, this returns the platform's maximum direct memory and does not parse the
    // JVM option text.
    return PlatformOperations.getMaxDirectMemory();
  }

  /**
   * Transform a number into a string with a difference. Special characters are filled as follow:
   * <br>
   * [YYY (+X)] where YYY is the current number, and +X is the difference between the current number
   * and the previous one.
   *
   * @param text Buffer in which to append the string
   * @param before Previous value
   * @param now Current number
   */
  protected static void numberToString(final StringBuilder text, final long before, final long now) {
    final long delta = now - before;
    // The sign is written separately with the absolute value, so 90 after 100 prints "90 (-10)"
    // instead of "+-10".
    text.append(now).append(" (").append((delta >= 0 ? "+" : "-")).append(Math.abs(delta)).append(")");
  }

  /**
   * Transform a duration into a string with a difference. Special characters are filled as follow:
   * <br>
   * [Xs (+Ys)] where Xs is the current duration, and +Ys is the difference between the current
   * duration and the previous one.<br>
   *
   * @param text Buffer in which to append the string
   * @param before Previous value in ms
   * @param now Current duration in ms
   */
  protected static void timeToString(final StringBuilder text, final long before, final long now) {
    final long delta = now - before;
    // Both values are truncated to whole seconds, so 1999 ms after 1000 ms prints "1s (+0)".
    text.append(TimeUnit.MILLISECONDS.toSeconds(now))
        .append("s (")
        .append((delta >= 0 ? "+" : "-"))
        .append(TimeUnit.MILLISECONDS.toSeconds(Math.abs(delta)))
        .append(")");
  }

  /**
   * Transform a size (in bytes) into a java string with a unit and a difference. Special characters
   * are filled as follows: <br>
   * [{@link MessageUtil#printDataSize(long)} (+{@link MessageUtil#printDataSize(long)})] <br>
   *
   * @param text Buffer in which to append the string
   * @param before Previous value in bytes
   * @param now Current size in bytes
   */
  protected static void bytesToString(StringBuilder text, final long before, final long now) {
    final long delta = now - before;
    text.append(MessageUtil.printDataSize(now))
        .append(" (")
        .append((delta >= 0 ? "+" : "-"))
        .append(MessageUtil.printDataSize(Math.abs(delta)))
        .append(")");
  }

  /**
   * The event value object containing all specific properties of the JVM health metric.
   */
  public class JvmMemoryReport extends AHealthEvent
      implements IComposerHealthEventHandler.IComposerHealthEvent {

    /** Extracts (from {@link ManagementFactory} MXBean) the current max heap size. */
    protected final long maxHeap;
    /** Extracts (from {@link ManagementFactory} MXBean) the heap committed to the JVM. */
    protected final long committedHeap;
    /** Extracts (from {@link ManagementFactory} MXBean) the heap's used size. */
    protected final long usedHeap;
    /**
     * Reads the total amount of directly hold bytes using the {@link DirectMemoryTracker} provided
     * by ActivePivot.
     */
    protected final long directMemory;
    /** Max available direct memory, from the "-XX:MaxDirectMemorySize" JVM parameter. */
    protected final long maxDirectMemory;
    /** Number of non-freed direct ByteBuffers (from the {@link DirectMemoryTracker}). */
    protected final long directAllocations;
    /**
     * Current amount of JVM's threads, read once in the constructor, together with all the other
     * values of this report.
     */
    protected int threadCount;
    /** The peak thread count. Similarly to {@link #threadCount}, see its comment. */
    protected int peakThreadCount;
    /**
     * The mapped GC's stats. Key is the GC name, and the value is composed as follow: index 0 =
     * GC's collection count index 1 = GC's collection time in ms
     */
    protected Map<String, long[]> garbageCollections;

    /**
     * Creation of the {@link JvmMemoryReport}, computing all the information. See result of the
     * different getters for further information on each field.
     */
    public JvmMemoryReport() {

      {
        // Each usage field reads getHeapMemoryUsage again, so max, committed and used come from
        // three separate snapshots and may be slightly inconsistent.
        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        this.maxHeap = memoryBean.getHeapMemoryUsage().getMax();
        this.committedHeap = memoryBean.getHeapMemoryUsage().getCommitted();
        this.usedHeap = memoryBean.getHeapMemoryUsage().getUsed();
      }

      {
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        this.threadCount = threadBean.getThreadCount();
        this.peakThreadCount = threadBean.getPeakThreadCount();
      }

      {
        // Compute GC statistics in the local field.
        final List<GarbageCollectorMXBean> mxBeans =
            ManagementFactory.getGarbageCollectorMXBeans();
        // Insertion order follows the MXBean list, which keeps the collectors in a stable order in
        // the report.
        this.garbageCollections = new LinkedHashMap<>(mxBeans.size());
        for (final GarbageCollectorMXBean mxBean : mxBeans) {
          final String name = mxBean.getName();
          final long collectionCount = mxBean.getCollectionCount();
          final long collectionTime = mxBean.getCollectionTime();
          // The array is index 0 for count and index 1 for time in ms; toString reads these same
          // positions.
          this.garbageCollections.put(name, new long[]{collectionCount, collectionTime});
        }
      }

      this.directAllocations = DirectMemoryTracker.getTotalCount();
      this.directMemory = DirectMemoryTracker.getTotalReservedMemory();
      this.maxDirectMemory = getDirectMemorySize();
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getTags() {
      // The inner class uses the enclosing check's tags and level, which keeps the assertions in
      // the dispatcher's onEvent true.
      return JvmHealthCheck.this.getTags();
    }

    /** {@inheritDoc} */
    @Override
    public Level getLevel() {
      return JvmHealthCheck.this.getLevel();
    }

    /**
     * The max JVM (heapmax ?) / available heap size (see {@link
     * java.lang.management.MemoryUsage#getMax()}). See synchronization explanation on {@link
     * #threadCount}
     *
     * @return the max size, in bytes, for the heap
     */
    public long getMaxHeap() {
      return this.maxHeap;
    }

    /**
     * the committed (=reserved i.e. "already mapped by the OS") heap by the JVM. See
     * synchronization explanation on {@link #threadCount}.
     *
     * @return the committed heap size by the JVM
     */
    public long getCommittedHeap() {
      return this.committedHeap;
    }

    /**
     * the used heap (i.e. actual quantity of needed memory). See {@link #threadCount}.
     *
     * @return the used heap.
     */
    public long getUsedHeap() {
      return this.usedHeap;
    }

    /**
     * The maximum amount of direct memory this JVM may have, taken from using the {@link
     * PlatformOperations#getMaxDirectMemory()}.
     *
     * @return the max direct memory the JVM can use / reserve
     */
    public long getMaxDirectMemory() {
      return this.maxDirectMemory;
    }

    /**
     * The current used amount of direct memory, as tracked by the {@link DirectMemoryTracker}. See
     * {@link #threadCount}.
     *
     * @return the used direct memory size.
     */
    public long getUsedDirectMemory() {
      return this.directMemory;
    }

    /**
     * Gets the number of direct allocations that the system needs. Useful to see if the system is
     * leaking. See {@link #threadCount}.
     *
     * @return the number of tracked direct allocations.
     */
    public long getDirectAllocationsCount() {
      return this.directAllocations;
    }

    /**
     * Gets the JVM peak thread count. See {@link #threadCount}.
     *
     * @return the max number of living thread the JVM had.
     */
    public int getPeakThreadCount() {
      return this.peakThreadCount;
    }

    /**
     * Gets the JVM thread count. See {@link #threadCount}.
     *
     * @return the number of threads hard living in the JVM.
     */
    public int getThreadCount() {
      return this.threadCount;
    }

    /**
     * @return statistics of the garbage collections. See {@link #threadCount}.
     */
    public Map<String, long[]> getGarbageCollections() {
      return this.garbageCollections;
    }

    /**
     * Delegates to {@link #toString(JvmMemoryReport)}, comparing this report with itself.
     *
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      // Compared with itself, every delta is zero, so this prints current values each with "(+0)".
      return toString(this);
    }

    /**
     * Report this stats as a string, comparing the current stats with ones computed at the previous
     * iteration.
     *
     * @param previous Stats computed at the previous iteration.
     * @return The computed stats, with their differences to the previous ones.
     */
    public String toString(JvmMemoryReport previous) {
      // In the case we're on the first iteration.
      if (previous == null) {
        // Without a previous report the deltas are zero, and the line is never a jump from zero.
        previous = this;
      }

      final StringBuilder message = new StringBuilder();
      for (final Map.Entry<String, long[]> entry : this.getGarbageCollections().entrySet()) {
        final String name = entry.getKey();
        final long collectionCount = entry.getValue()[0];
        final long collectionTime = entry.getValue()[1];
        // A collector missing from the previous report counts as zero, so its whole count shows as
        // the delta.
        final long previousCollectionCount =
            previous.getGarbageCollections().get(name) == null
                ? 0
                : previous.getGarbageCollections().get(name)[0];
        final long previousCollectionTime =
            previous.getGarbageCollections().get(name) == null
                ? 0
                : previous.getGarbageCollections().get(name)[1];

        message.append(name).append("[count=");
        numberToString(message, previousCollectionCount, collectionCount);
        message.append(", time=");
        timeToString(message, previousCollectionTime, collectionTime);
        message.append("]  ");
      }

      message.append("Heap[used=");
      bytesToString(message, previous.usedHeap, this.usedHeap);
      message.append(", committed=");
      bytesToString(message, previous.committedHeap, this.committedHeap);
      message.append(", max=");
      bytesToString(message, previous.maxHeap, this.maxHeap);
      message.append("]  ");

      message.append("Direct[used=");
      bytesToString(message, previous.directMemory, this.directMemory);
      message.append(", count=");
      numberToString(message, previous.directAllocations, this.directAllocations);
      message.append(", max=");
      bytesToString(message, previous.maxDirectMemory, this.maxDirectMemory);
      message.append("]  ");

      message.append("Threads[count=");
      numberToString(message, previous.threadCount, this.threadCount);
      message.append(", peak=");
      numberToString(message, previous.peakThreadCount, this.peakThreadCount);
      message.append("]");

      return message.toString();
    }

    /**
     * As stated by {@link IComposerHealthEventHandler.IComposerHealthEvent}, this "accept" method
     * must be implemented in the following manner.
     */
    @Override
    public void accept(IComposerHealthEventHandler handler) {
      // This overload is chosen at compile time, which sends the report to the typed callback
      // without any instanceof test.
      handler.onJvmMemoryReport(this);
    }
  }
}
