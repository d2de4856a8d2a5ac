package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.ICompilableProperty;
import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.IProperty;

import java.io.ObjectStreamException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Default <code>Property</code> implementation, compilable for a given target class.
 */
public final class Property extends BaseProperty implements ICompilableProperty {

  /** Serial Version UID */
  private static final long serialVersionUID = 679029002481629L;

  /**
   * Shared marker stored in the cache for classes that failed to compile, so compilation is not
   * retried for them.
   */
  private static final ICompiledProperty FAILED_COMPILATION = new UnsupportedCompilation();

  /**
   * Transient fields are rebuilt after deserialization; the instance is serialized through
   * Serializer.
   */
  protected transient ConcurrentMap<Class, ICompiledProperty> compilationCache;
  /**
   * Holds the compilation for the last target class used; one class at a time.
   */
  protected transient ICompiledProperty<?> currentCompilation;

  private transient IxdaRoRuntimeException noGetterException;
  private transient IxdaRoRuntimeException notIterableException;
  private transient IxdaRoRuntimeException javaBeanUnsupportedException;
  private transient IxdaRoRuntimeException compilationFailureException;


  /**
   * Default constructor.
   */
  public Property() {
    super();
    initialize();
  }

  /**
   * Constructor. Build a property with default expression and getter/setter method names.
   * 
   * @param name			The name of the property. Must match a getter/setter method on the target objects.
   */
  public Property(final String name) {
    this(name, name);
  }

  /**
   * Constructor. Build a property with default getter/setter method names.
   * 
   * @param name			The name of the property. Must match a getter/setter method on the target objects.
   * @param expression	The property expression. Must match a getter/setter method on the target objects.
   */
  public Property(final String name, final String expression) {
    super(name, expression);
    initialize();
  }


  private void initialize() {
    // A small initial capacity, since a property usually serves only a few target classes.
    this.compilationCache = new ConcurrentHashMap<>(4);
  }

  @Override
  public Property clone()  {
    return (Property)super.clone();
  }


  @Override
  protected IProperty newProperty(final String name) {
    return new Property(name);
  }


  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public <T> ICompiledProperty<T> compileFor(final Class<T> cls) throws IxdaRoRuntimeException {
    // A null class is rejected before the cache is looked up.
    if(cls == null) {
      throw new NullPointerException("Cannot compile property for a null class.");
    }
    // After deserialization the transient cache is null, so it is recreated here.
    if (this.compilationCache == null) {
      // Happens when deserializing
      initialize();
    }
    ICompiledProperty<T> compiled = this.compilationCache.get(cls);
    // A cache hit returns the stored compilation; the failure marker falls through to the next
    // branch.
    if (compiled != FAILED_COMPILATION && compiled != null) {
      return compiled;
    } else if (FAILED_COMPILATION == compiled) {
      // Give the same error over and over again
      if (this.compilationFailureException == null) {
        this.compilationFailureException = new IxdaRoRuntimeException(
            "Property [" + this.name + ", " + this.expression + "] could not be compiled for " + cls);
      }
      // The exception is built once and then thrown again on every later call for the same
      // property.
      throw this.compilationFailureException;
    }
    // Cache miss: compiling the property
    if (propertyChain != null) {
      // Compiled property chain
      if (propertyChain.get(0) instanceof ICompilableProperty) {
        // The first link is compiled for the class; the rest are kept as plain properties. For
        // example, a chain a.b.c gives compiled a plus a rest of [b, c].
        if (propertyChain.size() > 1) {
          final IProperty[] rem = new IProperty[propertyChain.size() - 1];
          for (int i = 1; i < propertyChain.size(); i++) {
            rem[i - 1] = propertyChain.get(i);
          }
          compiled = (ICompiledProperty<T>) new CompiledAndChainProperty(this.name, this.expression, cls, ((ICompilableProperty) propertyChain.get(0)).compileFor(cls), rem);
        } else {
          compiled = ((ICompilableProperty) propertyChain.get(0)).compileFor(cls);
        }
      } else {
        // A chain whose head cannot be compiled falls back to reflective resolution.
        compiled = new DynamicProperty<>(name, expression, cls);
      }
    } else if(index != Integer.MIN_VALUE) {
      // Compiled array/list property
      if(List.class.isAssignableFrom(cls)) {
        if(index == Integer.MAX_VALUE) {
          compiled = new ListLastElementProperty<>(name, (Class)cls);
        } else {
          compiled = new ListProperty<>(name, index, (Class)cls);
        }
      } else if(Object[].class.isAssignableFrom(cls)) {
        if(index == Integer.MAX_VALUE) {
          compiled = new ArrayLastElementProperty<>(name, cls);
        } else {
          compiled = new ArrayProperty<>(name, index, cls);
        }
      } else {
        if (this.notIterableException == null) {
          this.notIterableException = new IxdaRoRuntimeException(
              "Property [" + this.name + ", " + this.expression + "] cannot operate, target is not an array nor a list: " + cls);
        }
        // The error is not cached in the map, so the check runs again on later calls.
        throw notIterableException;
      }
    } else if (Map.class.isAssignableFrom(cls)) {
      compiled = new MapProperty<>(this.name, this.expression, (Class)cls);
    } else if (this.getterName == null || this.setterName == null) {
      if (this.javaBeanUnsupportedException == null) {
        this.javaBeanUnsupportedException = new IxdaRoRuntimeException(
            "Property [" + this.name + ", " + this.expression + "] does not support Java Beans.");
      }
      throw this.javaBeanUnsupportedException;
    } else {
      // Compiled Java Bean.
      try {
        final Method getter = cls.getMethod(getterName);
        // Class.getMethod throws rather than returning null when no method is found, so a missing
        // getter shows up through the catch below.
        if (getter == null) {
          if (this.noGetterException == null) {
            this.noGetterException = new IxdaRoRuntimeException(
                "Property [" + this.name + ", " + this.expression + "] cannot find a getter method on " + cls);
          }
          throw this.noGetterException;
        }
        final Method setter = setterMethod(cls);
        compiled = BeanPropertyCompiler.compile(getterName, this.expression, cls, getter, setter);
      } catch (Exception e) {
        // Cache failed compilations.
        // Errors will be raised each time.
        this.compilationCache.putIfAbsent(cls, FAILED_COMPILATION);
        if (e instanceof IxdaRoRuntimeException) {
          throw (IxdaRoRuntimeException)e;
        }
        throw new IxdaRoRuntimeException("Error compiling " + this + " for " + cls, e);
      }
    }
    // Cache property
    final ICompiledProperty<T> previous = this.compilationCache.putIfAbsent(cls, compiled);
    if (previous != null) {
      // Possible race: keeping the previously cached compiled property
      compiled = previous;
    }
    return compiled;
  }

  /**
   * This default implementation caches the compiled property for one class
   * only. When the target class changes, the compiled property 
   * is replaced with a new one.
   * 
   * 
   * @see com.syvirel.fwk.IProperty#getValue(java.lang.Object)
   */
  @Override
  public Object getValue(final Object target) {
    final ICompiledProperty<?> cache = this.currentCompilation;
    if(target == null) {
      throw new NullPointerException("Cannot read value on null target.");
    } else if (cache != null && cache.getTargetClass() == target.getClass()) {
      return cache.getValue(target);
    } else {
      final ICompiledProperty<?> compiled = compileFor(target.getClass());
      // Concurrent callers may overwrite each other's value; each result is still a valid
      // compilation taken from the cache.
      this.currentCompilation = compiled;
      return compiled.getValue(target);
    }
  }

  /**
   * This default implementation caches the compiled property for one class
   * only. When the target class changes, the compiled property 
   * is replaced with a new one.
   * 
   * 
   * @see com.syvirel.fwk.IProperty#setValue(java.lang.Object,java.lang.Object)
   */
  @Override
  public void setValue(final Object target, final Object value) {
    final ICompiledProperty<?> cache = this.currentCompilation;
    if(target == null) {
      throw new NullPointerException("Cannot write value on null target.");
    } else if (cache != null && cache.getTargetClass() == target.getClass()) {
      cache.setValue(target, value);
    } else {
      final ICompiledProperty<?> compiled = compileFor(target.getClass());
      this.currentCompilation = compiled;
      compiled.setValue(target, value);
    }
  }


  /* :::::::::::::::::::::::
   * 
   * Serialization section.
   * 
   * ::::::::::::::::::::::: */

  private Object writeReplace() throws ObjectStreamException {
    // Only the name and expression are serialized; the caches are rebuilt on read.
    return new Serializer(getName(),getExpression());
  }


  static class Serializer extends APropertySerializer {
    public Serializer(){}

    public Serializer(final String name, final String expression) {
      super(name,expression);
    }

    @Override
    protected IProperty createProperty() {
      return new Property(this.name, this.expression);
    }
  }


  /* ::::::::::::::::::::::::
   * 
   *  Caching section.
   * 
   * :::::::::::::::::::::::: */

  /**
   * Artificial compiled property, used as an error marker in the compiled cache map.
   */
  protected static class UnsupportedCompilation extends CompiledProperty {

    /** Serial Version UID */
    private static final long serialVersionUID = 3632900357995844077L;

    public UnsupportedCompilation() {
      // Name, expression and class are all null, since this instance is only a marker.
      super(null, null, null);
    }

    @Override
    public Object getValue(Object target) {
      throw new UnsupportedOperationException("Property could not be compiled");
    }

    @Override
    public void setValue(Object target, Object value) {
      throw new UnsupportedOperationException("Property could not be compiled");
    }

  }

}
