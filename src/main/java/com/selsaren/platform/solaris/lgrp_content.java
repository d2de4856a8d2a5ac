package com.selsaren.platform.solaris;

import com.selsaren.jna.IJnaEnum;

/**
 * Which CPUs of an lgroup are listed.
 */
public enum lgrp_content implements IJnaEnum<lgrp_content>
{
    /**
     * The CPUs of the lgroup and of the lgroups below it
     */
    ALL(0),
    /**
     * Only the CPUs with direct affinity to the lgroup
     */
    DIRECT(1);

    /**
     * The value passed to and returned by the lgrp library.
     */
    private int value;

    private lgrp_content(int value)
    {
        this.value = value;
    }

    @Override
    public int getIntValue()
    {
        return this.value;
    }

    @Override
    public lgrp_content getForValue(int intValue)
    {
        // A value other than 0 or 1 throws rather than returning null, so an unknown native value
        // is never silently dropped.
        for (lgrp_content constant : values())
        {
            if (constant.value == intValue)
            {
                return constant;
            }
        }
        throw new IllegalStateException("Value " + intValue + " does not exist for this enum.");
    }
}
