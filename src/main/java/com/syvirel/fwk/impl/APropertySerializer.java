package com.syvirel.fwk.impl;

import com.syvirel.fwk.IProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * Property serializer
 * @see Externalizable
 *
 */
public abstract class APropertySerializer implements Externalizable{

	/** Property name */
	protected String name;
	/** Property expression */
	protected String expression;

	/**
	 * Constructor (need for instantiate by serialization API)
	 */
	protected APropertySerializer() {
	}
	/**
	 * @param name property name
	 * @param expression property expression
	 */
	protected APropertySerializer(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	/**
	 * @return a property built by this object
	 */
	protected abstract IProperty createProperty();

	public Object readResolve() throws ObjectStreamException {
		// On deserialization the serializer replaces itself with the property it builds, so
		// callers never see the serializer object.
		return createProperty();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Name is written first and then expression. readExternal must read them back in this same
		// order.
		out.writeObject(name);
		out.writeObject(expression);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Both fields are cast straight to String, so a stream holding other types fails here with
		// ClassCastException.
		this.name      = (String) in.readObject();
		this.expression = (String) in.readObject();
	}
}
