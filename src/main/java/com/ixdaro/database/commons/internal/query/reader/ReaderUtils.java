/*
 * Converts a double to a long after a range and NaN check. Math.round rounds half up, so 2.5 gives
 * 3 and -2.5 gives -2.
 */
package com.ixdaro.database.commons.internal.query.reader;

import com.ixdaro.fwk.IxdaRoRuntimeException;

public class ReaderUtils {
    public static long longFromDouble(double doubleValue) {
      if (doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE || Double.isNaN(doubleValue)) {
        throw new IxdaRoRuntimeException("Invalid value: " + doubleValue + " received as double "
                + "does not fit into a long.");
      }
      return Math.round(doubleValue);
    }
}
