package com.syvirel.fwk.format.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * Formatter of dates ({@link java.util.Date} and {@link TemporalAccessor java.time values}) with a
 * {@link SimpleDateFormat} pattern.
 */
public class DateFormatter extends APatternFormatter {

	private static final long serialVersionUID = -4384521762934125610L;

	/** Type name */
	public static final String TYPE = "DATE";

	/** The default pattern */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

	/** The per-thread format of {@link java.util.Date dates} */
	protected transient ThreadLocal<SimpleDateFormat> dateFormat;

	/** The format of java.time values */
	protected transient DateTimeFormatter temporalFormat;

	/**
	 * Constructor with the default pattern.
	 *
	 * @param locale the locale
	 */
	public DateFormatter(final Locale locale) {
		this(locale, DEFAULT_PATTERN);
	}

	/**
	 * Constructor.
	 *
	 * @param locale the locale
	 * @param pattern the date pattern
	 */
	public DateFormatter(final Locale locale, final String pattern) {
		// The pattern is never null past this point.
		super(locale, pattern == null ? DEFAULT_PATTERN : pattern);
		init();
	}

	private void init() {
		final String p = this.pattern;
		// A null locale is resolved to the JVM default when init runs, which after deserialization
		// is the receiving JVM's default.
		final Locale l = this.locale == null ? Locale.getDefault() : this.locale;
		// SimpleDateFormat is not thread-safe, hence one per thread; DateTimeFormatter is
		// immutable and shared by all threads.
		dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(p, l));
		temporalFormat = DateTimeFormatter.ofPattern(p, l);
	}

	@Override
	public String format(final Object value) {
		if (value == null) {
			return formatNull();
		} else if (value instanceof java.util.Date) {
			return dateFormat.get().format(value);
		} else if (value instanceof TemporalAccessor) {
			return temporalFormat.format((TemporalAccessor) value);
		}
		// Other values ignore the pattern and use their toString.
		return value.toString();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "Date Formatter[" + pattern + "]";
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Both formats are transient, so they are rebuilt once the pattern and locale are read
		// back.
		init();
	}

}
