package com.syvirel.fwk.monitoring.jmx.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * <p>
 * Monitoring that wraps an object instance.
 * </p>
 */
public class BasicMBean<TypeT> extends ADynamicMonitoring<TypeT> {

    /**
     * Internal logger for debugging purposes.
     */
    protected static final Logger logger = Logger.getLogger(BasicMBean.class.getName());

    /**
     * Creates the MBean for the object instance.
     *
     * @param name
     *            of the MBean when registered in a JMX server
     * @param parent
     *            in the monitoring hierarchy
     * @param underlying
     *            The object to monitor with this MBean
     */
    public BasicMBean(String name, ADynamicMonitoring<?> parent,
            TypeT underlying) {
        // An empty type means the object name gets no type key.
        super(name,"", parent, underlying);
    }

    /*
     * (non-Javadoc)
     *
     * @see ADynamicMonitoring#doGetAttribute(java.lang.String)
     */
    @Override
    protected synchronized Object doGetAttribute(String attribute) {

        // Every attribute reads as null for this wrapper.
        return null;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * ADynamicMonitoring#doInvoke(java.lang.String,
     * java.lang.Object[], java.lang.String[])
     */
    @Override
    protected Object doInvoke(String actionName, Object[] params,
            String[] signature) throws MBeanException, ReflectionException {

        // Any action returns this fixed text without touching the underlying object.
        return "operation executed successfully";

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
        try {
            // Keep a reference on the underlying object before super.unregister() is called
            // we need this instance if we want to close it later
            TypeT underlying = getUnderlying();

            // unregister all the beans (children recursively in the subtree)
            super.unregister();

            // If it is a closeable, call close() to release the underlying resources
            if(underlying instanceof AutoCloseable) {
            	((AutoCloseable)underlying).close();
            }
        } catch (Exception e) {
            // Failures, including those from close(), are logged at FINER only and never reach the
            // caller.
            logger.log(Level.FINER, e, () -> "Unexpected error happened while unregistering Bean:" + getName());
        }
    }
}
