package com.selsaren.platform.solaris;

import com.selsaren.jna.IJnaEnum;

/**
 * The lgroup affinity values.
 */
public enum lgrp_affinity implements IJnaEnum<lgrp_affinity>
{
    /**
     * No affinity to an lgroup
     */
    NONE(0x0),
    /**
     * Weak affinity to an lgroup
     */
    WEAK(0x10),
    /**
     * Strong affinity to an lgroup
     */
    STRONG(0x100);

    /**
     * Each value is a bit flag passed straight to lgrp_affinity_set through the type mapper.
     */
    private int value;

    private lgrp_affinity(int value)
    {
        this.value = value;
    }

    @Override
    public int getIntValue()
    {
        return this.value;
    }

    @Override
    public lgrp_affinity getForValue(int intValue)
    {
        // Maps a native return value back to a constant; any other bit pattern is rejected.
        if (intValue == NONE.value)
        {
            return NONE;
        }
        else if (intValue == WEAK.value)
        {
            return WEAK;
        }
        else if (intValue == STRONG.value)
        {
            return STRONG;
        }
        else
        {
            throw new IllegalStateException("Value " + intValue + " does not exist for this enum.");
        }
    }
}
