/*
 * A plugin value that parses string content into another one.
 */
package com.selsaren.msg;

import com.syvirel.fwk.types.IPluginValue;

public interface IVariablePluginValue extends IPluginValue {
    IVariablePluginValue parseKey(String content);
}
