package com.ixdaro.database.commons.internal.agg;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;
import com.selsaren.pivot.agg.ISingleFieldAggregatedElement;

import java.util.Set;

/**
 * Contains utility methods regarding aggregation functions referred to by their keys.
 */
public class AggregationFunctionPluginUtil {

    private AggregationFunctionPluginUtil() {
        // Do not instantiate this class.
    }

    /**
     * Transforms the {@link IAggregatedElement aggregation element} to a plugin key.
     *
     * @param agg The aggregation which key is required.
     * @return The key.
     */
    public static String getAggregationFunctionKey(final IAggregatedElement agg) {
        // Only single-field and multi-field aggregated elements are accepted. Any other
        // implementation, and null, fails here before its aggregation function is read.
        if (!(agg instanceof ISingleFieldAggregatedElement) &&  !(agg instanceof IMultiFieldAggregatedElement)) {
            throw new IllegalArgumentException("Unsupported aggregation type: " + agg);
        }
        return agg.getAggregationFunction().key().toString();
    }

    /**
     * Checks if an aggregation function is supported.
     *
     * @param unsupportedFunctions Unsupported functions.
     * @param pluginKey            The key for the function.
     * @throws IxdaRoRuntimeException When the plugin key is part of the set of unsupported functions.
     */
    public static void checkFunctionIsSupported(final Set<String> unsupportedFunctions, final String pluginKey) {
        // Keys are matched by exact string equality, so the set must hold keys in the same form
        // that getAggregationFunctionKey returns.
        if (unsupportedFunctions.contains(pluginKey)) {
            throw new IxdaRoRuntimeException("The aggregation function with key " + pluginKey + " is not supported with DirectQuery.");
        }
    }

}
