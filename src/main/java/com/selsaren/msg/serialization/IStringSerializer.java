/*
 * Plugin value that turns any object into a string, failing with SerializerException.
 */
package com.selsaren.msg.serialization;

import com.syvirel.fwk.serialization.SerializerException;
import com.syvirel.fwk.types.IPluginValue;

public interface IStringSerializer extends IPluginValue {

	String serialize(Object object) throws SerializerException;

}
