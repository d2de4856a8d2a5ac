package com.selsaren.platform.share;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.selsaren.platform.solaris.SolarisPlatform;
import com.selsaren.platform.win.WindowsPlatform;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper providing access to platform-specific code. Depends on the actual platform the application is running.
 */
public final class PlatformHelper {
	/**
	 * Set once by the static initializer below; stays null if that initializer throws.
	 */
	public static IPlatform CURRENT_PLATFORM;

	protected static final Logger LOGGER = Logger.getLogger(PlatformHelper.class.getName());

	/** The platform to use **/
	static {
		try {
			final IPlatform realPlatform;
			// Choose the current Platform implementation
			if (Platform.isWindows()) {
				realPlatform = WindowsPlatform.getInstance();
			} else if (Platform.isLinux()) {
				realPlatform = LinuxPlatform.getInstance();
			} else if (Platform.isSolaris()) {
				realPlatform = SolarisPlatform.getInstance();
			} else {
				realPlatform = SharePlatform.getInstance();
			}

			final String allowedNodesProperty = PropertyRegistry.getString(IxdaRoProperty.ALLOWED_NODES_PROPERTY);
			final String allowedProcsProperty = PropertyRegistry.getString(IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY);
			// Without either property the real platform is exposed unchanged.
			if (allowedNodesProperty == null && allowedProcsProperty == null) {
				CURRENT_PLATFORM = realPlatform;
			} else {
				// If allowedProcsProperty is not null, allowedNodesProperty cannot be null
				if (allowedNodesProperty == null) {
					// A processor count alone cannot be applied because the virtual topology is
					// defined by its node list.
					throw new IllegalArgumentException("Cannot use the property " + IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY.toString() + " without " + IxdaRoProperty.ALLOWED_NODES_PROPERTY.toString());
				}
				// Example: "0,2-3" parses to {0,0},{2,3}, expands to [0,2,3], and virtual nodes
				// 0..2 map to real nodes 0, 2 and 3; a missing processor property passes -1,
				// meaning use the real count.
				CURRENT_PLATFORM = new VirtualPlatform(realPlatform,expandRange(parseRangeDefinition(allowedNodesProperty,",", "-")),
						allowedProcsProperty != null ? Integer.parseInt(allowedProcsProperty) : -1);
			}
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Created platform " + CURRENT_PLATFORM);
			}
		}  catch(Throwable t) {
			// Printed as well as rethrown because a failure here surfaces as an
			// ExceptionInInitializerError and later uses only as NoClassDefFoundError, hiding the
			// cause.
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Computes an array of ranges from a range definition string, such as the value of the {@link IxdaRoProperty#ALLOWED_NODES_PROPERTY} property.
	 *
	 * @param rangeString the range definition to parse
	 * @param individualSeparator separator of two different elements
	 * @param rangeSeparator separator to create a range from a and b formatted as a&lt;rangeSeparator&gt;b
	 *
	 * @return the parsed ranges, each as a {min, max} pair
	 */
	public static int[][] parseRangeDefinition(final String rangeString, final String individualSeparator, final String rangeSeparator) {
		// split takes a regular expression, so separators like "." or "|" would need escaping.
		final String[] allowedNodesStr = rangeString.split(individualSeparator);
		final List<int[]> allowedNodes = new ArrayList<>();
		for(int i = 0; i < allowedNodesStr.length; i++) {
			final String[] range = allowedNodesStr[i].split(rangeSeparator);
			final int min;
			final int max;
			if(range.length > 1) {
				// "1-2-3" is rejected rather than silently ignoring the third part.
				if(range.length > 2) {
					throw new IllegalArgumentException("The argument " + allowedNodesStr[i] + " is invalid. Please use only one separator (" + rangeSeparator + ")");
				}
				final int limit0 = Integer.parseInt(range[0]);
				final int limit1 = Integer.parseInt(range[1]);
				// Bounds may be given in either order: "5-2" yields {2,5}.
				min = Math.min(limit0, limit1);
				max = Math.max(limit0, limit1);
			} else {
				// A non-numeric or empty element throws NumberFormatException.
				min = max = Integer.parseInt(allowedNodesStr[i]);
			}
			allowedNodes.add(new int[] {min, max});
		}
		return allowedNodes.toArray(new int[0][]);
	}

	/**
	 * Converts a list of ranges to a single array containing all numeric values in them.
	 *
	 * @param rangeUnion A vector of ranges. Each range is defined by an array with length two, representing the minimum and maximum (included) bounds.
	 *
	 * @return an array containing any integer values included in any of the input ranges.
	 */
	protected static int[] expandRange(final int[][] rangeUnion) {
		final List<Integer> allowedNodes = new ArrayList<>();
		for(final int[] range : rangeUnion) {
			// Overlapping ranges produce duplicate values, which are not removed.
			for(int value = range[0]; value <= range[1]; value++) {
				allowedNodes.add(value);
			}
		}
		return toIntArray(allowedNodes);
	}

	protected static int[] toIntArray(final List<Integer> list) {
		final int[] res = new int[list.size()];
		int i = 0;

		for (final Integer e : list) {
			res[i] = e.intValue();
			i++;
		}

		return res;
	}
}
