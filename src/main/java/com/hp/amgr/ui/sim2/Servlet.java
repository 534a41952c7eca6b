/*
 * Abstract base for the UI servlets: each instance holds the shared data interface and logs every
 * request at start and end. logTop records who asked and with which parameters, and stores the log
 * line and start time in thread-locals. logBottom reads both back on the same thread to log the
 * elapsed time. destroy tells the data client's idler to exit when the servlet is taken out of
 * service.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataClient;
import com.hp.amgr.core.DataInterfaceThin;

import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public abstract class  Servlet
    extends HttpServlet {

    static Logger logger = Logger.getLogger("am.ui");
    // locally needed data
    protected final DataInterfaceThin data = Data.getData();
    protected final boolean debug = false;

    // the request's log line and start time, per request thread
    final ThreadLocal<String> logLine = new ThreadLocal<String>();
    /**
     * Thread-local because one servlet instance serves many request threads at once; a shared
     * field would mix timings.
     */
    final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    /**
     * Must run before logBottom on the same thread; it sets both thread-locals that logBottom
     * reads.
     */
    protected void logTop(String name, HttpServletRequest request) {
        // who
        String from = "";
        from += request.getRemoteHost();
        from += " " + request.getRemoteAddr();
        // what
        String parameters = "";
        Enumeration enu = null;
        try {
            enu = request.getParameterNames();
        } catch(Exception e) {
            logger.warning("caught "+e+" for "+request);
        }
        while( enu.hasMoreElements() ) {
            String key = (String)enu.nextElement();
            String value = request.getParameter(key);
            // Only the first value of each parameter is logged, since getParameter returns one
            // value.
            parameters += " " + key + "=" + value;
        }
        logger.info(name + " " + from + " " + parameters);
        logLine.set(name + " " + from + " " + parameters);
        startTime.set(System.currentTimeMillis());
    }

    /**
     * If logTop did not run first on this thread, startTime.get() returns null and unboxing it
     * throws.
     */
    protected void logBottom() {
        long endTime = System.currentTimeMillis();
        logger.info(logLine.get() + " took " + (endTime - startTime.get()) + "ms");
    }

    /**
     * Called by the servlet container at shutdown or undeploy.
     */
    public void destroy() {
        DataClient.notifyIdlerShouldExit();
        logger.warning("servlet going out of scope");
    }

}
