package com.syvirel.fwk.util;

import java.text.MessageFormat;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Tools to format and display messages.
 * 
 */
public class MessageUtil {

	/**
	 * Generates a message from a message with place holder as driven by {@link MessageFormat} class.
	 * 
	 * 
	 * @param message localized error message
	 * @param args format arguments
	 * 
	 * @return formatted message, or the raw message if it cannot be formatted
	 */
	public static String formMessage(String message, Object... args) {
		// MessageFormat throws IllegalArgumentException on a malformed pattern; catching it
		// returns the raw template, so building a log message never fails because of a bad
		// template.
		try {
			return MessageFormat.format(message, args);
		} catch (Exception exc) {

			return message;
		}
	}

	/**
	 * Creates a new {@link LogRecord} to borrow both exception and string format.
	 * 
	 * 
	 * @param level the logging level
	 * 
	 * @param exc Exception to be logged (optional)
	 * 
	 * @param messageTemplate log message (compatible with MessageFormat syntax)
	 * 
	 * @param messageParams optional message parameters
	 * 
	 * @return a new {@link LogRecord}
	 */
	public static LogRecord logRecord(Level level, Throwable exc,
			String messageTemplate, Object... messageParams) {

		String message = formMessage(messageTemplate, messageParams);

		LogRecord record = new LogRecord(level, message);
		// A null exception is accepted, which leaves the record without a throwable.
		record.setThrown(exc);

		return record;
	}

	/**
	 * 
	 * Sets the level of the console handlers of the root logger.
	 *
	 * @param level
	 */
	public static void setConsoleLogLevel(Level level) {

		Logger logger = Logger.getLogger("");

		for (Handler handler : logger.getHandlers()) {

			// Only console handlers are changed; any other handler on the root logger keeps its
			// level.
			if (handler instanceof ConsoleHandler) {

				handler.setLevel(level);
			}
		}
	}

	public static final long TB = 1024L * 1024 * 1024 * 1024;
	public static final long GB = 1024L * 1024 * 1024;
	public static final long MB = 1024L * 1024;
	public static final long KB = 1024L;

	/**
	 * 
	 * Prints the size of data
	 * 
	 *
	 * @param dataSize
	 * @return the two most significant units followed by the raw byte count
	 */
	public static String printDataSize(long dataSize) {

		// Example: 1536 gives k=1 and b=512, printed "1 KiB 512 bytes (1536)".
		long t = (dataSize) / TB; // Tb
		long g = (dataSize % TB) / GB; // Go
		long m = (dataSize % GB) / MB; // Mo
		long k = (dataSize % MB) / KB; // Ko
		long b = dataSize % KB;

		// Only the two highest non-zero units are shown, and zero units are omitted; 1 GiB plus 5
		// KiB prints "1 GiB (1073746944)".
		if (t != 0) {

			return pnz(t, "TiB") + pnz(g, "GiB") + "(" + dataSize + ")";

		} else if (g != 0) {

			return pnz(g, "GiB") + pnz(m, "MiB") + "(" + dataSize + ")";

		} else if (m != 0) {

			return pnz(m, "MiB") + pnz(k, "KiB") + "(" + dataSize + ")";

		} else {

			return pnz(k, "KiB") + pnz(b, "bytes") + "(" + dataSize + ")";
		}

	}

	private static String pnz(long l, String suffix) {
		return l != 0 ? l + " " + suffix + " " : "";
	}

	/**
	 * 
	 * Prints a time given in nanoseconds, such as a difference of {@link System#nanoTime()}.
	 *
	 * @param timeNS
	 * @return the time in minutes and seconds, seconds, milliseconds or microseconds
	 */
	public static String printTime(long timeNS) {

		final long MS = 1000000L;
		final long SEC = 1000000000L;
		final long MN = 60000000000L;

		// Below 5 minutes, whole seconds are shown: 4 minutes prints "240s". Exactly 4 s is not
		// above SEC * 4, so it prints "4000ms".
		if (timeNS >= MN * 5L) {

			long mn = timeNS / MN;
			long sec = (timeNS % MN) / SEC;

			return mn + "mn" + sec + "s";

		} else if (timeNS > SEC * 4) {

			long sec = timeNS / SEC;

			return sec + "s";

		} else if (timeNS > MS * 4) {

			long ms = timeNS / MS;

			return ms + "ms";

		} else {

			// Durations up to 4 ms, and negative values, are printed in microseconds: 2,500,000 ns
			// prints "2500us".
			long mu = timeNS / 1000L;

			return mu + "us";
		}

	}
}
