/*
 * Lazily chooses and caches the single process-wide data object. getData first loads DataClient by
 * reflection, then DataServer, calls that class's static no-argument getInstance, and sets the
 * client or server flag for whichever succeeded. getClass and getInstance turn failures into null
 * so getData can fall through to the next candidate, and the process exits if neither works.
 * isServer and isClient report false until getData has been called.
 */
package com.hp.amgr.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 *
 *  This class provides access to the top-level data object.
 *
 */

public abstract class Data
        extends Accessor {

    static Logger      logger = Logger.getLogger("am.data");

    static DataInterfaceThick data = null;
    static boolean server = false;
    static boolean client = false;

    public static boolean isServer() { return server; }
    public static boolean isClient() { return client; }

    public static DataInterfaceThick getData() {
        // Once an instance is cached, later calls return it without touching the flags.
        if (data != null)
            return(data);

        Class klass = null;
        klass = getClass("com.hp.amgr.core.DataClient");
        if (klass == null) { // fall through
        } else {
            // The client is tried first, so when both classes load and both return an instance,
            // the process runs as a client.
            data = getInstance(klass);
            if (data != null) {
                logger.info("data is data client");
                client = true;
                return(data);
            }
        }

        klass = getClass("com.hp.amgr.core.DataServer");
        if (klass == null) { // fall through
        } else {
            data = getInstance(klass);
            if (data != null) {
                logger.info("data is data server");
                server = true;
                return(data);
            }
        }

        logger.severe("failed to create a data instance");
        // Exit status 1 ends the JVM; the following return exists only to satisfy the method's
        // return type.
        System.exit(1);
        return(null);
    }
    
    /**
     * Returns null instead of throwing when the class cannot be loaded, letting getData move on to
     * the next name.
     */
    private static Class getClass(String name) {
        logger.fine("try loading "+name);
        Class klass = null;
        try {
            klass = Class.forName(name);
        } catch (Exception e) { 
            logger.fine("try loading "+name+" caught "+e);
            klass = null;
        }
        return(klass);
    }

    private static DataInterfaceThick getInstance(Class klass) {
        Method method = null;
        try {
            // A null parameter-type array selects the no-argument getInstance.
            Class[] parmTypes = null;
            method = klass.getMethod("getInstance",parmTypes);
        } catch (NoSuchMethodException e) { 
            logger.severe("failed to get method getInstance "+e);
            method = null;
            return(null);
        }

        DataInterfaceThick data = null;
        try {
            Object[] args = null;
            // The null receiver requires getInstance to be static, and its result must be a
            // DataInterfaceThick for the cast to succeed.
            data = (DataInterfaceThick) method.invoke(null,args);
        } catch (InvocationTargetException e) { 
            logger.severe("failed to invoke method getInstance "+e);
            data = null;
            return(null);
        } catch (IllegalAccessException e) { 
            logger.severe("failed to invoke method getInstance "+e);
            data = null;
            return(null);
        }

        return(data);
    }

    /**
     * Protected so that only subclasses can construct it.
     */
    protected Data() { super(); }

}
