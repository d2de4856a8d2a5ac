package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.format.IVariableParser;
import com.syvirel.fwk.types.impl.PluginValue;

import java.time.LocalDate;
import java.util.regex.Pattern;

/**
 * {@link IVariableParser} implementation for {@link LocalDate}.
 * <br>
 * <br>
 * This parser speeds up parsing operations by using a separator and knowing exactly where the day, month and
 * year are located on the input string:
 * <ul>
 *     <li>the separator is the first character of the pattern that is not a letter</li>
 *     <li>the pattern must start with "d" (day/month/year), "M" (month/day/year) or "y" (year/month/day)</li>
 *     <li>to parse a string, we split it on the separator and put each part of the split result into
 *     the corresponding field of the {@link LocalDate}</li>
 * </ul>
 *
 * This parser can only be configured through its {@link #key()}, which is its plugin key {@value #PLUGIN_KEY}
 * followed by its pattern in brackets, i.e. "fastLocalDate[pattern]" or "fastLocalDate[]".
 */
public class FastLocalDateParser extends PluginValue implements IVariableParser<LocalDate> {

    /** The plugin key of this parser. */
    public static final String PLUGIN_KEY = "fastLocalDate";

    /** The default pattern used if none is provided. */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /** The pattern to parse dates. */
    protected final String pattern;

    /** The separator of the input strings. */
    protected final String separator;

    /**
     * The indexes on which we should find the chrono fields (e.g. year, month and day) once the input string split
     * on its separator.
     */
    protected final int[] chronoFieldIndexes;

    /**
     * Constructor with default pattern.
     */
    public FastLocalDateParser() {
        // The default "yyyy-MM-dd" gives "-" as separator and year, month, day order.
        this(DEFAULT_PATTERN);
    }

    /**
     * Constructor.
     *
     * @param pattern the pattern used to parse the dates, e.g. "dd/MM/yyyy", "MM/dd/yyyy" or "yyyy/MM/dd"
     */
    public FastLocalDateParser(final String pattern) {

        this.pattern = pattern;

        // Isolate the separator: we just take the next character that is not a letter
        String separator = null;
        // The first non-letter becomes the only separator; e.g. "dd/MM/yyyy" gives "/".
        for (int i = 0; i < pattern.length(); i++) {
            final char cur = pattern.charAt(i);
            if (!Character.isLetter(cur)) {
                separator = String.valueOf(cur);
                break;
            }
        }
        if (separator == null) {
            // A pattern made only of letters, such as "yyyyMMdd", cannot be split and is rejected
            // here.
            throw new IxdaRoParsingException(
                    "Unable to create a " + FastLocalDateParser.class + " with pattern " + pattern
                            + ": no separator was found in the pattern.",
                    IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                    key()
            );
        } else {
            this.separator = separator;
        }

        // Locate the year, month and day in the split input from the first field of the pattern
        switch (pattern.charAt(0)) {
        // Each array lists the split positions of year, month and day in that order, as read by
        // parseField.
        case 'M':
            // For "MM/dd/yyyy": year at position 2, month at 0, day at 1.
            chronoFieldIndexes = new int[] { 2, 0, 1 };
            break;
        case 'd':
            chronoFieldIndexes = new int[] { 2, 1, 0 };
            break;
        case 'y':
            chronoFieldIndexes = new int[] { 0, 1, 2 };
            break;
        // Only the first character decides the order; the pattern letters after it are never
        // checked.
        default:
            throw new IxdaRoParsingException(
                    "Unable to create a " + FastLocalDateParser.class + " with pattern " + pattern
                            + ": invalid fields",
                    IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                    key()
            );
        }
    }

    @Override
    public String description() {
        return "Performance oriented parser for " + LocalDate.class.getName();
    }

    @Override
    public Object key() {
        final String targetName = FastLocalDateParser.PLUGIN_KEY;
        // pattern is final and set in every constructor, so the "[]" branch is reached only for a
        // null pattern.
        return this.pattern == null ? targetName + "[]" : targetName + "[" + this.pattern + "]";
    }

    @Override
    public LocalDate parse(CharSequence sequence) {
        // An empty sequence and the literal text "null" give null.
        if (sequence.length() == 0 || sequence.toString().equals("null")) {
            return null;
        }

        // Split on the separator
        final String[] splittedSequence = sequence.toString().split(Pattern.quote(this.separator));
        // Exactly three parts are required; e.g. "2020-01" fails here rather than in LocalDate.of.
        if (splittedSequence.length != 3) {
            throw new IxdaRoParsingException(
                    "Unable to parse sequence " + sequence + " with parser " + this
                            + ": The number of remaining fields after splitting must be 3 (year, month and day).",
                    IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                    key()
            );
        }

        // Invalid values such as day 31 in April make LocalDate.of throw a DateTimeException,
        // which is not wrapped.
        return LocalDate.of(
                parseField(splittedSequence, 0),
                parseField(splittedSequence, 1),
                parseField(splittedSequence, 2)
        );
    }

    /**
     * Parses the field with index fieldIndex.
     *
     * @param splittedSequence the splitted input strings
     * @param fieldIndex the field index
     * @return the parsed <code>splittedSequence[chronoFieldIndexes[fieldIndex]])</code>
     */
    protected int parseField(final String[] splittedSequence, final int fieldIndex) {
        // A part that is not a plain integer throws NumberFormatException without being wrapped.
        return Integer.parseInt(splittedSequence[this.chronoFieldIndexes[fieldIndex]]);
    }

    @Override
    public IVariablePluginValue parseKey(String key) {
        if (key == null) {
            return null;
        }

        // Extract the targeted instance name parameters from within the key
        final int firstLeftBracketIndex = key.indexOf('[');
        // A bracket at index 0, or none at all, means no plugin name before the pattern.
        if (firstLeftBracketIndex < 1) {
            return null;
        }
        final int lastRightBracketIndex = key.lastIndexOf(']');
        // Uses the last closing bracket, so the pattern may itself contain brackets.
        if (lastRightBracketIndex < firstLeftBracketIndex + 1) {
            return null;
        }

        final String targetNameInKey = key.substring(0, firstLeftBracketIndex);
        final String pattern = key.substring(firstLeftBracketIndex + 1, lastRightBracketIndex);

        // The name is compared ignoring case, so "FASTLOCALDATE[...]" is also accepted.
        if (PLUGIN_KEY.equalsIgnoreCase(targetNameInKey)) {
            // Use the pattern from within the brackets, or the default one if empty
            if (pattern.length() > 0) {
                // Pattern errors from the constructor are rethrown with the full key that caused
                // them.
                try {
                    return new FastLocalDateParser(pattern);
                } catch (Exception e) {
                    throw new IxdaRoRuntimeException(
                            "Failing to instantiate " + getClass().getSimpleName() + " from parser key " + key,
                            e);
                }
            } else {
                try {
                    return new FastLocalDateParser();
                } catch (Exception e) {
                    throw new IxdaRoRuntimeException(
                            "Failing to instantiate " + getClass().getSimpleName() + " from parser key " + key,
                            e);
                }
            }
        } else {
            // The key prefix does not match this parser plugin
            return null;
        }

    }
}
