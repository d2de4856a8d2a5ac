package com.syvirel.fwk.monitoring.jmx.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.monitoring.IAnnotatedMonitoredComponent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * An abstract implementation of {@link IDynamicMonitoring}. It implements most of the complexity
 * induced by the management operations (evaluation of available actions and attributes, child
 * construction...) and lets subclasses implement some get/invoke methods.
 *
 *
 * @param <TypeT> the type of the object wrapped by this instance.
 */
public abstract class ADynamicMonitoring<TypeT> extends AMonitoring
    implements IDynamicMonitoring<TypeT> {

  // ---------------------------------------------------------------------------
  // -- Fields
  // ---------------------------------------------------------------------------

  /** Logger */
  static final Logger logger = MessagesComposer.getLogger(ADynamicMonitoring.class);

  /** Available Attributes */
  protected Map<String, MBeanAttributeInfo> attributes = new LinkedHashMap<>();

  /** Available Operations */
  protected Map<String, MBeanOperationInfo> operations = new LinkedHashMap<>();
  
  /**
   * The methods of the underlying object associated to the operations.
   */
  protected Map<String, Method> underlyingOperations = new HashMap<>();

  /** Underlying MBean Info */
  protected MBeanInfo mbeanInfo = null;

  /**
   * The methods to get the property associated with the attribute.
   */
  protected Map<String, IProperty> accessors = null;

  /**
   * The child monitoring MBeans.
   */
  private List<IDynamicMonitoring<?>> children;

  /**
   * A weak reference to the underlying object. This allows us to break ownership cycles in the
   * monitoring tree.
   */
  private final WeakReference<TypeT> reference;

  /**
   * Construct a dynamic MBean wrapper for the given monitored object with an empty type. This
   * constructor should be called exclusively by orphan MBeans.
   *
   * @param name The name of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoring(String name, TypeT underlying) {
    // A null formatter map is passed down unchanged, with an empty type and no parent.
    this(name, underlying, null);
  }

  /**
   * Construct a dynamic MBean wrapper for the given monitored object with an empty type. This
   * constructor should be called exclusively by orphan MBeans.
   *
   * @param name The name of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoring(
      String name, TypeT underlying, Map<Class<?>, IFormatter> typeFormatters) {
    this(name, "", null, underlying, typeFormatters);
  }

  /**
   * Construct a dynamic MBean wrapper for the given monitored object
   *
   * @param name The name of the MBean
   * @param type The type of the MBean
   * @param parent The parent of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoring(
      String name, String type, ADynamicMonitoring<?> parent, TypeT underlying) {
    this(name, type, parent, underlying, null);
  }

  /**
   * Construct a dynamic MBean wrapper for the given monitored object
   *
   * @param name The name of the MBean
   * @param type The type of the MBean
   * @param parent The parent of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoring(
      String name,
      String type,
      ADynamicMonitoring<?> parent,
      TypeT underlying,
      Map<Class<?>, IFormatter> typeFormatters) {
    super(name, type, parent, typeFormatters);

    // Store the references to the underlying object.
    reference = new WeakReference<>(underlying);

    // Any failure while introspecting the underlying object is wrapped unchecked. An example is
    // getMethod finding no public method for a declared operation. When that happens, no
    // half-built MBean escapes the constructor.
    try {

      Set<String> availableMonitors = null;
      Set<String> availableStatistics = null;

      if (underlying instanceof IMonitoredComponent) {
        IMonitoredComponent monitoredComponent = (IMonitoredComponent) underlying;

        // If the MonitoredObject has Statistics
        statistics = monitoredComponent.getStatistics();

        // The statistics operations and attributes are published only when the component actually
        // exposes statistics. getAttribute and invoke test the same field for null before serving
        // them.
        if (null != statistics) {

          // get the available statistic MONITORS
          availableMonitors = statistics.getAvailableMonitors();

          if (null != availableMonitors) {
            // If some monitors are available, add a Monitors EnableAll and DisableAll operations
            operations.put(
                "Statistics - ENABLE ALL",
                new MBeanOperationInfo(
                    "Statistics - ENABLE ALL", "Statistics - ENABLE ALL", null, "void", 0));
            operations.put(
                "Statistics - DISABLE ALL",
                new MBeanOperationInfo(
                    "Statistics - DISABLE ALL", "Statistics - DISABLE ALL", null, "void", 0));

            // Created the available monitors operation list
            for (String monitorName : availableMonitors) {
              operations.put(
                  "Statistics - " + monitorName,
                  new MBeanOperationInfo(
                      "Statistics - " + monitorName,
                      "Enable/Reset: " + monitorName,
                      null,
                      "void",
                      0));
            }
          }

          // get the available STATISTICS.
          availableStatistics = statistics.getAvailableStatistics();

          if (null != availableStatistics) {

            // created the available statistic list.
            for (String statisticName : availableStatistics) {

              // The statistic type must not be null, because getName is called on it.
              Class<?> statisticType = statistics.getStatisticType(statisticName);

              attributes.put(
                  "Statistics - " + statisticName,
                  new MBeanAttributeInfo(
                      "Statistics - " + statisticName,
                      statisticType.getName(),
                      "Statistics: " + statisticName,
                      true,
                      // Need a getter to have a set of
                      // elements.
                      false,
                      // No setters
                      false));
              // No is-methods
            }
          }

          // Add a boolean statistics-isEnabled attribute
          attributes.put(
              "Statistics-isEnabled",
              new MBeanAttributeInfo(
                  "Statistics-isEnabled",
                  Boolean.class.getName(),
                  "Statistics enabled status",
                  true, // getter
                  false, // setter
                  false)); // is-method
        }

        // Get the available Attributes (getters) of the underlying component
        List<IProperty> availableAttributes = monitoredComponent.getAvailableAttributes();

        // accessors stays null when there are no properties, and getAttribute checks for that
        // null. A property whose name matches an earlier statistics attribute replaces that
        // attribute's published description.
        if (availableAttributes != null && !availableAttributes.isEmpty()) {
          accessors = new HashMap<>();
          for (IProperty property : availableAttributes) {
            accessors.put(property.getName(), property);
            // We can not change the name to avoid collisions with already existing
            // attributes.
            // Plus, there is no certainty these methods are "getters"
            // However actual getters will be catch by the annotations and not through
            // this loop
            attributes.put(
                property.getName(),
                new MBeanAttributeInfo(
                    property.getName(), "java.lang.Object", property.getName(), true, false, false));
          }
        }

        // Get the available Operations of the underlying component
        List<IOperationInfo> availableOperations = monitoredComponent.getAvailableOperations();

        // Each operation is resolved by exact name and parameter types to a public method.
        // Overloads that share a name overwrite one another, and the last one declared wins.
        if (availableOperations != null) {
          for (IOperationInfo op : availableOperations) {
            // Store the actual methods
            Method method = underlying.getClass().getMethod(op.getName(), op.getParametersType());
            underlyingOperations.put(op.getName(), method);
            
            // Make the static introspection available through the MBeanInterface
            MBeanParameterInfo[] parameters = new MBeanParameterInfo[op.getParametersNames().length];
            // The parameter names and types arrays are assumed to have the same length. The loop
            // is driven by the names array.
            for (int i = 0; i < parameters.length; i++) {
              parameters[i] =
                  new MBeanParameterInfo(
                      op.getParametersNames()[i],
                      op.getParametersType()[i].getName(),
                      op.getParametersNames()[i]);
            }
            operations.put(
                op.getName(),
                new MBeanOperationInfo(
                    op.getName(),
                    op.getDescription(),
                    parameters,
                    op.getReturnType() == null ? "void" : op.getReturnType().toString(),
                    0));
          }
        }


      }

      // Refresh manual command
      operations.put(
          "Refresh underlying MBeans",
          new MBeanOperationInfo(
              "Refresh underlying MBeans",
              "Refresh underlying MBeans",
              null, // signature
              "void",
              0)); // impact

      // Enable all statistics, on current and child MBeans recursively
      operations.put(
          "Statistics - ENABLE ALL RECURSIVELY",
          new MBeanOperationInfo(
              "Statistics - ENABLE ALL RECURSIVELY",
              "Statistics - ENABLE ALL RECURSIVELY",
              null,
              "void",
              0));

      // Disable all statistics, on current and child MBeans recursively
      operations.put(
          "Statistics - DISABLE ALL RECURSIVELY",
          new MBeanOperationInfo(
              "Statistics - DISABLE ALL RECURSIVELY",
              "Statistics - DISABLE ALL RECURSIVELY",
              null,
              "void",
              0));

    } catch (Exception e) {
      // This wraps every checked failure, including NoSuchMethodException from getMethod.
      throw new IxdaRoRuntimeException(e);
    }
  }

  // ---------------------------------------------------------------------------
  // -- IDynamicMonitoring Implementation
  // ---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public final TypeT getUnderlying() {
    // We can not return the reference directly, or it may get collected in
    // between weak reference checks.
    TypeT underlying = reference.get();

    // The monitoring holds only a weak reference, so the wrapped object may be collected.
    // Refreshing the parent rebuilds the children from live objects.
    if (underlying == null) {
      throw new IllegalStateException(
          "The underlying object has been garbage collected."
              + " Suggestion: refresh the parent mbean.");
    }

    return underlying;
  }

  /** {@inheritDoc} */
  @Override
  public ObjectName getObjectName() {
    return objectName;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized List<IDynamicMonitoring<?>> getChildren() {
    // Children are built lazily on first access. A null list after refreshing is reported as an
    // empty, immutable list.
    if (children == null) {
      refreshChildren();
    }
    return Objects.requireNonNullElse(children, List.of());
  }

  /**
   * Build the actual JMX description of the MBean
   */
  protected void buildDynamicMBeanInfo() {

    List<MBeanAttributeInfo> attributeList = new ArrayList<>(attributes.values());

    List<MBeanOperationInfo> operationList = new ArrayList<MBeanOperationInfo>(operations.values());

    // Only the first public constructor of the concrete class is described. This assumes the class
    // has at least one public constructor, or the array access fails.
    MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];
    // Just put the 1st constructor
    Constructor<?>[] classConstructors = this.getClass().getConstructors();
    constructors[0] =
        new MBeanConstructorInfo(
            "Constructs a " + this.getClass().getSimpleName() + " object", classConstructors[0]);

    // The description is rebuilt on every getMBeanInfo call, so entries removed or added after
    // construction are reflected.
    mbeanInfo =
        new MBeanInfo(
            this.getClass().getName(), // The name of the Java class of the MBean described by
            // this MBeanInfo
            this.getClass().getSimpleName() + " Monitor", // A human readable description of
            // the MBean
            attributeList.toArray(new MBeanAttributeInfo[0]), // attributeList
            constructors, //
                operationList.toArray(new MBeanOperationInfo[0]), // operationList
                null); // notificationList
  }

  /** {@inheritDoc} */
  @Override
  public synchronized Object getAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {
    TypeT underlying = getUnderlying();
    Object value;
    // Lookup order matters. Component properties come first, then the statistics enabled flag,
    // then a named statistic, and finally the subclass. A property named like a statistics
    // attribute therefore hides that statistic.
    if (accessors != null && accessors.containsKey(attribute)) {
      try {
        value = accessors.get(attribute).getValue(underlying);
      } catch (IxdaRoRuntimeException e) {
        throw new AttributeNotFoundException(
            "Attribute " + attribute + " no found on object " + underlying);
      }
    } else if (statistics != null && attribute.equals("Statistics-isEnabled")) {
      // Access Statistic status
      value = statistics.isEnabled();
    } else if (statistics != null
        && attribute.startsWith("Statistics - ")
        && statistics.getAvailableStatistics().contains(attribute.substring("Statistics - ".length()))) {
      // Access a Statistic value
      value = statistics.retrieveStatistic(attribute.substring("Statistics - ".length()));
    } else {
      value = doGetAttribute(attribute);
    }
    // Every value, whatever its source, goes through the configured type formatters.
    return formatValue(value);
  }

  /**
   * Get the value of a specific attribute of the Dynamic MBean (for potential subclass specific)
   *
   * @param attribute The string name of the attribute to be retrieved
   * @throws AttributeNotFoundException If the attribute name is not found
   * @throws MBeanException In case of problem retrieving the attribute.
   * @throws ReflectionException In case of problem retrieving the attribute.
   * @return The value of the attribute
   */
  protected abstract Object doGetAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException;

  /** {@inheritDoc} */
  @Override
  public Object invoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException {
    // This fails early with IllegalStateException if the underlying object has been collected,
    // even for operations that do not use it.
    TypeT underlying = getUnderlying();
    Object value;

    // Specific operation to enable one statistic type
    if (statistics != null
        && actionName.startsWith("Statistics - ")
        && statistics.getAvailableMonitors() != null
        && statistics
            .getAvailableMonitors()
            .contains(actionName.substring("Statistics - ".length()))) {
      String monitorName = actionName.substring("Statistics - ".length());
      statistics.enable(monitorName);
      value = "The statistic '" + monitorName + "' has been succesfully resettled";
    } else if (underlyingOperations.containsKey(actionName)) {
      // Operation declared by the underlying component: find the actual method

      Method method = underlyingOperations.get(actionName);
      try {
        // Invoke the underlying method
        value = method.invoke(underlying, params);
      } catch (Exception e) {

        // The exception thrown by the invoked method is unwrapped so the MBeanException carries
        // the real cause. An Error cause stays wrapped in the InvocationTargetException.
        Exception cause = e;
        if (e instanceof InvocationTargetException && e.getCause() instanceof Exception) {
          cause = (Exception) e.getCause();
        }

        MBeanException mbe =
            new MBeanException(
                cause,
                MessageUtil.formMessage(
                    "An exception occurred when invoking {0} with parameters {1} on"
                        + " MBean {2}.",
                    actionName, Arrays.toString(params), getName()));

        // The failure is logged here as well as thrown, so it stays visible on the server side
        // whatever the JMX client does with it.
        logger.log(Level.WARNING, "", mbe);
        throw mbe;
      }
    } else if (statistics != null && actionName.equals("Statistics - ENABLE ALL")) {
      // EnableAll monitors operation
      statistics.enableAll();
      value = "All statistics are enabled";
    } else if (statistics != null && actionName.equals("Statistics - DISABLE ALL")) {
      // DisableAll monitors operation
      statistics.disableAll();
      value = "All statistics are disabled";
    } else if (actionName.equals("Refresh underlying MBeans")) {
      refreshChildren();
      value = "The child MBean has been refreshed";
    } else if (actionName.equals("Statistics - ENABLE ALL RECURSIVELY")) {
      // Recursively enable all statistics, on current and child MBeans
      enableAllStatisticsRecursively();
      value = "All statistics (including children's statistics) are enabled";
    } else if (actionName.equals("Statistics - DISABLE ALL RECURSIVELY")) {
      // Recursively disable all statistics, on current and child MBeans
      disableAllStatisticsRecursively();
      value = "All statistics (including children's statistics) are disabled";
    } else {
      // Give the implementing class a chance to parse other custom operations
      value = doInvoke(actionName, params, signature);
    }
    return formatValue(value);
  }

  /**
   * Invokes a specific operation on the Dynamic MBean (for potential subclass specific)
   *
   * @param actionName The name of the action to be invoked
   * @param params An array containing the parameters to be set to the operation
   * @param signature An array containing the signature of the operation
   * @throws MBeanException In case of problem retrieving the attribute.
   * @throws ReflectionException In case of problem retrieving the attribute.
   * @return The object returned by the operation, which represents the result of invoking the
   *         operation on the MBean specified
   */
  protected abstract Object doInvoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException;

  /** {@inheritDoc} */
  @Override
  public synchronized MBeanInfo getMBeanInfo() {
    // The info is rebuilt under the lock on each call.
    buildDynamicMBeanInfo();
    return mbeanInfo;
  }

  /**
   * Creates a new child monitoring. This method is called by {@link #createChildren()}. Subclasses
   * should override it to control the creation of new child monitoring.
   *
   * @param name the name of the new MBean
   * @param parent the parent
   * @param underlying the new underlying object
   *
   * @return the new child monitoring instance
   */
  protected IDynamicMonitoring<?> buildChild(
      String name, ADynamicMonitoring<?> parent, Object underlying) {
    // Annotated components get an annotation-driven MBean. All other components fall back to the
    // basic wrapper.
    if (underlying instanceof IAnnotatedMonitoredComponent) {
      return new AnnotationMBean(name, parent, underlying);
    } else {
      return new BasicMBean<>(name, parent, underlying);
    }
  }

  /**
   * Builds the list of the child monitoring. The child monitoring are the children of the monitored
   * object wrapped by this instance.
   *
   * @return the list of entities to expose
   */
  protected List<IDynamicMonitoring<?>> createChildren() {

    TypeT underlying = getUnderlying();
    List<IDynamicMonitoring<?>> children = new ArrayList<>();
    // Only IMonitoredComponent objects have children. Any other object produces an empty list,
    // never null.
    if (underlying instanceof IMonitoredComponent) {
      IMonitoredComponent monitoredComponent = (IMonitoredComponent) underlying;
      Map<String, ? extends IMonitoredComponent> monitoredChildren =
          monitoredComponent.getMonitoredChildren();
      if (monitoredChildren != null) {
        for (Map.Entry<String, ? extends IMonitoredComponent> childEntry : monitoredChildren.entrySet()) {
          IDynamicMonitoring<?> child = buildChild(childEntry.getKey(), this, childEntry.getValue());
          children.add(child);
        }
      }
    }

    return children;
  }

  /** {@inheritDoc} */
  @Override
  protected ObjectName getCurrentName(ObjectName parentName) throws IxdaRoException {
    try {
      // A root MBean is placed in the "com.ixdaro" domain. A child appends its own key
      // properties to the canonical name of its parent, so the hierarchy is encoded in the key
      // list.
      if (parentName == null) {
        return new ObjectName("com.ixdaro:" + getNameSuffix());
      }

      return new ObjectName(parentName.getCanonicalName() + "," + getNameSuffix());
    } catch (Exception e) {
      throw new IxdaRoException("Malformed name.", e);
    }
  }

  /**
   * Re-generate the children based on the current object.
   */
  public synchronized void refreshChildren() {
    // Unregister all children
    List<IDynamicMonitoring<?>> children = this.children;
    // Old children are unregistered only when this MBean is registered. If it is not, they were
    // never registered, and unregister would throw.
    if (server != null && children != null) {
      for (IDynamicMonitoring<?> child : children) {
        child.unregister();
      }
    }

    // Create the new objects
    children = createChildren();
    // The new list is published before registration, so a failure while registering a child still
    // leaves the rebuilt list in place.
    this.children = children;

    // Register all the children if necessary (this MBean is already registered) and if the MBeans
    // exist
    if (server != null && children != null) {
      for (IDynamicMonitoring<?> child : children) {
        child.register(server);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void register(MBeanServer server) {
    try {
      boolean alreadyExist;
      String originalName = objectName.getCanonicalName();
      int count = 0;

      // On a name clash, the MBean retries with "(1)", "(2)" and so on, always appended to the
      // original name. For example, "a=b" becomes "a=b(1)" and then "a=b(2)". It stops only on
      // success or on a different exception.
      do {
        try {
          // Try the registration
          server.registerMBean(this, objectName);
          alreadyExist = false;
        } catch (InstanceAlreadyExistsException e) {
          // The same name already exists,
          // Rename this MBean
          alreadyExist = true;
          count++;
          objectName = new ObjectName(originalName + "(" + count + ")");
          logger.log(
              Level.FINE,
              "A MBean with the same name {0} already exist in server {1}",
              new Object[] {objectName, server});
        }
      } while (alreadyExist);

      // Register the server
      this.server = server;

      // Now we can register the children
      List<IDynamicMonitoring<?>> children = this.children;

      // Children that have not been built yet are not forced into existence here. They get
      // registered when refreshChildren later sees that the server is set.
      if (children != null) {
        for (IDynamicMonitoring<?> child : children) {
          child.register(server);
        }
      }
    } catch (Exception e) {
      // Registration failures are logged and swallowed, so the caller is never told about them.
      // The server field stays unset if the failure came before it was assigned.
      logger.log(
          Level.SEVERE,
          "Issue while registering MBean {0} in server {1}",
          new Object[] {objectName, server});
      logger.log(Level.SEVERE, "Underlying exception", e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void unregister() {
    // Only a registered MBean may be unregistered. A second call throws, because the server is
    // cleared on success.
    if (server == null) {
      throw new IllegalStateException("Trying to unregister an MBean that has never been registered.");
    }
    try {
      // Unregister the children
      for (IDynamicMonitoring<?> child : getChildren()) {
        child.unregister();
      }

      // Unregister this MBean
      server.unregisterMBean(objectName);

      // Set to null to avoid any new registration.
      server = null;
    } catch (Exception e) {
      logger.log(
          Level.SEVERE,
          "Issue while unregistering MBean {0} from server {1}",
          new Object[] {objectName, server});
      logger.log(Level.SEVERE, "Underlying exception", e);
    }
  }

  // ---------------------------------------------------------------------------
  // -- Internal Utility Methods
  // ---------------------------------------------------------------------------

  /**
   * Escapes characters which are special to JMX objectname in a string.
   *
   * @param name the name to clean
   * @return the cleaned name
   */
  public static String cleanObjectName(String name) {
    // A name with no special character is returned as is. Otherwise it is quoted, as for an
    // ObjectName value. For example, a,b becomes "a,b". Comma, colon and equals need no escaping
    // once inside the quotes.
    if (name.indexOf('\\') < 0
        && name.indexOf('"') < 0
        && name.indexOf('?') < 0
        && name.indexOf(',') < 0
        && name.indexOf(':') < 0
        && name.indexOf('*') < 0
        && name.indexOf('\n') < 0
        && name.indexOf('=') < 0) {
      return name;
    } else {
      return '"'
          + name
              .replace("\\", "\\\\")
              .replace("\"", "\\\"")
              .replace("*", "\\*")
              .replace("\n", "\\\\n")
              .replace("?", "\\?")
          + '"';
    }
  }

  /**
   * Recursively enable all statistics, on current and child MBeans.
   */
  public void enableAllStatisticsRecursively() {
    // The underlying object is fetched anew at each call. A collected object throws
    // IllegalStateException, which stops the recursion.
    if (this.getUnderlying() instanceof IMonitoredComponent
        && null != ((IMonitoredComponent) this.getUnderlying()).getStatistics()) {
        ((IMonitoredComponent) this.getUnderlying()).getStatistics().enableAll();
    }
    List<IDynamicMonitoring<?>> children = getChildren();
    for (IDynamicMonitoring<?> child : children) {
      // Only ADynamicMonitoring children can recurse. Any other child is logged and skipped.
      if (child instanceof ADynamicMonitoring<?>) {
        ((ADynamicMonitoring<?>) child).enableAllStatisticsRecursively();
      } else {
        logger.log(
            Level.INFO,
            "Can not recursively enable statistics: "
                + child
                + " is not an instance of ADynamicMonitoring");
      }
    }
  }

  /**
   * Recursively disable all statistics, on current and child MBeans.
   */
  public void disableAllStatisticsRecursively() {
    if (this.getUnderlying() instanceof IMonitoredComponent
        && null != ((IMonitoredComponent) this.getUnderlying()).getStatistics()) {
        ((IMonitoredComponent) this.getUnderlying()).getStatistics().disableAll();
    }

    List<IDynamicMonitoring<?>> children = getChildren();
    // getChildren never returns null, so this check always passes.
    if (children != null) {
      for (IDynamicMonitoring<?> child : children) {
        if (child instanceof ADynamicMonitoring<?>) {
          ((ADynamicMonitoring<?>) child).disableAllStatisticsRecursively();
        } else {
          logger.log(
              Level.INFO,
              "Can not recursively disable statistics: "
                  + child
                  + " is not an instance of ADynamicMonitoring");
        }
      }
    }
  }
}
