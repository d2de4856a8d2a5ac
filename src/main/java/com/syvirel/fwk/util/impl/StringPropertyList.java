/*
 * Holds a mutable list of string key/value properties and converts between it and
 * java.util.Properties or a Map. The addAll methods append one StringProperty per entry, and
 * asJavaProperties copies the list back into a new Properties object.
 */
package com.syvirel.fwk.util.impl;

import com.syvirel.fwk.util.IStringProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Bean representing a list of {@link StringProperty}.
 *
 *
 */
public class StringPropertyList implements Serializable {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -8112176411926526622L;

	/** List of {@link StringProperty}. */
	protected List<StringProperty> properties;

	public StringPropertyList() {
		this.properties = new ArrayList<>();
	}

	/**
	 * A null list becomes an empty ArrayList so the addAll methods can append to it; a non-null
	 * list is kept by reference, so additions also change the caller's list.
	 */
	public StringPropertyList(List<StringProperty> properties) {
		this.properties = (properties == null) ? new ArrayList<>() : properties;
	}

	public List<StringProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<StringProperty> properties) {
		this.properties = properties;
	}

	public void addAll(Properties properties) {
		// Each key and value is cast to String, so an entry of any other type throws
		// ClassCastException.
		for (Map.Entry<?, ?> entry : properties.entrySet()) {
			this.properties.add(
				new StringProperty((String) entry.getKey(), (String) entry.getValue())
			);
		}
	}

	public void addAll(Map<?, ?> entries) {
		for (Map.Entry<?, ?> entry : entries.entrySet()) {
			properties.add(
				new StringProperty((String) entry.getKey(), (String) entry.getValue())
			);
		}
	}

	public Properties asJavaProperties() {
		return asJavaProperties(getProperties());
	}

	public static Properties asJavaProperties(List<? extends IStringProperty> list) {
		Properties props = new Properties();

		for (IStringProperty property : list) {
			// When a key repeats, the later value replaces the earlier one; a null key or value
			// throws NullPointerException.
			props.setProperty(property.getKey(), property.getValue());
		}

		return props;
	}
}
