package com.syvirel.fwk.format.impl;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Static utility class to handle dates and times. <br>
 * <br>
 * {@link #dateLenientLDTFrom(TemporalAccessor)} and {@link #timeLenientLDTFrom(TemporalAccessor)} can be used in
 * combination through {@link #lenientLDTFrom(TemporalAccessor)} to set up a general parser for {@link LocalDateTime}
 * objects.
 */
public class DateTimeUtils {
    private DateTimeUtils() {}

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
            .getLogger(DateTimeUtils.class.getName());

    /**
     * Parse a {@link TemporalAccessor} to a {@link LocalDateTime}. This method requires the date information and is
     * lenient on the time information: if the time information cannot be retrieved, the date is assumed to be at
     * midnight.
     * 
     * @param temporal the {@link TemporalAccessor} to parse
     * @return the {@link LocalDateTime} corresponding to the provided {@link TemporalAccessor}
     */
    public static LocalDateTime timeLenientLDTFrom(TemporalAccessor temporal) {
        // If it is already a local date time, just cast and return it!
        if (temporal instanceof LocalDateTime) {
            // Types that already hold a date and a time are converted directly and never fall back
            // to the midnight default.
            return (LocalDateTime) temporal;
        }
        // If it is a zoned date time, we know we can extract a local date time
        else if (temporal instanceof ZonedDateTime) {
            return ((ZonedDateTime) temporal).toLocalDateTime();
        }
        // If it is a offset date time, we know we can extract a local date time
        else if (temporal instanceof OffsetDateTime) {
            return ((OffsetDateTime) temporal).toLocalDateTime();
        }
        // Otherwise the date is required and the time defaults to midnight
        else {

            final LocalDate date;
            try {
                // The date is mandatory here; its absence is reported as a DateTimeException,
                // which lenientLDTFrom relies on to try dateLenientLDTFrom next.
                date = LocalDate.from(temporal);
            } catch (DateTimeException ex) {
                throw new DateTimeException(
                        "Unable to obtain " + LocalDateTime.class.getName() + " from " + temporal,
                        ex);
            }

            LocalTime time;
            try {
                time = LocalTime.from(temporal);
            } catch (DateTimeException ex) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(
                            Level.FINE,
                            "No " + LocalTime.class.getSimpleName() + " information found in " + temporal
                                    + ". Setting time to default 00:00:00.",
                            ex);
                }
                // With a date only, e.g. 2020-03-01, the result is 2020-03-01T00:00.
                time = LocalTime.of(0, 0, 0);
            }

            return LocalDateTime.of(date, time);
        }
    }

    /**
     * Parse a {@link TemporalAccessor} to a {@link LocalDateTime}. This method requires the time information and is
     * lenient on the date information: if the date information cannot be retrieved, the current date is used
     * instead.
     * 
     * @param temporal the {@link TemporalAccessor} to parse
     * @return the {@link LocalDateTime} corresponding to the provided {@link TemporalAccessor}
     */
    public static LocalDateTime dateLenientLDTFrom(TemporalAccessor temporal) {
        // If it is already a local date time, just cast and return it!
        if (temporal instanceof LocalDateTime) {
            return (LocalDateTime) temporal;
        }
        // If it is a zoned date time, we know we can extract a local date time
        else if (temporal instanceof ZonedDateTime) {
            return ((ZonedDateTime) temporal).toLocalDateTime();
        }
        // If it is an offset date time, we know we can extract a local date time
        else if (temporal instanceof OffsetDateTime) {
            return ((OffsetDateTime) temporal).toLocalDateTime();
        }
        // Otherwise the time is required and the date defaults to the current date
        else {

            final LocalTime time;
            try {
                // The time is mandatory here; a failure rethrows so the caller can report that
                // neither date nor time is present.
                time = LocalTime.from(temporal);
            } catch (DateTimeException ex) {
                throw new DateTimeException(
                        "Unable to obtain " + LocalDateTime.class.getSimpleName() + " from " + temporal,
                        ex);
            }

            LocalDate date;
            try {
                date = LocalDate.from(temporal);
            } catch (DateTimeException ex) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(
                            Level.FINE,
                            "No " + LocalDate.class.getSimpleName() + " information found in " + temporal
                                    + ". Defaulting to the current date.",
                            ex);
                }
                // Uses the current date in the system default zone, so the result depends on when
                // and where it runs.
                date = LocalDate.now();
            }

            return LocalDateTime.of(date, time);
        }
    }

    /**
     * Parse a {@link TemporalAccessor} to a {@link LocalDateTime}. First try to find the time and date information,
     * then, if it fails try to find only one of them, setting default value could be needed.
     *
     * @param temporal the {@link TemporalAccessor} to parse
     * @return the {@link LocalDateTime} corresponding to the provided {@link TemporalAccessor}
     */
    public static LocalDateTime lenientLDTFrom(TemporalAccessor temporal) {
        // The date-first path is tried before the time-first one, so a temporal holding only a
        // date gets midnight and never the current date.
        try {
            return timeLenientLDTFrom(temporal);
        } catch (DateTimeException e) {
            try {
                return dateLenientLDTFrom(temporal);
            } catch (DateTimeException e1) {
                // temporal contains neither time nor date information: probably a mistake!
                throw new DateTimeException(
                        "Unable to obtain " + LocalDateTime.class.getSimpleName() + " from "
                                + temporal,
                        e1);
            }
        }
    }

    /**
     * Parse a {@link TemporalAccessor} to a {@link ZonedDateTime}. It leniently sets a {@link LocalDateTime} using
     * {@link #lenientLDTFrom(TemporalAccessor)} and use the system default zone id if it cannot be retrieved.
     * 
     * @param temporal the {@link TemporalAccessor} to parse
     * @return the {@link ZonedDateTime} corresponding to the provided {@link TemporalAccessor}
     */
    public static ZonedDateTime lenientZDTFrom(TemporalAccessor temporal) {
        // An existing zone is kept as is; only other inputs fall back to the system default zone.
        if (temporal instanceof ZonedDateTime) {
            return (ZonedDateTime) temporal;
        } else {
            LocalDateTime dateTime;
            try {
                dateTime = lenientLDTFrom(temporal);
            } catch (DateTimeException ex) {
                throw new DateTimeException(
                        "Unable to obtain " + ZonedDateTime.class.getSimpleName() + " from " + temporal,
                        ex);
            }

            ZoneId zone;
            try {
                zone = ZoneId.from(temporal);
            } catch (DateTimeException ex) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(
                            Level.FINE,
                            "No " + ZoneId.class.getSimpleName() + " information found in " + temporal
                                    + ". The system default will be used.",
                            ex);
                }
                // With no zone in the input, the same local date time maps to different instants
                // on machines with different default zones.
                zone = ZoneId.systemDefault();
            }

            return ZonedDateTime.of(dateTime, zone);
        }
    }

    /**
     * Format a {@link Duration} to a human readable state.
     *
     * @param duration The {@link Duration} to format.
     * @return A formatted {@link String} in the format {@code xx.xxx + units}.
     * @see Duration
     */
    public static String formatDuration(final Duration duration) {
        if (duration == null) {
            return "null";
        }

        // The number format follows the default locale, so the decimal separator changes with it.
        final java.text.NumberFormat durationFormat = java.text.NumberFormat.getNumberInstance();

        // Works on the magnitude and reapplies the sign, so negative durations pick the same unit
        // as positive ones.
        final long nanoseconds = Math.abs(duration.toNanos());
        final int sign = duration.isNegative() ? -1 : 1;

        // Example: 1500000 ns gives 0.0015 s, below 1, then 1.5 ms, printed as "1.5ms" in a locale
        // using a dot.
        final double seconds = nanoseconds * 1e-9;
        if (seconds >= 1) {
            return durationFormat.format(sign * seconds) + "s";
        }

        final double milliseconds = nanoseconds * 1e-6;
        if (milliseconds >= 1) {
            return durationFormat.format(sign * milliseconds) + "ms";
        }

        final double microseconds = nanoseconds * 1e-3;
        if (microseconds >= 1) {
            return durationFormat.format(sign * microseconds) + "\u03BCs";
        }

        // Below one microsecond the raw nanosecond count is printed, e.g. "750ns".
        return durationFormat.format(sign * nanoseconds) + "ns";
    }

    /**
     * Format a {@link Duration} to a human readable state.
     *
     * @param duration The {@link Duration} to format.
     * @return A formatted {@link String} in the format {@code xx hours yy seconds..}.
     * @see Duration
     */
    public static String formatDurationWords(final Duration duration) {
        // Calls toMillis, so a null duration fails here unlike formatDuration, and sub-millisecond
        // parts are dropped.
        return DurationFormatUtils.formatDurationWords(duration.toMillis(), true, true);
    }
}
