package com.selsaren.platform.solaris;

import com.selsaren.jna.IJnaEnum;

/**
 * The views of the lgroup hierarchy a cookie can be taken from.
 */
public enum lgrp_view implements IJnaEnum<lgrp_view>
{
    /**
     * Only the resources available to the caller
     */
    CALLER(0),
    /**
     * All the resources of the operating system
     */
    OS(1);

    /**
     * The value passed to and returned by the lgrp library.
     */
    private int value;

    private lgrp_view(int value)
    {
        this.value = value;
    }

    @Override
    public int getIntValue()
    {
        return this.value;
    }

    @Override
    public lgrp_view getForValue(int intValue)
    {
        // A value other than 0 or 1 throws rather than returning null, so an unknown native view
        // is never silently dropped.
        for (lgrp_view constant : values())
        {
            if (constant.value == intValue)
            {
                return constant;
            }
        }
        throw new IllegalStateException("Value " + intValue + " does not exist for this enum.");
    }
}
