package com.syvirel.fwk.impl;

import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.IProperty;

import java.util.Arrays;

/**
 * Compiled property that reads the start of a chain with a compiled property, then walks the
 * remaining properties in order on each intermediate value.
 */
public class CompiledAndChainProperty<T> extends CompiledProperty<T> {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -230663951148053930L;

	/**
	 * The {@link CompiledProperty} for the start of the property chain.
	 */
	protected final ICompiledProperty<T> compiled;

	/**
	 * The rest of the chain.
	 */
	protected final IProperty[] chain;

	/**
	 * Constructor.
	 * @param name
	 * @param expression
	 * @param cls
	 * @param compiled
	 * @param chain
	 */
	public CompiledAndChainProperty(String name, String expression, Class<T> cls, ICompiledProperty<T> compiled, IProperty[] chain) {
		super(name,expression,cls);
		this.compiled = compiled;
		this.chain = chain;
	}

	@Override
	public Object getValue(Object target) {
		// A null at any step of the chain ends the walk and yields null instead of calling the
		// next property on it.
		Object curr = compiled.getValue(target);
		for(IProperty iProperty : chain) {
			if(curr == null) {
				return null;
			} else {
				curr = iProperty.getValue(curr);
			}
		}
		return curr;
	}

	@Override
	public void setValue(Object target, Object value) {
		// Every property but the last is read to reach the owner object; only the last one is
		// written.
		Object curr = compiled.getValue(target);
		// NPE if one of the property in the chain returns null on a get.
		for(int i = 0;i < chain.length - 1;i++)
			curr = chain[i].getValue(curr);
		// An empty chain makes this index -1 and throws ArrayIndexOutOfBoundsException.
		chain[chain.length-1].setValue(curr, value);
	}


	/* *****************************
	 * equals and hashcode
	 ******************************/

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Chain order matters: Arrays.hashCode and Arrays.equals compare element by element, so
		// the same properties in another order differ.
		result = prime * result + Arrays.hashCode(chain);
		result = prime * result + ((compiled == null) ? 0 : compiled.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompiledAndChainProperty<?> other = (CompiledAndChainProperty<?>) obj;
		if (!Arrays.equals(chain, other.chain))
			return false;
		if (compiled == null) {
			if (other.compiled != null)
				return false;
		} else if (!compiled.equals(other.compiled))
			return false;
		return true;
	}

}
