package com.selsaren.jna;

/**
 * Enum exposing an integer value for JNA conversions.
 *
 * @param <T> the enum class using the interface.
 */
public interface IJnaEnum<T extends IJnaEnum<T>> {

    /**
     * Returns the integer value of the JNA enum.
     *
     * @return the integer value of the JNA enum.
     */
    int getIntValue();

    /**
     * Returns the enum constant for the given integer value.
     *
     * @param value the integer value of the JNA enum.
     * @return the java enum related to the integer value of the JNA enum.
     */
    T getForValue(int value);
}
