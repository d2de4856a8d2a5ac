package com.selsaren.jna.impl;

import com.selsaren.jna.IJnaEnum;
import com.sun.jna.DefaultTypeMapper;

/**
 * Default type mapper used to convert from usual Java type to JNA allowed ones. EnumTypeMapper might be specialized
 * with proprietary type (e.g. IJnaEnum enums).
 */
public class EnumTypeMapper extends DefaultTypeMapper {

    /**
     * The unchecked warning comes from registering a converter against the raw IJnaEnum class.
     */
    @SuppressWarnings("unchecked")
    public EnumTypeMapper() {
        // Parent mappings are set up first so the enum converter is added on top of them.
        super();
        // Register conversions of Java enums to JNA enums.
        this.addTypeConverter(IJnaEnum.class, new EnumConverter());
    }
}
