package com.syvirel.fwk.util;

import java.util.Map;

/**
 * 
 * 
 * <p>
 * <b>Overview:</b>
 * <p>
 * A {@link Map.Entry} (name,value) of two strings as they are in a properties file.
 * 
 * 
 */
public interface IStringProperty extends Map.Entry<String, String> {

}
