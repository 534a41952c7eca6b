package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Picks a screen from the "v" parameter. Only "uaohs" and "aohs" are known; anything else gets the
 * error screen.
 */
public class SimServlet
 extends Servlet {

    public void doGet( HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doAny(request, response,"get");
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doAny(request, response,"post");
    }

    private void doAny( HttpServletRequest request, HttpServletResponse response,String how)
        throws ServletException, IOException
    {
        logTop("SimServlet "+how, request);
        SimScreen screen = null;
        
        try {
            
            String view = request.getParameter("v");
            // A missing or empty view falls back to "aohs".
            if ( (view==null)||(view.length()<1) ) {
                view = "aohs"; // default view
            }

            PrintWriter out = response.getWriter();
            Parms parmsIn = new Parms( request.getParameterMap() );
            Parms parmsOut = new Parms();
            HttpSession session = request.getSession();

            // view list/dispatch 
            if (view.equals("uaohs")) { // test tab
                screen = new ApptabOneHostScreen(out, parmsIn, parmsOut, session);
            } else if (view.equals("aohs") ) {
                // when first time logging in, there wont be a nodename parameter, so we assume we are going to
                // build the mainscreen for the user.
                String hostShortname = parmsIn.get1("nodeName");
                // No nodeName gives the default screen of ApptabOneHostScreen.
                if (hostShortname == null) {
                    screen = new ApptabOneHostScreen(out, parmsIn, parmsOut, session);
                } else {
                  // ok there is a nodename parameter, but we could have a list or a single host
                  Ukey[] hosts = data.getMatchHosts(hostShortname);
                  // null means no match. Exactly one match opens that host; any other non-null
                  // result, including an empty array, shows the host list.
                  if (hosts != null) {
                    // if there is only one host, well get the screen for just that host
                    if (hosts.length == 1) {
                        screen = new ApptabOneHostScreen(  out, parmsIn, parmsOut, session, hosts[0]);
                    } else {
                        // this host name matched more than one host so show me the list
                        screen = new ApptabHostScreen(out, parmsIn, parmsOut, session,hosts);
                    }
                  } else {
                    // The host name is passed unescaped; SimErrorScreen escapes it when printing.
                    screen = new SimErrorScreen(out, parmsIn, parmsOut, session, "no host named \""+hostShortname+"\"");
                  }
                }
            } else {
                // error unknown view
                String message = "unknown or missing view=\""+view+"\"";
                screen = new SimErrorScreen(out, parmsIn, parmsOut, session, message);
            }

            // Request-driven updates run before any output, so the page printed next reflects
            // them.
            screen.preprint(); // <-- any logic that goes before the html

            response.setContentType("text/html");
            
            screen.print();

        } catch( Exception e) {
            logger.severe("SimServlet.doAny() caught "+e);
            e.printStackTrace(System.err);
        }
        // Outside the try, so the timing line is logged even after a caught exception.
        logBottom();
        
    }

}
