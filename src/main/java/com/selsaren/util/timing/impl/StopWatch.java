package com.selsaren.util.timing.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.graph.IConcurrentDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.impl.ConcurrentDirectedGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.util.timing.IStopWatch;
import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.ordering.impl.StringComparator;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to allow printing of timings in multithreaded processes.
 * <p> This class is thread-safe and can be used by different threads to print timings about different methods/processes.
 * <p/>
 * <p> For a given timer, the measured time will be the sum of elapsed time between each <code>start(String)</code> and the corresponding
 * <code>stop(String)</code>. This allows profiling process which needs to be stopped between each run, for example if you
 * don't want to measure the pre and post-processing, or a process which is serial on a concurrent part.
 * <p/>
 * Start and stop can be used concurrently on the same timer as the methods are thread-safe, allowing the measure to represent
 * the sum of sequential execution of threads. If this is not what you want, use two different timers for two different threads.
 * <p> For instance if you want to measure a global process and some local step taken by a thread, using the same timer will lead to wrong
 * results. Using two different timers for the global and local will allow to get proper result.
 * <p/>
 * If you only want to measure a global process, just use the main (global) timer ({@link #get()}) to get started, you
 * can get complex patterns of timers later.
 */
public class StopWatch implements IStopWatch {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(StopWatch.class.getName());

	protected static final String[] durationsNames = {"day", "hour", "minute", "second", "millisec"};

	protected static final String[] durationsShortNames = {"d", "h", "mn", "s", "ms"};

	/**
	 * Nanoseconds per unit, aligned by index with durationsNames; ordered largest first for the
	 * greedy split in prettyPrintNs.
	 */
	protected static final long[] ratios = new long[] {
			TimeUnit.DAYS.toNanos(1),
			TimeUnit.HOURS.toNanos(1),
			TimeUnit.MINUTES.toNanos(1),
			TimeUnit.SECONDS.toNanos(1),
			TimeUnit.MILLISECONDS.toNanos(1)
	};

	protected static final String[] factorsNames = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};
	protected static final int FACTOR_RATIO = 1000;

	protected static final String NO_LEGEND = "(no legend)";

	/** Unique global instance of {@link StopWatch} */
	protected static final StopWatch mainInstance = new StopWatch();

	/** NoOp timer instance for when timings are disabled. */
	protected static final ITimer NOOP_TIMER = new NoopTimer();

	protected final IConcurrentDirectedGraph<String, ITimer, Boolean> timers;
	protected final Map<String, String> legends = new ConcurrentHashMap<>();
	protected final Set<String> pureSums;

	/**
	 * 2000000000 ns is 2 seconds, the threshold between the two logging levels.
	 */
	protected volatile IStopWatchLoggingPolicy defaultLoggingPolicy = new TwoLevelLoggingPolicy(Level.FINE, Level.INFO, 2000000000L);

	/** Flag indicating whether stopwatch is enabled. */
	final boolean enabled;

	public static IStopWatch get() {
		return mainInstance;
	}

	@Override
	public ITimer getTimer(String timer) {
		return this.getOrCreate(timer);
	}

	public StopWatch() {
		this.timers = new ConcurrentDirectedGraph<>();
		this.pureSums = Collections.synchronizedSet(new HashSet<>());
		// Check whether stopwatch is enabled. Setting the stopwatch disable property disables it.
		this.enabled = PropertyRegistry.getString(IxdaRoProperty.STOPWATCH_DISABLE_PROPERTY) == null;
	}

	@Override
	public void start(String timerName) {
		final ITimer t = this.getOrCreate(timerName);
		if (enabled) {
			LOGGER.finest(() -> String.format("Starting timer %s", timerName));
		}
		// When disabled this starts the shared no-op timer, so start stays cheap.
		t.start();
	}

	@Override
	public Long stop(String timerName) {
		if (!enabled) {
			return null;
		}
		// Looked up without creating, so stopping an unknown timer fails instead of making an
		// empty one.
		final ITimer t = this.timers.get(timerName);
		if (t == null) {
			throw new IllegalStateException("Timer " + timerName + " should be started before being stopped.");
		}
		try {
			final long duration = t.stop();
			// Once a timer has run concurrently its single durations overlap, so nothing is
			// logged.
			if (duration == -1) {
				// Parallelism > 1, do not print
				return null;
			}

			final Level loggingLevel = t.getLoggingPolicy().getLevel(duration);
			if (LOGGER.isLoggable(loggingLevel)) {
				LOGGER.log(loggingLevel, this.createMessage(timerName, duration));
			}

			return duration;

		} catch (IllegalStateException e) {
			// The inconsistency is only logged, not rethrown
			LOGGER.log(Level.WARNING,
					"Timer " + timerName + " was stopped more time than it was started, resulting timings will be inconsistent.");
			return null;
		}
	}

	/** Default message in log **/
	protected String createMessage(String timerName, long durationNs) {
		return "Timer [" + timerName + "] took " + prettyPrintNs(durationNs, false);
	}

	protected static String prettyPrintNs(long durationNs, boolean small) {
		final long[] values = new long[durationsNames.length];
		long rest = durationNs;
		// Greedy split: e.g. 3723000000000 ns gives 1 hour, 2 minutes, 3 seconds, 0 for the
		// others.
		for (int i = 0; i < durationsNames.length; i++) {
			values[i] = rest / ratios[i];
			rest -= values[i] * ratios[i];
		}

		final StringBuilder sb = new StringBuilder();
		boolean nonNullValue = false;
		for (int i = 0; i < values.length; i++) {
			if (nonNullValue) {
				// Zero units after the first non-zero one add only separators, so gaps can produce
				// double spaces.
				sb.append(" ");
			}
			if (values[i] != 0) {
				nonNullValue = true;
				sb.append(values[i]).append(" ");
				if (small) {
					sb.append(durationsShortNames[i]);
				} else {
					sb.append(durationsNames[i]).append(getPluralSuffix(values[i]));
				}
			}
		}

		if (!nonNullValue) {
			// Covers zero and anything under one millisecond, as well as negative input.
			return "< 1" + (small ? durationsShortNames[durationsNames.length - 1] : durationsNames[durationsNames.length - 1]);
		} else {
			return sb.toString();
		}
	}

	protected static String getPluralSuffix(long value) {
		return value == 1 ? "" : "s";
	}

	@Override
	public void clearAccumulated(String timerName) {
		final ITimer t = this.timers.get(timerName);
		if (t == null) {
			return;
		}
		t.clearAccumulated();
	}

	@Override
	public void setChild(String timer, String parentTimer) {
		// Make sure both timers exist before linking them.
		this.getOrCreate(parentTimer);
		this.getOrCreate(timer);
		this.timers.setEdge(parentTimer, timer, Boolean.TRUE);
	}

	@Override
	public void setLegend(String timer, String description) {
		this.legends.put(timer, description);
	}

	/** Get the timer with the given name, create it if it was not found. */
	protected ITimer getOrCreate(String timerName) {
		// Return no-op timer if stopwatch is not enabled.
		if (!enabled) {
			return NOOP_TIMER;
		}

		// A timer is built on every call, even when one exists; only the winner of putIfAbsent is
		// kept, so concurrent callers share one timer.
		final ITimer t = this.createTimer(this.defaultLoggingPolicy);
		final ITimer v = this.timers.putIfAbsent(timerName, t);
		return v == null ? t : v;
	}

	protected ITimer createTimer(IStopWatchLoggingPolicy loggingPolicy) {
		return new Timer(loggingPolicy);
	}

	@Override
	public void setLoggingPolicy(String timer, IStopWatchLoggingPolicy policy) {
		final ITimer t = this.getOrCreate(timer);
		t.setLoggingPolicy(policy);
	}

	@Override
	public void setDefaultLoggingPolicy(IStopWatchLoggingPolicy policy) {
		this.defaultLoggingPolicy = policy;
	}

	@Override
	public void printTimings() {
		this.printTimings(this.getDefaultColumnsSizes(), System.out);
	}

	@Override
	public void printTimings(int[] columnSizes, OutputStream out) {
		final StringBuilder stringBuilder = new StringBuilder();
		this.appendTimings(columnSizes, stringBuilder);
		final PrintStream output = new PrintStream(out, true);
		output.println(stringBuilder);
	}

	public boolean hasStats() {
		return false;
	}

	public int[] getDefaultColumnsSizes() {
		if (this.hasStats()) {
			// Column counts must match the cell count built in appendTimings: 9 with min/max, 7
			// without.
			return new int[] {50, 3, 3, 20, 15, 15, 15, 6, 10};
		}
		return new int[] {50, 3, 3, 20, 15, 6, 10};
	}

	@Override
	public void printTimingLegend() {
		final ITableBuilder tb = new TableBuilder();

		tb.startTable(new int[] {8, 10, 81});
		tb.addCells(ITableBuilder.Orientation.LEFT, "Symbol", "Full Name", "Description");
		tb.addLineSeparator();

		tb.addCells(ITableBuilder.Orientation.LEFT, "T", "Timer", "The name of the timer for which we print the corresponding time.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "Timer names are indented according to their hierarchy.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "R", "Running", "Indicate if this timer is still running.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "A timer can be used concurrently, the number of concurrent runs NCR is the");
		tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "number of time we called start() minus the number of times we called stop().");
		tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "If NCR is not null when printing the timings we will display a ! in this column,");
		tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "indicating the printed timings are temporary.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "P", "Parallelism", "The recorded maximum for NCR.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "T", "Total", "The sum of all recorded time for this timer.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "#", "Count", "Give how many times this timer was started.");
		tb.addCells(ITableBuilder.Orientation.LEFT, "M", "Mean", "The mean, equal to T / #");
		tb.addCells(ITableBuilder.Orientation.LEFT, "%", "% of parent", "The ratio of total time between this timer and its parent.");
		final StringBuilder stringBuilder = new StringBuilder();
		tb.endTableAndAppend(stringBuilder);
		LOGGER.info(stringBuilder.toString());

		final ITableBuilder operationTable = new TableBuilder();
		operationTable.startTable(new int[] {35, 80});
		operationTable.addCells(ITableBuilder.Orientation.LEFT, "Operation", "Details");
		operationTable.addLineSeparator();

		try {
			this.iterateOnTimers(new IDirectedGraphVisitor<String, ITimer, Boolean>() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void visit(String key, ITimer value) throws VisitException {
					final String legend = StopWatch.this.legends.get(key);
					operationTable.addCells(ITableBuilder.Orientation.LEFT, key, legend != null ? legend : NO_LEGEND);
				}

			});
		} catch (VisitException e) {
			LOGGER.severe("Failed to iterate over timers to get legends");
			return;
		}
		final StringBuilder builder = new StringBuilder();
		operationTable.endTableAndAppend(builder);
		LOGGER.info(builder.toString());
	}

	@Override
	public void appendTimings(StringBuilder stringBuilder) {
		appendTimings(getDefaultColumnsSizes(), stringBuilder);
	}

	@Override
	public void appendTimings(int[] columnSizes, StringBuilder stringBuilder) {

		if (!enabled) {
			LOGGER.log(Level.INFO, "StopWatch is disabled, timings not printed");
			return;
		}

		final ITableBuilder tb = new TableBuilder();
		tb.startTable(columnSizes);

		if (this.hasStats()) {
			tb.addCells(ITableBuilder.Orientation.LEFT, "Timer", "Parallelism", "Running", "Mean", "Total", "Min", "Max", "#", "% of parent");
		} else {
			tb.addCells(ITableBuilder.Orientation.LEFT, "Timer", "Parallelism", "Running", "Mean", "Total", "#", "% of parent");
		}

		final Map<String, Integer> depths = new HashMap<>();
		try {
			this.iterateOnTimers(new IDirectedGraphVisitor<String, ITimer, Boolean>() {

				@Override
				public void visit(String key, ITimer timer) throws VisitException {
					// Timers with children are kept even with no time, so the hierarchy stays
					// visible.
					if (timer.getCumulatedDuration() == 0 && StopWatch.this.timers.getEdgesFrom(key).isEmpty()) {
						// No recorded time and no children, do not print it.
						return;
					}

					final Set<String> parents = StopWatch.this.timers.getEdgesTo(key).keySet();
					final String parentKey = parents.isEmpty() ? null : parents.iterator().next();
					// Depth-first order visits a parent before its children, so its depth is
					// already recorded; with several parents only the first is used.
					final int depth = parentKey == null ? 0 : depths.get(parentKey) + 1;
					depths.put(key, depth);

					final long cumulatedDuration = StopWatch.this.getCumulatedDuration(key);

					final String percentOfParent;
					if (parentKey != null) {
						final long parentCumul = StopWatch.this.getCumulatedDuration(parentKey);
						// Avoids division by zero when the parent has recorded no time.
						if (parentCumul == 0) {
							percentOfParent = "N/A";
						} else {
							// Integer percentage, truncated; e.g. 1500 of 4000 ns gives 37 %.
							percentOfParent = Long.toString(100 * cumulatedDuration / parentCumul) + " %";
						}
					} else {
						percentOfParent = "";
					}

					// Add a separator if this timer has no parent, to separate it from previously added timer.
					if (depth == 0) {
						tb.addLineSeparator();
					}

					final Object[] cells = new Object[StopWatch.this.getDefaultColumnsSizes().length];

					int cellId = 0;
					cells[cellId++] = StopWatch.indentDepth(depth) + key;
					cells[cellId++] = StopWatch.this.printParallelism(timer);
					cells[cellId++] = timer.isRunning() ? "!" : "";
					cells[cellId++] = StopWatch.this.printMeanDuration(timer);
					cells[cellId++] = StopWatch.prettyPrintNs(cumulatedDuration, true);
					if (StopWatch.this.hasStats()) {
						cells[cellId++] = StopWatch.this.printMinDuration(timer);
						cells[cellId++] = StopWatch.this.printMaxDuration(timer);
					}
					cells[cellId++] = StopWatch.prettyPrintCount(timer.getCount());
					cells[cellId++] = percentOfParent;

					tb.addCells(ITableBuilder.Orientation.LEFT, cells);
				}

			});
		} catch (VisitException e) {
			// We don't throw any exception in visit(), so it should not happen.
			throw new RuntimeException(e);
		}

		tb.endTableAndAppend(stringBuilder);
	}

	/** Visit the internal timers of the {@link StopWatch} in a depth first order with child nodes sorted lexicographically. */
	protected void iterateOnTimers(final IDirectedGraphVisitor<String, ITimer, Boolean> action) throws VisitException {
		final DirectedGraphVisitOrganizer dgvo = new DirectedGraphVisitOrganizer();
		dgvo.acceptDepthFirst(this.timers, action, IDirectedGraphVisitor.VisitDirection.DIRECT, new StringComparator());
	}

	public long getCumulatedDuration(String timer) {
		if (this.pureSums.contains(timer)) {
			long childrenDurationSum = 0;

			// List of the child timers of "timer"
			for (final String childName : this.timers.getEdgesFrom(timer).keySet()) {
				// Recursive, so nested pure-sum children are summed through; a cycle among pure
				// sums would not terminate.
				childrenDurationSum += getCumulatedDuration(childName);
			}
			return childrenDurationSum;
		} else {
			// Throws if the timer is unknown, since get returns null.
			return this.timers.get(timer).getCumulatedDuration();
		}
	}

	public String printParallelism(ITimer t) {
		try {
			return Integer.toString(t.getParallelism());
		} catch (UnsupportedOperationException e) {
			// Timers that do not track a statistic throw UnsupportedOperationException; "x" fills
			// the cell instead.
			return "x";
		}
	}

	public String printMeanDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMeanDuration(), true);
		} catch (UnsupportedOperationException e) {
			return "x";
		}
	}

	public String printMinDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMinDuration(), true);
		} catch (UnsupportedOperationException e) {
			return "x";
		}
	}

	public String printMaxDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMaxDuration(), true);
		} catch (UnsupportedOperationException e) {
			return "x";
		}
	}

	@Override
	public void setPureSum(String name) {
		this.pureSums.add(name);
	}

	public static String indentDepth(int depth) {
		final StringBuilder sb = new StringBuilder();
		for (int d = 0; d < depth; d++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	public static String prettyPrintCount(long count) {
		int letterId = 0;
		// e.g. 1234567 becomes 1M; values are truncated, not rounded.
		while (count >= 1000) {
			count /= 1000;
			letterId++;
		}
		return Long.toString(count) + factorsNames[letterId];
	}

}
