package com.syvirel.fwk.format.impl;

/**
 * A {@link CharSequence} implementation that computes subsequence without
 * buffer copy.
 *
 */
public class SubSequence implements CharSequence
{

    /**
     * The view covers the characters of sequence from 'from' (inclusive) to 'to' (exclusive). Both
     * start at 0, so the view is empty until they are set.
     */
    protected final CharSequence sequence;
    protected int from = 0;
    protected int to = 0;


    /**
     * Constructor using a base sequence to which sub-sequences will be
     * computed without copy.
     *
     * @param sequence
     *            Base sequence
     */
    public SubSequence(CharSequence sequence)
    {
        this.sequence = sequence;
    }

    @Override
    public int length()
    {
        return to - from;
    }

    @Override
    public char charAt(int index)
    {
        // Indices are shifted by 'from' only and are not checked against 'to', so the base
        // sequence's own bounds checks are the ones that apply.
        return sequence.charAt(from + index);
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return sequence.subSequence(from + start, from + end);
    }

    @Override
    public String toString()
    {
        return sequence.subSequence(from, to).toString();
    }

    @Override
    public int hashCode()
    {
        // Hash and equality go through toString, so each call copies the characters. A view over
        // "abc" equals the String "abc" and has the same hash.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return toString().equals(obj);
    }

}
