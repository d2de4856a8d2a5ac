package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * <p>
 * A multiple string (used for arrays) parser, throws a runtime exception if the
 * input data can't be parsed.
 * </p>
 *
 */
public class StringVectorParser extends AVectorParser<String[]> {

    /**
     * @param length
     *            Vector length, for fixed length vectors. May be set to null to
     *            ignore length consistency.
     * @param delimiter
     *            Parser delimiter
     */
    public StringVectorParser(Integer length, Character delimiter) {
        super("string", length, delimiter);
    }

    /**
     * @param length
     *            Vector length, for fixed length vectors. May be set to null to
     *            ignore length consistency.
     */
    public StringVectorParser(Integer length) {
        // Uses the delimiter returned by AVectorParser.getDefaultDelimiter() when none is given.
        this(length, AVectorParser.getDefaultDelimiter());
    }

    /**
     * Default constructor for variable size vectors and using the default
     * delimiter.
     */
    public StringVectorParser() {
        // Variable-length form: VARIABLE_LENGTH is used in place of a fixed vector length.
        this(VARIABLE_LENGTH);
    }

    /**
     * Constructor for variable size vectors and using the given delimiter.
     *
     * @param delimiter
     *            Parser delimiter
     */
    public StringVectorParser(char delimiter) {
        this(VARIABLE_LENGTH, delimiter);
    }

    @Override
    protected void fillVector(String[] vector, int i, CharSequence item) {
        final String value;
        try {
            // Each item is stored as its String form. A failure here is wrapped with the offending
            // sequence and its vector index, for example index 2 of a five-item input.
            value = item.toString();
        } catch (Exception e) {
            throw new IxdaRoParsingException(MessageUtil.formMessage(
                    "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
                    item,
                    i),
                    e,
                    IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
                    this.prefix);
        }
        vector[i] = value;
    }

    @Override
    protected String[] newVector(int length) {
        // Slots stay null until fillVector sets them.
        return new String[length];
    }
}
