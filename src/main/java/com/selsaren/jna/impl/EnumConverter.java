package com.selsaren.jna.impl;

import com.selsaren.jna.IJnaEnum;
import com.sun.jna.FromNativeContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

/**
 * Converts the {@link IJnaEnum} enums to and from their integer values.
 */
public class EnumConverter implements TypeConverter {

	@Override
	public Object fromNative(final Object nativeValue, final FromNativeContext context) {
		// Any constant of the target enum maps the value to its constant.
		final IJnaEnum<?>[] constants = (IJnaEnum<?>[]) context.getTargetType().getEnumConstants();
		// The value must be an Integer, as nativeType declares. An enum with no constants fails
		// here.
		return constants[0].getForValue((Integer) nativeValue);
	}

	@Override
	public Class<?> nativeType() {
		return Integer.class;
	}

	@Override
	public Object toNative(final Object value, final ToNativeContext context) {
		// The enum's integer value is boxed to match nativeType.
		return ((IJnaEnum<?>) value).getIntValue();
	}
}
