/*
 * Exposes any target object as a JMX DynamicMBean whose attributes, operations and child MBeans
 * come from annotations found by reflection on the target's classes and interfaces. Construction
 * first indexes every declared method by name, then turns JmxAttribute, JmxOperation and
 * JmxChildren annotations into info maps and Method lists, and builds child beans from the maps
 * the children methods return. JMX calls route through those maps: getAttribute and setAttribute
 * find get, is or set methods by name, and invoke finds an annotated operation or a built-in
 * statistics or refresh action, with results passed through formatValue. register and unregister
 * walk the child tree recursively, and refreshChildren rebuilds it, registering new children only
 * while this bean holds a server.
 */
package com.syvirel.fwk.monitoring.jmx.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.jmx.JmxParam;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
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
 * Basic monitoring used to build a monitoring using some annotations.
 */
public class AnnotationMBean extends AMonitoring implements IDynamicMonitoring<Object> {

    /**
     * Internal logger for debugging purposes.
     */
    protected static final Logger logger = Logger.getLogger(AnnotationMBean.class.getName());

    /**
     * MBean attributes map
     */
    protected final Map<String, MBeanAttributeInfo> attributes;

    /**
     * MBean operations map
     */
    protected final Map<String, MBeanOperationInfo> operations;

    /**
     * Map of the operation methods
     */
    protected final Map<String, Method> methodByOperation;

    /**
     * Map of the Accessor methods
     */
    protected final Map<String, Method> methods;

    /**
     * List of the children MBeans
     */
    protected final List<AnnotationMBean> children;

    /**
     * List of the methods tagged by the {@link JmxChildren} annotation
     */
    protected final List<Method> childrenMethods;

    /**
     * The object that holds the annotated values.
     */
    protected final Object target;

    /**
     * Constructs a monitoring MBean using annotations description.
     *
     * @param name of this monitoring
     * @param parent monitoring
     * @param target object to monitor
     */
    public AnnotationMBean(String name, AMonitoring parent, Object target) {
        // An empty type makes getTypedSuffix return an empty string, so the ObjectName built by
        // the superclass carries no type key.
        this(name, "", parent, target);
    }

    /**
     * Constructs a monitoring MBean using annotations description.
     *
     * @param name of this monitoring
     * @param type of the monitoring
     * @param parent monitoring
     * @param target object to monitor
     */
    public AnnotationMBean(String name, String type, AMonitoring parent, Object target) {
        // The superclass runs first: it computes depth and objectName from the parent and, since
        // null is passed for the formatter map, shares the parent's type formatters or the
        // defaults.
        super(name, type, parent, null);

        // This check runs after the superclass has already built the ObjectName, so a null target
        // is rejected only here.
        if (target == null) {
            throw new NullPointerException("Target monitored object cannot be null.");
        }

        this.target = target;
        this.attributes = new HashMap<>();
        this.operations = new HashMap<>();
        this.methodByOperation = new HashMap<>();
        this.methods = new HashMap<>();
        this.childrenMethods = new ArrayList<>();
        this.children = new ArrayList<>();

        // The maps must exist before this call because it fills them; server is still null here,
        // so the children it builds are created but not registered.
        initializeBeanMethods(name, target);
    }

    /**
     * Accesses the attributes of the MBean.
     *
     * @return MBean attributes
     */
    public Map<String, MBeanAttributeInfo> getAttributes() {
        // Returns the live map rather than a copy, so changes made through it alter what
        // getMBeanInfo reports.
        return attributes;
    }

    /**
     * Accesses the operations of the MBean.
     *
     * @return MBean operations
     */
    public Map<String, MBeanOperationInfo> getOperations() {
        return operations;
    }

    /**
     * Method which defines the attributes, operations and children using reflection read the annotations.
     *
     * @param name
     * @param target
     */
    protected void initializeBeanMethods(final String name, final Object target) {
        // Methods are keyed by name only, so overloads and overrides collide, and registerMethod
        // decides which one each name keeps.
        QfsClass.getExtendedClassesAndImplementedInterfaces(target.getClass()).forEach(currentClass -> {
            for (Method m : currentClass.getDeclaredMethods())
                registerMethod(m);
        });
        QfsClass.getExtendedClassesAndImplementedInterfaces(target.getClass()).forEach(currentClass -> {
            Method[] methodsArray = currentClass.getDeclaredMethods();
            for (Method m : methodsArray) {
                // Every method is registered in the pass above before the annotation readers run,
                // because readJmxAttributeAnnotation looks up the getter and setter by name in
                // methods.
                try {
                    readJmxAttributeAnnotation(target, m);
                    readJmxOperationAnnotation(target, m);
                    JmxChildren childrenAnnotation = m.getAnnotation(JmxChildren.class);
                    // The contains check keeps a Method that the walk meets more than once from
                    // being listed, and so invoked on each refresh, more than once.
                    if (childrenAnnotation != null && !childrenMethods.contains(m))
                        childrenMethods.add(m);
                } catch (RuntimeException e) {
                    // Any RuntimeException from the annotation readers, such as the
                    // UnsupportedOperationException from checkAccess or a rejected parameter
                    // count, is rethrown with the bean name, class and method, and aborts
                    // construction.
                    throw new IxdaRoRuntimeException("Error with bean "+name+" (class="+currentClass.getName()+") with method "+m.getName(), e);
                }
            }
        });

        // The key carries a prefix so that invoke's operations.containsKey branch never matches
        // it, since methodByOperation holds no Method for it; invoke reaches the REFRESH_CHILDREN
        // branch by name instead. A null signature gives the operation no parameters.
        operations.put("Additional_" + REFRESH_CHILDREN, new MBeanOperationInfo(REFRESH_CHILDREN,REFRESH_CHILDREN,null,"void",MBeanOperationInfo.INFO));

        refreshChildren();
    }

    /**
     * Throws UnsupportedOperationException when an instance method is not accessible on the
     * target, so inaccessible annotated methods fail at construction rather than at the first JMX
     * call.
     */
    private void checkAccess(Object target, Method m) {
        // Static methods are skipped because Method.canAccess requires a null object for them and
        // throws IllegalArgumentException when given the target.
        if (Modifier.isStatic(m.getModifiers()))
            return;

        if (!m.canAccess(target))
            throw new UnsupportedOperationException(target.getClass().getName()+" cannot read "+m);
    }

    /**
     * Keeps one Method per name: the first seen is stored, and a later one replaces it when its
     * declaring class is a subtype of the stored one's, or when the stored one comes from an
     * interface and the new one from a class. For example, a class method run() seen after
     * interface I.run() replaces it, while I.run() seen after the class method is ignored.
     */
    protected void registerMethod(Method m) throws IxdaRoRuntimeException {
        Method prev = methods.get(m.getName());
        if (prev == null) {
            methods.put(m.getName(), m);
        } else {
            Class<?> prevDeclaringClass = prev.getDeclaringClass();
            Class<?> currentDeclaringClass = m.getDeclaringClass();
            if (prevDeclaringClass.isAssignableFrom(currentDeclaringClass)) {
                // override => use the latest version
                methods.put(m.getName(), m);
            } else if (prevDeclaringClass.isInterface()) {
                // With both methods declared in interfaces, the stored one is kept when the new
                // interface is a supertype of the stored one's; only unrelated interfaces are an
                // error.
                if (!currentDeclaringClass.isInterface()) {
                    methods.put(m.getName(), m);
                } else if (!currentDeclaringClass.isAssignableFrom(prevDeclaringClass)) {
                    // there are two interfaces defining a similar method unrelated by any inheritance
                    // hence we cannot choose between both implementations
                    throw new IxdaRoRuntimeException(currentDeclaringClass+" and "+prevDeclaringClass+
                            " both define a method named "+m.getName()+", but they are not related by inheritance. "+
                            "Please override the method in your MBean class and choose which implementation you want to use.");
                }
            }
        }
    }

    /**
     * Read the jmx operation annotation.
     *
     * @param target
     *            The monitoring MBean target instance
     * @param m
     *            The method to check for a JmxOperation annotation
     */
    protected void readJmxOperationAnnotation(final Object target, final Method m) {

        // Methods without the annotation are ignored; annotated ones must be accessible on the
        // target.
        final JmxOperation operationAnnotation = m.getAnnotation(JmxOperation.class);
        if (operationAnnotation != null) {
            checkAccess(target, m);
            final MBeanParameterInfo[] parameters = new MBeanParameterInfo[m.getParameterTypes().length];

            // Every method parameter needs a name in params(), in order; a method with two
            // parameters annotated with one name is rejected here.
            if (parameters.length != operationAnnotation.params().length) {
                throw new IllegalArgumentException("The number of parameters on the annotation is incorrect");
            }

            for (int i = 0; i < parameters.length; i++) {

                final String paramName = operationAnnotation.params()[i];

                // Only the first JmxParam on the parameter is used; its desc becomes the
                // description, and without one the name from params() is reused.
                final Optional<Annotation> paramAnnotation = Stream.of(m.getParameterAnnotations()[i])
                        .filter(JmxParam.class::isInstance).findFirst();

                final String paramDescription =
                        paramAnnotation.map(JmxParam.class::cast).map(JmxParam::desc).orElse(paramName);

                parameters[i] = new MBeanParameterInfo(paramName, m.getParameterTypes()[i].getName(),
                        paramDescription);
            }

            // An empty annotation name falls back to the Java method name; for example, an unnamed
            // JmxOperation on reset(int) with params {"level"} yields operation "reset" with one
            // parameter "level" of type "int".
            final String operationName =
                    operationAnnotation.name().equals("") ? m.getName() : operationAnnotation.name();

            final MBeanOperationInfo operationInfo = new MBeanOperationInfo(operationName, operationAnnotation.desc(),
                    parameters, m.getReturnType().getName(), MBeanOperationInfo.INFO);

            // Both maps use the same key so invoke can find the Method for an advertised
            // operation; a second operation with the same name replaces the first in both.
            operations.put(operationName, operationInfo);
            methodByOperation.put(operationName, m);
        }
    }

    /**
     * Read the jmx attribute annotation.
     *
     * @param target
     *            The monitoring MBean target instance
     * @param m
     *            The method to check for a JmxAttribute annotation
     */
    protected void readJmxAttributeAnnotation(final Object target, final Method m) {
        JmxAttribute attributeAnnotation = m.getAnnotation(JmxAttribute.class);

        if (attributeAnnotation != null) {

            // The name without its get, set or is prefix becomes the attribute name: an annotated
            // getCount gives attribute Count, with setter setCount and getter getCount.
            String removedPrefix = removePrefix(m.getName());
            String prefix = getPrefix(m.getName());

            try {
                // Lookups go through methods rather than m, so an annotation on an interface or
                // superclass method describes whichever implementation registerMethod kept under
                // that name.
                Method setter = methods.get("set" + removedPrefix);
                Method getter = methods.get(prefix + removedPrefix);
                // The getter is always checked and the setter only when one exists; an attribute
                // with no set method is registered read-only.
                checkAccess(target, getter);
                if (setter != null)
                    checkAccess(target, setter);

                // an annotated setter does not register the attribute on its own
                if (m != setter)
                    attributes.put(removedPrefix, new MBeanAttributeInfo(removedPrefix, attributeAnnotation.desc(), getter, setter));

            } catch (IntrospectionException e) {
                // MBeanAttributeInfo throws IntrospectionException when the getter and setter
                // signatures do not form a consistent attribute; it is rethrown unchecked and then
                // wrapped by initializeBeanMethods.
                throw new IxdaRoRuntimeException("Could not create attribute info for method " + m.getName(), e);
            }
        }
    }

    /**
     * @return The children of this annotation MBean.
     */
    @Override
    public List<AnnotationMBean> getChildren() {
        return children;
    }

    /**
     * @return The underlying object this MBean monitors.
     */
    @Override
    public Object getUnderlying() {
        return target;
    }


    /**
     * Creates the annotated children MBean.
     *
     * @return The annotated children MBean.
     */
    @SuppressWarnings("unchecked")
    protected List<AnnotationMBean> createChildren() {
        List<AnnotationMBean> result = new LinkedList<>();

        for (Method f : childrenMethods) {
            Map<String, Object> childrenMap;
            try {
                // Each children method is invoked on the target with no arguments; the generic
                // cast is unchecked, so only a return value that is not a Map at all raises
                // ClassCastException.
                childrenMap = (Map<String, Object>) f.invoke(target);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new IxdaRoRuntimeException(
                        "Could not create list of children, could not invoke " + f + " on " + target + ".", e);
            } catch (ClassCastException e) {
                throw new IxdaRoRuntimeException(
                        "Could not create list of children, " + f + " does not return a Map<String, Object>.", e);
            }
            // A value that is itself a Map becomes a JmxNode child wrapping it, and an empty Map
            // yields no child; any other value becomes a child's target directly. Each child takes
            // this bean as parent, so its ObjectName extends this one's with the next node level
            // and it shares this bean's type formatters.
            for (Map.Entry<String, Object> childEntry : childrenMap.entrySet()) {
                if (childEntry.getValue() instanceof Map) {
                    Map group = (Map) childEntry.getValue();
                    if (!group.isEmpty()) {
                        AnnotationMBean node;
                        // Each new child reads its own annotations and builds its own children in
                        // its constructor, so the whole subtree is built from here.
                        node = new AnnotationMBean(childEntry.getKey(), this, new JmxNode(group));
                        result.add(node);
                    }
                } else {
                    result.add(
                            new AnnotationMBean(
                                    childEntry.getKey(),
                                    this,
                                    childEntry.getValue()
                            )
                    );
                }
            }
        }
        return result;
    }

    /**
     * Remove the get, set or is prefixes from the methodName
     *
     * @param methodName The name of the method
     * @return The name of the method without the prefix if any.
     */
    protected String removePrefix(String methodName) {
        // For example getCount and setCount give Count and isEnabled gives Enabled; a name with
        // none of these prefixes is returned whole.
        if (methodName.startsWith("get") || (methodName.startsWith("set")))
            return methodName.substring(3);
        else if (methodName.startsWith("is"))
            return methodName.substring(2);
        return methodName;
    }


    /**
     * Get the get set or is prefix from methodName
     *
     * @param methodName The name of the method
     * @return The prefix
     */
    protected String getPrefix(String methodName) {
        // Checked in the same order as removePrefix so both agree on the prefix; a name without
        // one gives "", making the getter lookup use the bare name.
        if (methodName.startsWith("get"))
            return "get";
        else if (methodName.startsWith("set"))
            return "set";
        else if (methodName.startsWith("is"))
            return "is";
        return "";
    }

    /**
     * Get the MBeanInfo for this DynamicMBean
     *
     * {@inheritDoc}
     */
    @Override
    public MBeanInfo getMBeanInfo() {

        // The info is rebuilt on each call, so it reflects the current attribute and operation
        // maps.
        MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];

        Constructor<?>[] classConstructors = getClass().getConstructors();
        // Class.getConstructors returns the public constructors in no specified order, so
        // whichever comes first is the one described.
        constructors[0] = new MBeanConstructorInfo("Constructs a " + getClass().getSimpleName() + " object", classConstructors[0]);

        // Sorting gives JMX clients an order that does not depend on HashMap iteration.
        MBeanAttributeInfo[] attributesArray = attributes.values().toArray(new MBeanAttributeInfo[0]);
        Arrays.sort(attributesArray, new MBeanAttributeComparator());

        MBeanOperationInfo[] operationsArray = operations.values().toArray(new MBeanOperationInfo[0]);
        Arrays.sort(operationsArray, new MBeanOperationComparator());

        return new MBeanInfo(getClass().getName(), getClass().getSimpleName() + " Monitor", attributesArray, constructors, operationsArray, null);

    }

    /**
     * DynamicMBean read access method
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException, ReflectionException {
        Object value = null;

        // Any registered method named get or is plus the attribute name is used, annotated or not;
        // for attribute Count, getCount is tried before isCount, and the method is invoked with no
        // arguments.
        Method m = methods.get("get" + attribute);

        if (m == null) {
            m = methods.get("is" + attribute);
        }


        if (m != null) {
            try {
                value = m.invoke(target);

            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new MBeanException(e, "Could not evaluate method.");
            }
        } else if (statistics != null && attribute.startsWith(MONITOR_OPERATION_PREFIX)
                && statistics.getAvailableStatistics().contains(attribute.substring(MONITOR_OPERATION_PREFIX.length()))) {
            // Reached only when no getter exists and the name is "Statistics - " followed by an
            // available statistic; for "Statistics - hits" the statistic hits is read.
            value = statistics.retrieveStatistic(attribute.substring(MONITOR_OPERATION_PREFIX.length()));
        } else {
            // An unknown attribute does not raise AttributeNotFoundException; it is logged and
            // null is returned.
            logger.log(Level.INFO, "Unknown attribute: {0}", attribute);
        }

        // The result passes through formatValue, so collections come back as Object arrays and
        // types with a registered formatter as formatted strings.
        return formatValue(value);
    }

    /*
     * DynamicMBean write access method
     * {@inheritDoc}
     */
    @Override
    public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException,
    InvalidAttributeValueException, MBeanException, ReflectionException {
        // Any registered set method with the matching name is invoked with the value as its single
        // argument; a type mismatch surfaces as an IllegalArgumentException wrapped in
        // MBeanException.
        final Method m = methods.get("set" + attribute.getName());
        if (m != null) {
            try {
                m.invoke(target, attribute.getValue());
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new MBeanException(e, "Could not evaluate method.");
            }
        } else {
            // A missing setter is only logged; no exception reaches the caller.
            logger.log(Level.INFO, "Attribute: {0} has no setter defined", attribute);
        }

    }

    /**
     * Method which invokes the corresponding action in the MBean.
     * {@inheritDoc}
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Object value;
        // Branch order matters: a name beginning with "Statistics - " that matches an available
        // monitor is handled here before annotated operations, so an annotated operation with such
        // a name is never called. This branch only enables that one monitor.
        if (statistics != null
            && actionName.startsWith(MONITOR_OPERATION_PREFIX)
            && statistics.getAvailableMonitors().contains(actionName.substring(MONITOR_OPERATION_PREFIX.length()))) {
            // Enable monitor
            String monitorName = actionName.substring(MONITOR_OPERATION_PREFIX.length());
            statistics.enable(monitorName);
            value = "The statistic '" + monitorName + "' has been successfully resettled";

        } else if (operations.containsKey(actionName)) {
            // The signature array is ignored; operations are keyed by name, so each name maps to
            // one Method.
            final Method method = methodByOperation.get(actionName);

            try {
                // The JMX params become the argument array; a count or type mismatch throws
                // IllegalArgumentException, handled below.
                value = method.invoke(target, params);
            } catch (Exception e) {
                // For exceptions other than InvocationTargetException, the message stays empty and
                // the reflection exception itself becomes the cause.
                Exception cause = e;
                String message = "";
                if (e instanceof InvocationTargetException) {
                    StringBuilder sb = new StringBuilder();
                    Throwable parentCause = e.getCause();
                    // The target's own exception becomes the cause only if it is an Exception; an
                    // Error leaves the InvocationTargetException as the cause.
                    if (parentCause instanceof Exception) {
                        cause = (Exception) parentCause;
                    }
                    // The message joins every message along the cause chain; a target throwing
                    // IllegalStateException "bad" caused by an IOException "disk" gives "bad\n
                    // Caused by: disk".
                    while (parentCause != null) {
                        sb.append(parentCause.getMessage());
                        parentCause = parentCause.getCause();
                        if (parentCause != null) {
                            sb.append("\n Caused by: ");
                        }
                    }
                    message = sb.toString();
                }

                MBeanException mbe = new MBeanException(
                        new Exception(message, cause), MessageUtil
                        .formMessage("An exception occurred when invoking {0} with parameters {1} on MBean {2}.",
                                actionName, Arrays.toString(params), getName()));

                logger.log(Level.WARNING, "", mbe);

                throw mbe;
            }

        } else if (statistics != null && actionName.equals(ENABLE_ALL_MONITORS_OPERATION)) {
            statistics.enableAll();
            value = "All statistics are enabled";
        } else if (statistics != null && actionName.equals(DISABLE_ALL_MONITORS_OPERATION)) {
            statistics.disableAll();
            value = "All statistics are disabled";
        } else if (actionName.equals(REFRESH_CHILDREN)) {
            refreshChildren();
            value = "The child MBean has been refreshed";
        } else if (actionName.equals(ENABLE_ALL_RECURSIVELY_MONITORS_OPERATION)) {
            enableAllStatisticsRecursively();
            value = "All statistics (including children's statistics) are enabled";
        } else if (actionName.equals(DISABLE_ALL_RECURSIVELY_MONITORS_OPERATION)) {
            disableAllStatisticsRecursively();
            value = "All statistics (including children's statistics) are disabled";
        } else { value = null; }

        // Unknown action names return null rather than throwing; every result, including the
        // status messages, goes through formatValue.
        return formatValue(value);
    }

    /**
     * Update the children of this MBean.
     */
    public synchronized void refreshChildren() {

        // Unregister old children
        if (server != null) {
            // Old children are unregistered only while this bean is registered, since unregister
            // throws IllegalStateException for a bean with no server.
            for (AnnotationMBean child : children) {
                child.unregister();
            }
        }

        // The list is cleared before createChildren runs, so a failure while creating leaves this
        // bean with no children.
        children.clear();

        // Compute new children
        children.addAll(createChildren());

        // Register new children
        if (server != null) {
            // New children are registered only when this bean already holds a server; otherwise
            // register picks them up later through its child loop.
            for (AnnotationMBean child : children) {
                child.register(server);
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     *
     * @see
     * com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring#register(javax.management.MBeanServer)
     */
    @Override
    public synchronized void register(final MBeanServer server) {
        try {
            int count = 0;
            // Each retry appends a counter to the original name, not to the previous attempt. For
            // example, com.ixdaro:node0=Cube is retried as com.ixdaro:node0=Cube(1), then
            // com.ixdaro:node0=Cube(2).
            final String originalName = objectName.getCanonicalName();
            boolean alreadyExist;

            do {
                try {
                    // On success objectName keeps the accepted name, which getObjectName and
                    // unregister use from then on; the children's names were fixed at their
                    // construction and are not changed.
                    server.registerMBean(this, objectName);
                    alreadyExist = false;
                } catch (InstanceAlreadyExistsException e) {
                    alreadyExist = true;

                    // Because the canonical name lists keys in lexical order, the counter lands on
                    // the last key's value: a typed root com.ixdaro:node0=Cube,type=cube is
                    // retried as com.ixdaro:node0=Cube,type=cube(1).
                    count++;
                    // Redefine the object name with (count)
                    objectName = new ObjectName(originalName + "(" + count + ")");
                    logger.log(Level.FINE, "A MBean with the same name {0} already exist in server {1}", new Object[]{
                            objectName, server});
                }

            } while (alreadyExist);

            // Persist the server instance for later calls to #unregister() and #refreshChildren()
            this.server = server;

            // Register all the child
            for (final AnnotationMBean child : children) {
                // Children are registered after this bean, each applying the same renaming on name
                // clashes.
                child.register(server);
            }

        } catch (Exception e) {
            // Any other failure is logged, not thrown; if it happens before registration succeeds,
            // server stays null and the bean counts as unregistered.
            logger.log(Level.SEVERE, "Issue while registering MBean {0} in server {1}", new Object[]{objectName,
                    server});
            logger.log(Level.SEVERE, "Underlying exception", e);
        }

    }

    /*
     * (non-Javadoc)
     *
     *
     * @see
     * com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring#unregister()
     */
    @Override
    public synchronized void unregister() {
        // unregister needs the server saved by register; calling it on a bean never registered, or
        // already unregistered, fails at once.
        if (server == null) {
            throw new IllegalStateException("Trying to unregister an MBean that has never been registered.");
        }
        try {
            // Unregister all the children
            for (final AnnotationMBean child : children) {
                // Children are removed depth first before this bean.
                child.unregister();
            }

            server.unregisterMBean(objectName);
            // Clearing server marks the bean unregistered, so a later refreshChildren leaves the
            // JMX server alone and a second unregister throws.
            server = null;

        } catch (Exception e) {
            // A failure is logged, not rethrown; steps after the failing one are skipped, so
            // server may stay set.
            logger.log(Level.SEVERE, "Issue while unregistering MBean {0} from server {1}", new Object[]{objectName,
                    server});
            logger.log(Level.SEVERE, "Underlying exception", e);
        }

    }

    /**
     * Recursively enable all statistics, including children's ones.
     */
    public void enableAllStatisticsRecursively() {
        // Preorder walk: this bean's statistics first, then each child's subtree; beans without
        // statistics are passed over but their children are still visited.
        if (statistics != null){
            statistics.enableAll();
        }
        if (children != null) {
            for (AnnotationMBean child : children)
                child.enableAllStatisticsRecursively();
        }
    }

    /**
     * Recursively disable all statistics, including children's ones.
     */
    public void disableAllStatisticsRecursively() {
        // Same walk as enableAllStatisticsRecursively, disabling instead.
        if (statistics != null)
            statistics.disableAll();
        for (AnnotationMBean child : children)
            child.disableAllStatisticsRecursively();
    }

}
