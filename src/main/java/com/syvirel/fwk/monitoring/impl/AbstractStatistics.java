package com.syvirel.fwk.monitoring.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.monitoring.IMonitor;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.util.MessageUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class is a utility for creating IStatistics components from a set of IMonitor.
 * </p>
 * <p>
 * Once declared, all statistics are disabled by default.
 * It is possible to enable and disable all statistics simultaneously, or each statistic
 *  individually.
 * The state of each statistic is independent from the other, i.e.
 * enabling or disabling a monitor has no effect on other monitors.
 * </p>
 * <p>
 * Each {@link IMonitor} declared in this component forms a group of monitors.
 * However, it is also possible to declare stand alone monitors,
 * which are grouped under an implicit unique monitor whose name is the
 * name of this statistics component.<br/>
 * Using the methods {@link #enable(String)} and {@link #disable(String)} method with
 *  this identifier enables or disables all stand alone monitors.
 * </p>
 * 
 */
public abstract class AbstractStatistics implements IStatistics {

	static final Logger logger = MessagesComposer.getLogger(AbstractStatistics.class);

	protected final Map<String,ManagedMonitor> monitors;
	protected final Map<String,ManagedMonitor> monitorIndex;
	protected final Set<String> monitorStatistics;
	protected final Set<String> standaloneStatistics;
	protected final Set<String> availableStatistics;

	protected final String name;

	protected boolean enabled;

	/**
	 * Creates a new {@link AbstractStatistics} component with the provided name.
	 * @param name the statistics component name.
	 */
	protected AbstractStatistics(String name) {

		monitors = new LinkedHashMap<String,ManagedMonitor>();
		monitorIndex = new LinkedHashMap<String,ManagedMonitor>();
		monitorStatistics = new LinkedHashSet<String>();
		standaloneStatistics = new LinkedHashSet<String>();
		availableStatistics = new LinkedHashSet<String>();

		this.name = name;
		this.enabled = false;
	}

	/**
	 * Registers a statistic which is a bean property of a monitor whose
	 * value can be retrieved through one of the {@link IMonitor} convenience
	 * {@link IMonitor#getIndicator(String)} method.
	 * @param monitor the monitor that calculates this statistic
	 * @param key the monitor key for accessing the statistic
	 * @param statisticName the unique identifier of this statistic
	 */
	protected synchronized void registerMonitoredStatistic(IMonitor monitor, String key, String statisticName) {

		// Monitors are grouped by name: registering a second statistic of the same monitor reuses
		// its ManagedMonitor rather than wrapping it again.
		ManagedMonitor managedMonitor = monitors.get(monitor.getName());
		if ( managedMonitor == null) {
			managedMonitor = new ManagedMonitor(monitor);
			monitors.put(monitor.getName(), managedMonitor);
		}

		managedMonitor.register(key, statisticName);
		// A statistic name registered twice points to the monitor of the latest registration.
		monitorIndex.put(statisticName, managedMonitor);

		monitorStatistics.add(statisticName);
		availableStatistics.add(statisticName);
	}

	/**
	 * Registers a stand alone statistic, which is not a simple bean field defined
	 * in an IMonitor, e.g. loaders throughput, number of queries executed, etc.<br/>
	 * This kind of statistics require to override method {@link #getType(String)} and {@link #getValue(String)}.<br/>
	 * The method {@link #enableStandaloneStatistics()} can be used for management purposes.
	 * @param statisticName the unique identifier of this statistic
	 */
	protected synchronized void registerStandaloneStatistic(String statisticName) {
		standaloneStatistics.add(statisticName);
		availableStatistics.add(statisticName);
	}

	@Override
	public Set<String> getAvailableMonitors() {
		// A copy is returned, so callers cannot alter the registered monitors through it.
		final Set<String> availableMonitors = new LinkedHashSet<String>(monitors.keySet());
		// The component's own name stands for the group of stand alone statistics and is only
		// listed when there is at least one.
		if (!standaloneStatistics.isEmpty()) {
			availableMonitors.add(name);
		}
		return availableMonitors;
	}


	@Override
	public void enableAll() {
		for (String monitorName : monitors.keySet()) {
			enable(monitorName);
		}
		if (!standaloneStatistics.isEmpty()) {
			enableStandaloneStatistics();
		}
		// The flag is set last, after each monitor was enabled, which also resets each monitor.
		enabled = true;
	}

	/**
	 * Called by {@link #enableAll()} and {@link #enable(String)} if the identifier is the name of this component.
	 */
	protected void enableStandaloneStatistics() {
	}

	@Override
	public void disableAll() {
		for (String monitorName : monitors.keySet()) {
			disable(monitorName);
		}
		if (!standaloneStatistics.isEmpty()) {
			disableStandaloneStatistics();
		}
		enabled = false;
	}

	/**
	 * Called by {@link #disableAll()} and {@link #disable(String)} if the identifier is the name of this component.
	 */
	protected void disableStandaloneStatistics() {
	}


	@Override
	public void enable(String identifier) {
		// The component name takes precedence over a monitor or statistic of the same name; it
		// only toggles the stand alone group and the overall flag.
		if (name.equals(identifier)) {
			enabled = true;
			enableStandaloneStatistics();
		}
		else {
			// Identifiers are looked up first as monitor names, then as statistic names; enabling
			// one statistic enables and resets its whole monitor.
			ManagedMonitor monitor = monitors.get(identifier);
			if (monitor == null) {
				monitor = monitorIndex.get(identifier);
			}
			if (monitor != null) {
				monitor.enable();
			}
			else {
				logger.log(Level.WARNING, "Cannot enable statistic, the following statistic is unknown: {0}.", identifier);
			}
		}
	}


	@Override
	public void disable(String identifier) {
		if (name.equals(identifier)) {
			enabled = false;
			disableStandaloneStatistics();
		}
		else {
			ManagedMonitor monitor = monitors.get(identifier);
			if (monitor == null) {
				monitor = monitorIndex.get(identifier);
			}
			if (monitor != null) {
				monitor.disable();
			}
			else {
				logger.log(Level.WARNING, "Cannot disable statistic, the following statistic is unkown: {0}.", identifier);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param identifier
	 * @return true if the statistic is enabled, false otherwise
	 */
	public boolean isEnabled(String identifier) {
		if (name.equals(identifier)) {
			return enabled;
		}
		else {
			// Unknown identifiers report false rather than logging, unlike enable and disable.
			ManagedMonitor monitor = monitors.get(identifier);
			if (monitor == null) {
				monitor = monitorIndex.get(identifier);
			}
			if (monitor != null) {
				return monitor.isEnabled();
			}
			else {
				return false;
			}
		}
	}

	@Override
	public Set<String> getAvailableStatistics() {
		// The live set is returned; callers see later registrations and can modify it.
		return availableStatistics;
	}

	@Override
	public Class<?> getStatisticType(String statisticName) {
		if (standaloneStatistics.contains(statisticName)) {
			return getType(statisticName);
		}
		else {
			final ManagedMonitor monitor = monitorIndex.get(statisticName);
			if (monitor != null) {
				StatisticInstance instance = monitor.getInstance(statisticName);
				// A statistic in the index always has an instance in its monitor, since both are
				// filled in registerMonitoredStatistic.
				return instance.getType();
			}
			else {
				return null;
			}
		}
	}

	@Override
	public Object retrieveStatistic(String statisticName) {
		if (standaloneStatistics.contains(statisticName)) {
			// Stand alone statistics follow the overall flag, not a per monitor flag; while
			// disabled they read as null without calling getValue.
			if (!enabled) {
				return null;
			}
			else {
				try {
					return getValue(statisticName);
				} catch (Exception e) {
					String message = MessageUtil.formMessage("An exception occurred when retrieving the following statistic: {0}.",statisticName);
					logger.log(Level.WARNING,message,e);
					return null;
				}
			}
		}
		else {
			final ManagedMonitor monitor = monitorIndex.get(statisticName);
			if (monitor != null) {
				final StatisticInstance instance = monitor.getInstance(statisticName);
				// Returns null while the owning monitor is disabled, see
				// ManagedMonitor.getIndicator.
				return instance.getValue();
			}
			else {
				logger.log(Level.WARNING, "Cannot retrieve statistic, the following statistic is unkown: {0}.", statisticName);
				return null;
			}
		}
	}

	/**
	 * {@link AbstractStatistics} uses nominal serialisation on the values returned by this method.
	 * NB : By default, all stand alone statistics return the Object class.
	 * @param statisticName
	 * @return the statistic type
	 */
	protected Class<?> getType(String statisticName) {
		return Object.class;
	}

	/**
	 * The subclasses of {@link AbstractStatistics} should implement this method for new non-monitor based statistics.
	 * @param statisticName the statistic name
	 * @return the statistic value
	 * @throws Exception
	 */
	protected Object getValue(String statisticName) throws Exception {
		return null;
	}


	/**
	 * Transforms a map into an Array of String, for serialization purpose.
	 * Each entry in the map is transformed into a readable String.
	 * 
	 * @param map
	 * @return the array of String
	 */
	protected static String[] convertResults(Map<?, ?> map) {
		String[] results = new String[map.size()];
		int i = 0;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			results[i++] = entry.getKey() + " = " + entry.getValue();
		}
		return results;
	}



	protected static class StatisticInstance {

		final IMonitor monitor;
		final String key;
		final String name;

		public StatisticInstance(IMonitor monitor, String key, String name) {
			this.monitor = monitor;
			this.key = key;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Class<?> getType() {
			return monitor.getIndicatorClass(key);
		}

		public Object getValue() {
			return monitor.getIndicator(key);
		}
	}

	protected static class ManagedMonitor implements IMonitor {

		final IMonitor monitor;
		boolean enabled;

		final Map<String,StatisticInstance> instances;

		public ManagedMonitor(IMonitor monitor) {
			this.monitor = monitor;
			this.enabled = false;
			instances = new HashMap<String,StatisticInstance>();
		}

		public StatisticInstance register(String key, String description) {
			// The instance refers to this wrapper, not the raw monitor, so reads go through the
			// enabled check.
			StatisticInstance instance = new StatisticInstance(this, key, description);
			instances.put(description, instance);
			return instance;
		}

		public StatisticInstance getInstance(String description) {
			return instances.get(description);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void enable() {
			// Both enabling and disabling reset the monitor, so values collected while disabled or
			// before re-enabling are dropped.
			monitor.reset();
			enabled = true;
		}

		public void disable() {
			monitor.reset();
			enabled = false;
		}

		@Override
		public String getName() {
			return monitor.getName();
		}

		@Override
		public Set<String> getSupportedKeys() {
			return monitor.getSupportedKeys();
		}

		@Override
		public Class<?> getIndicatorClass(String key) {
			return monitor.getIndicatorClass(key);
		}

		@Override
		public Object getIndicator(String key) {
			if (enabled) {
				return monitor.getIndicator(key);
			}
			else {
				return null;
			}
		}

		@Override
		public void reset() {
			monitor.reset();
		}


	}
}
