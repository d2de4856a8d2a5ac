package com.syvirel.fwk.format;

import com.selsaren.msg.IVariablePluginValue;

/**
 * A parser whose key carries its parameters (a pattern, a length...): {@link #parseKey(String)} builds the
 * parser a key describes.
 *
 * @param <T> the type of the parsed values
 */
public interface IVariableParser<T> extends IParser<T>, IVariablePluginValue {

}
