package com.syvirel.fwk.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.util.MessageUtil;

/**
 * Base class of the {@link ICompiledProperty compiled properties}, including the ones that
 * {@link BeanPropertyCompiler} generates: a property bound to its target class.
 *
 * @param <T> the target class
 */
public abstract class CompiledProperty<T> extends AProperty implements ICompiledProperty<T> {

	/** Serial ID */
	private static final long serialVersionUID = 2467591245701342118L;

	/** The class of the objects this property reads */
	protected final Class<T> targetClass;

	/**
	 * Constructor.
	 * @param name the property name
	 * @param expression the property expression
	 * @param targetClass the class of the objects this property reads
	 */
	public CompiledProperty(String name, String expression, Class<T> targetClass) {
		super(name, expression);
		// Kept as given, never checked against the targets passed to getValue.
		this.targetClass = targetClass;
	}

	@Override
	public Class<T> getTargetClass() {
		return targetClass;
	}

	/**
	 * A property without a setter is read only.
	 */
	@Override
	public void setValue(Object target, Object value) {
		// Read only by default; subclasses with a setter override this, as ArrayProperty and
		// ListProperty do.
		throw new UnsupportedOperationException(MessageUtil.formMessage(MessagesComposer.RO_PROPERTY, this));
	}

	@Override
	public CompiledProperty<T> clone() {
		// super.clone keeps the runtime class, so the cast holds; targetClass is shared with the
		// copy.
		return (CompiledProperty<T>) super.clone();
	}

}
