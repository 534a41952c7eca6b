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

    String name = null;
    String from = null;
    String parameters = null;
    long startTime = 0;
    long endTime = 0;

    protected void logTop(String name, HttpServletRequest request) {
        this.name = name;
        // who
        from = "";
        from += request.getRemoteHost();
        from += " " + request.getRemoteAddr();
        // what
        parameters = "";
        Enumeration enu = null;
        try {
            enu = request.getParameterNames();
        } catch(Exception e) {
            logger.warning("caught "+e+" for "+request);
        }
        while( enu.hasMoreElements() ) {
            String key = (String)enu.nextElement();
            String value = request.getParameter(key);
            parameters += " " + key + "=" + value;
        }
        logger.info(name + " " + from + " " + parameters);
        startTime = System.currentTimeMillis();
    }

    protected void logBottom() {
        endTime = System.currentTimeMillis();
        logger.info(name + " " + from + " " + parameters + " took " + (endTime - startTime) + "ms");
    }

    public void destroy() {
        DataClient.notifyIdlerShouldExit();
        logger.warning("servlet going out of scope");
    }

}
