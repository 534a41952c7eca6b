/*
 * Finds the simulator communication implementation by reflection and caches it as a shared handle,
 * publishing it only once it reports a live connection. Callers get the shared instance from
 * getSimCommunicator, and then inSimTomcat and isSimAuthorized both go through
 * getSimComImplHandle, which holds a lock while loading or re-checking. All state is static:
 * loadedHandle keeps the created object so reflection runs once, SimComImplHandle holds it once it
 * is connected, and emittedError stops failure warnings from repeating.
 */
package com.hp.amgr.ui.sim2.sim;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class
SimCommunicator
{
    static Logger logger = Logger.getLogger("am.ui");

    public static final String vManToolName = "VSE Management View";
    public static final String aMgrToolName = "Application Discovery";

    /**
     * Set only after isSimConnected returns true; once it is non-null, it is returned without
     * testing the connection again.
     */
    private static SimComImpl SimComImplHandle = null;
    /**
     * The instance created by reflection, kept even while not connected so that later calls only
     * re-test the connection.
     */
    private static SimComImpl loadedHandle = null;
    private static SimCommunicator singleton = null;
    private static Object mutex = new Object();
    /**
     * Shared by all four failure cases, so only the first warning of any kind is logged; cleared
     * once a connected handle is obtained.
     */
    private static boolean emittedError = false;

    private void
    SimCommunicator()
    {
    }

    /**
     * return a SimCommunicator object
     * @return SimCommunicator
     */
    public static synchronized SimCommunicator
    getSimCommunicator()
    {
        // The method is synchronized, so two first callers cannot each create an instance.
        if (singleton == null)
        {
            logger.info("new SimCommunicator");
            singleton = new SimCommunicator();
        }
        return singleton;
    }

    /**
     * if tomcat container is in sim
     * @return true if tomcat container is in sim
     */
    public boolean
    inSimTomcat()
    {
        return (getSimComImplHandle() != null);
    }

    /**
     * return simComImpl
     * @return SimComImpl
     */
    public static SimComImpl
    getSimComImplHandle()
    {
        synchronized(mutex)
        {
            // While no connected handle exists, every call runs loadSimComImpl again, so a
            // simulator that connects later is picked up on the next call.
            if (SimComImplHandle == null)
            {
                loadSimComImpl();
                if (SimComImplHandle != null)
                {
                    emittedError = false;
                }
            }
            return SimComImplHandle;
        }
    }

    // load SimComImpl and check if it can communicate with SIM
    private static void
    loadSimComImpl()
    {
        // An instance already exists, so only re-test its connection; returning here avoids
        // repeating the reflection.
        if (loadedHandle != null)
        {
            if (loadedHandle.isSimConnected())
            {
                SimComImplHandle = loadedHandle;
            }
            return;
        }
        try
        {
            Class simComImplClass = Class.forName("com.hp.amgr.ui.sim2.sim.SimComImpl");
            if (simComImplClass != null)
            {
                try
                {
                    Object simComImplObj = simComImplClass.newInstance();
                    if (simComImplObj instanceof SimComImpl)
                    {
                        loadedHandle = (SimComImpl)simComImplObj;
                        if (loadedHandle != null)
                        {
                            if (loadedHandle.isSimConnected())
                            {
                                SimComImplHandle = loadedHandle;
                            }
                        }
                    }
                }
                catch (IllegalAccessException e)
                {
                    if (!emittedError)                    
                    {
                        logger.warning("Illegal access on SimComImpl class.");
                        emittedError = true;
                    }
                }
                catch (InstantiationException e)
                {
                    if (!emittedError)
                    {
                        logger.warning("Can not instantiate SimComImpl class.");
                        emittedError = true;
                    }
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
            if (!emittedError)
            {
                logger.warning("SimComImpl class not defined. SIM not installed.");
                emittedError = true;
            }
        }
        catch (ClassNotFoundException e)
        {
            if (!emittedError)
            {
                logger.warning("SimComImpl class not found. SIM not installed.");
                emittedError = true;
            }
        }
    }

    /**
     * check if application manager is authorized in sim
     * @param logonToken
     * @param toolName
     * @param request
     * @return true if sim is authorized
     */
    public boolean
    isSimAuthorized(String logonToken, String toolName, HttpServletRequest request)
    {
        // Returns false when the class is missing, cannot be instantiated, or is not connected.
        if (getSimComImplHandle() != null)
        {
            return SimComImplHandle.isSimAuthorized(logonToken, toolName, request);
        }
        else
        {
            return false;
        }
    }
}
