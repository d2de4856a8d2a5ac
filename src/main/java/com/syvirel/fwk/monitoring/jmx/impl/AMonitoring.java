package com.syvirel.fwk.monitoring.jmx.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * <p>
 * This class is a generic monitoring class.
 * </p>
 */
public abstract class AMonitoring implements DynamicMBean {

    /**
     * Internal logger for debugging purposes.
     */
    static final Logger logger = MessagesComposer.getLogger(AMonitoring.class);

    /**
     * Package name.
     */
    public static final String PACKAGE_NAME = "com.ixdaro";

    /**
     * <p>
     * The default type formatters map maps a class of object (e.g. {@link String}) with a
     * {@link IFormatter} which retains the way the value should be formatted.
     * </p>
     * <p>
     * <b> This static field is mutable and changes to it can affect monitoring tools such as JConsole. </b>
     * </p>
     */
    public final static Map<Class<?>, IFormatter> DEFAULT_TYPE_FORMATTERS = new HashMap<>();

    /**
     * Prefix of the statistics operations and attributes.
     */
    public static final String MONITOR_OPERATION_PREFIX = "Statistics - ";

    /**
     * Operation enabling all the statistics.
     */
    public static final String ENABLE_ALL_MONITORS_OPERATION = "Statistics - ENABLE ALL";

    /**
     * Operation disabling all the statistics.
     */
    public static final String DISABLE_ALL_MONITORS_OPERATION = "Statistics - DISABLE ALL";

    /**
     * Operation refreshing the underlying MBeans.
     */
    public static final String REFRESH_CHILDREN = "Refresh underlying MBeans";

    /**
     * Operation enabling all the statistics, including the children's ones.
     */
    public static final String ENABLE_ALL_RECURSIVELY_MONITORS_OPERATION = "Statistics - ENABLE ALL RECURSIVELY";

    /**
     * Operation disabling all the statistics, including the children's ones.
     */
    public static final String DISABLE_ALL_RECURSIVELY_MONITORS_OPERATION = "Statistics - DISABLE ALL RECURSIVELY";

    /**
     * Name of the statistics enabled flag.
     */
    protected static final String STATISTICS_IS_ENABLED = "Statistics-isEnabled";

    /**
     * The empty string.
     */
    protected static final String EMPTY_STRING = "";

    /**
     * Static code which initializes the default uniform formatters.
     */
    static {
        // The key is the exact runtime class. formatValue looks formatters up with getClass(), so
        // only values whose class is exactly IAgent.State use this formatter.
        DEFAULT_TYPE_FORMATTERS.put(IAgent.State.class, new IFormatter() {

            /**
             * Generated identifier
             */
            private static final long serialVersionUID = 4982751012151217321L;

            /*
             * (non-Javadoc)
             *
             * @see com.syvirel.fwk.format.IFormatter#getType()
             */
            @Override
            public String getType() {
                return "STATE_FORMATTER";
            }

            /*
             * (non-Javadoc)
             *
             * @see com.syvirel.fwk.format.IFormatter#format(java.lang.Object)
             */
            @Override
            public String format(Object object) {

                // A null state renders as the empty string rather than "null".
                if (object == null) {
                    return EMPTY_STRING;
                }

                IAgent.State state = (IAgent.State) object;

                switch (state) {
                    case INIT:
                        return "INIT";
                    case NONE:
                        return "NONE";
                    case PAUSED:
                        return "PAUSED";
                    case STARTED:
                        return "STARTED";
                    case STOPPED:
                        return "STOPPED";
                    default:
                        // Reached only by constants not listed above, which fall back to
                        // toString().
                        return object.toString();
                }
            }
        });
    }

    /**
     * Name of the MBean.
     */
    private final String name;

    /**
     * Monitoring depth.
     * <p>
     * The depth of the monitoring in the tree. For instance, if the tree contains only a parent and
     * its son then the depth of the parent monitoring is 0 and the depth of the son is 1.
     * </p>
     */
    private final int depth;

    /**
     * <p>
     * Type of the MBean
     * </p>
     */
    protected final String type;

    /**
     * Statistics attribute, "null" means no statistics is associated with this MBean.
     */
    protected IStatistics statistics = null;

    /**
     * <p>
     * Unique identification name in the JMX Server of this MBean
     * </p>
     * <p>
     * The name is constructed via the method {@link #getCurrentName(ObjectName)} of this class. When
     * the MBean is added in a hierarchical context (with a parent), the name starts with the name of
     * the parent.
     * </p>
     */
    protected ObjectName objectName;

    /**
     * <p>
     * The JMX Server instance to use to handle this MBean instance
     * </p>
     * <p>
     * When this value is not null, it means that the MBean was registered on a JMX Server.
     * </p>
     */
    protected MBeanServer server;

    /**
     * <p>
     * The map describing the type formatters, that means for the specific types, the formatter that
     * should be used to render the specific object of this type.
     * </p>
     * <p>
     * This map is just a reference to one {@link Map} instance, shared with the parent monitoring or
     * the {@link #DEFAULT_TYPE_FORMATTERS} unless a specific map was provided.
     * </p>
     */
    private final Map<Class<?>, IFormatter> typeFormatters;

    /**
     * <p>
     * Constructor of the generic monitoring instance.
     * </p>
     * <p>
     * This constructor is protected to force the use of the constructor defined in subclasses. When
     * the provided type formatters map is null, it uses the one provided by the parent monitoring
     * object via the method {@link #getTypeFormatters()}, or the {@link #DEFAULT_TYPE_FORMATTERS} if
     * there is no parent.
     * </p>
     *
     * @param name
     *            of this {@link AMonitoring} instance
     * @param type
     *            of this {@link AMonitoring} instance
     * @param parent
     *            of this {@link AMonitoring} instance
     * @param typeFormatters
     *            map to use to render the objects of the specific types, can be null to use the
     *            parent's map or the default one
     */
    protected AMonitoring(String name, String type, AMonitoring parent, Map<Class<?>, IFormatter> typeFormatters) {

        this.name = name;
        // Root monitors have depth 0 and each level adds one. For example, a grandchild has depth
        // 2, which becomes the node2 key of its name.
        this.depth = parent == null ? 0 : (parent.getDepth() + 1);
        this.type = type;
        // With no explicit map, the whole tree shares one map instance: the parent's, or
        // DEFAULT_TYPE_FORMATTERS at the root. A put on any of them is seen by every monitor that
        // shares it.
        this.typeFormatters = typeFormatters == null
                ? (parent == null ? DEFAULT_TYPE_FORMATTERS : parent.getTypeFormatters())
                : typeFormatters;

        // name, depth and type must be assigned before this call, because getCurrentName builds
        // the name from them through getNameSuffix and getTypedSuffix. Those methods can be
        // overridden, and an override runs before any subclass field is initialized.
        try {
            objectName = getCurrentName(parent == null ? null : parent.getObjectName());
        } catch (IxdaRoException e) {
            throw new IxdaRoRuntimeException("Could not get object name.", e);
        }
    }

    /**
     * Returns the name of this MBean.
     *
     * @return the name of this MBean
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Get the complete name of this {@link AMonitoring}
     * </p>
     * <p>
     * The name is an internal name that can be different to the simple name of this monitoring object.
     * </p>
     *
     * @return the complete name of this monitoring
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * <p>
     * The depth of the monitoring in the tree. For instance, if the tree contains only a parent and
     * its son then the depth of the parent monitoring is 0 and the depth of the son is 1.
     * </p>
     *
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * <p>
     * The type formatters that should be used to render the objects of the given types.
     * </p>
     * <p>
     * This method in the generic {@link AMonitoring} returns the {@link #typeFormatters} field.
     * </p>
     *
     * @return the map used to render the objects of the specific types
     */
    public Map<Class<?>, IFormatter> getTypeFormatters() {
        return typeFormatters;
    }

    /**
     * <p>
     * Format the value passed as parameter according to the {@link Map} of type formatters.
     * </p>
     * <ul>
     * <li>For non collection objects, this method will return the instance passed as argument if no
     * {@link IFormatter} is found and the formatted {@link String} if found one.</li>
     * <li>For {@link Collection} objects and arrays, each element is formatted the same way.</li>
     * </ul>
     *
     * @param value
     *            to format
     * @return the formatted value
     */
    protected Object formatValue(Object value) {

        // Read through the getter so that subclasses overriding getTypeFormatters are honoured.
        Map<Class<?>, IFormatter> typeFormatters = getTypeFormatters();
        Object formattedValue;

        if (value != null) {

            if (value instanceof Collection<?>) {

                // A collection becomes a new Object[] of the same size. Null elements stay null at
                // their index, and elements with no formatter are kept as they are.
                @SuppressWarnings("unchecked")
                Collection<Object> valueAsCollec = (Collection<Object>) value;
                Object[] values = new Object[valueAsCollec.size()];
                int i = 0;
                for (Object o : valueAsCollec) {
                    if (o != null) {
                        IFormatter formatter = typeFormatters.get(o.getClass());
                        if (formatter != null) {
                            values[i] = formatter.format(o);
                        } else {
                            values[i] = o;
                        }
                    }
                    i++;
                }
                formattedValue = values;
            } else if (value instanceof Object[]) {

                // An array is formatted in place and returned, unless a formatted value does not
                // fit its component type, in which case formatting continues in an Object[] copy.
                Object[] valueAsArray = (Object[]) value;
                for (int i = 0; i < valueAsArray.length; i++) {
                    Object o = valueAsArray[i];
                    if (o != null) {
                        IFormatter formatter = typeFormatters.get(o.getClass());
                        if (formatter != null) {
                            Object formatted = formatter.format(o);
                            if (!valueAsArray.getClass().getComponentType().isInstance(formatted)) {
                                valueAsArray = Arrays.copyOf(valueAsArray, valueAsArray.length, Object[].class);
                            }
                            valueAsArray[i] = formatted;
                        }
                    }
                }
                formattedValue = valueAsArray;
            } else {
                // Lookup is by exact class, so an instance of a subclass of a registered type is
                // returned unformatted.
                IFormatter formatter = typeFormatters.get(value.getClass());
                if (formatter != null) {
                    formattedValue = formatter.format(value);
                } else {
                    formattedValue = value;
                }
            }
        } else {
            formattedValue = null;
        }

        return formattedValue;
    }

    /*
     * (non-Javadoc)
     *
     *
     * @see
     * javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    @Override
    public synchronized void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    }

    /*
     * (non-Javadoc)
     *
     *
     * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
     */
    @Override
    public synchronized AttributeList setAttributes(AttributeList attributes) {

        return null;
    }

    /*
     * (non-Javadoc)
     *
     *
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    @Override
    public synchronized AttributeList getAttributes(String[] attributes) {

        if (attributes == null) {
            throw new RuntimeException("attributes[] can not be null");
        }
        // An empty array gives an empty list.
        final AttributeList attributeList = new AttributeList(attributes.length);

        // A failing attribute is logged and left out, so the result can hold fewer entries than
        // were requested. Successful entries keep the request order.
        for (final String attribute : attributes) {
            try {
                Object value = getAttribute(attribute);
                attributeList.add(new Attribute(attribute, value));
            } catch (Exception e) {
                logger.log(Level.WARNING, "An exception has been thrown when retrieving an attribute.", e);
            }
        }

        return attributeList;
    }

    /**
     * This method build the name suffix corresponding to the depth of the object and it's name.
     * <p>
     * The ObjectName format follows the following recommendations:
     * <ul>
     * <li>
     * the key id is the corresponding depth of the current object.</li>
     * <li>
     * the key value is the clean objectName corresponding to the name of the object.</li>
     * <li>
     * no type property</li>
     * </ul>
     *
     * @return the name suffix
     */
    protected String getNameSuffix() {
        // Example: depth 1 and name "a:b" give node1="a:b".
        return ("node" + depth) + "=" + cleanObjectName(name);
    }

    /**
     * This method builds the typed suffix if it exists.
     *
     * @see {@link #AMonitoring(String, String, AMonitoring, Map)}
     * @return the type name suffix
     */
    protected String getTypedSuffix() {
        // A null or empty type adds no type key to the name.
        return (type == null || type.isEmpty()) ? "" : "type=" + type;
    }

    /**
     * Build an {@link IDynamicMonitoring} MBean as a child of the current object.
     *
     * @param name
     *            of the child
     * @param parent
     *            MBean that will contain the child
     * @param underlying
     *            object
     * @return The constructed child MBean
     */
    protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {

        return new BasicMBean<>(name, parent, underlying);
    }

    /**
     * <p>
     * Build the name with the key property representing the position of the monitoring in the tree
     * named <code>node#</code> and a type if and only if the type has been defined. The name of the
     * parent, if any, is used as prefix.
     * </p>
     * <p>
     * This method is called in the constructor of {@link AMonitoring}.
     * </p>
     *
     * @param parentName
     *            the parent {@link ObjectName}
     *
     * @return the {@link AMonitoring} name built
     * @throws IxdaRoException
     *             when the name is malformed (or one of its components)
     */
    protected ObjectName getCurrentName(ObjectName parentName) throws IxdaRoException {
        try {
            // Example: a root named "Cube" of type "cube" gets
            // com.ixdaro:node0=Cube,type=cube. Its untyped child "Part" gets the parent's
            // canonical name followed by ",node1=Part".
            String typedSuffix = getTypedSuffix();
            String scope = typedSuffix.equals("") ? "" : "," + typedSuffix;
            if (parentName == null) {
                return new ObjectName(PACKAGE_NAME + ":" + getNameSuffix() + scope);
            }

            // getCanonicalName orders key properties alphabetically, so this prefix can list the
            // keys in a different order from the parent's original name.
            ObjectName prefix = parentName;
            if (!scope.equals("") && parentName.getKeyProperty("type") != null) {
                Hashtable<String, String> keys = new Hashtable<>(parentName.getKeyPropertyList());
                keys.remove("type");
                prefix = new ObjectName(parentName.getDomain(), keys);
            }
            return new ObjectName(prefix.getCanonicalName() + "," + getNameSuffix() + scope);

        } catch (Exception e) {
            // Any failure, including MalformedObjectNameException, is wrapped here, and the
            // constructor rethrows it unchecked.
            throw new IxdaRoException("Malformed name.", e);
        }

    }

    /**
     * <p>
     * Ensure that the monitor name is compatible with JMX constraints. In particular monitor names can not contain
     * special characters ( *, ?, :, ...).
     * </p>
     * <p>
     * If the input string contains such characters, it is enclosed in double quotes to override JMX constraints
     * and the characters that need it are escaped.
     * </p>
     *
     * @param name the input string
     * @return the clean <code>ObjectName</code> value
     */
    public static String cleanObjectName(String name) {
        // Search for special characters ( *, ?, "...)
        if (name.indexOf('\\') >= 0 || name.indexOf('"') >= 0 || name.indexOf('?') >= 0 || name.indexOf(',') >= 0
                || name.indexOf(':') >= 0 || name.indexOf('*') >= 0 || name.indexOf('\n') >= 0
                || name.indexOf('=') >= 0) {
            // Inside a quoted value ',', ':' and '=' are allowed as they are, so only backslash,
            // quote, '*', '?' and newline are escaped. Example: x*y becomes "x\*y", with the
            // surrounding quotes.
            return "\""
                    + name.replace("\\", "\\\\").replace("\"", "\\\"").replace("*", "\\*").replace("\n", "\\\\n")
                            .replace("?", "\\?")
                    + "\"";
        }

        return name;
    }

}
