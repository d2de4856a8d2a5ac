package com.selsaren.platform.solaris;

import com.selsaren.jna.IJnaEnum;

/**
 * What a latency between two lgroups is measured between.
 */
public enum lgrp_lat_between implements IJnaEnum<lgrp_lat_between>
{
    /**
     * From the CPUs of the first lgroup to the memory of the second
     */
    CPU_TO_MEM(0);

    /**
     * The value passed to and returned by the lgrp library.
     */
    private int value;

    private lgrp_lat_between(int value)
    {
        this.value = value;
    }

    @Override
    public int getIntValue()
    {
        return this.value;
    }

    @Override
    public lgrp_lat_between getForValue(int intValue)
    {
        // Only 0 maps to a constant; any other value from the lgrp library throws
        // IllegalStateException.
        for (lgrp_lat_between constant : values())
        {
            if (constant.value == intValue)
            {
                return constant;
            }
        }
        throw new IllegalStateException("Value " + intValue + " does not exist for this enum.");
    }
}
