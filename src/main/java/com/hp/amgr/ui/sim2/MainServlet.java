/*
 * Serves every GET and POST for the UI through one path: doAny reads a view code from the "v"
 * parameter, checks SIM authorization, builds the matching Screen with findView, and lets that
 * screen write the HTML page. When authorization is enabled, the user's level is stored as
 * "adPermissions" in the input Parms, the same object that is then passed to the screen. A screen
 * may hand off to a forward screen. preprint runs before any headers are set, so that hand-off is
 * decided before output starts. Loading the class stops the JVM unless headless mode is on.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.sim.SimCommunicator;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Logging;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Tomcat-compatible servlet, one per AM
 */

public class MainServlet extends Servlet {

    static{
	Logging.initServer("ui");
	
	String headLess = System.getProperty("java.awt.headless");
	
	// Only the exact string "true" passes. A missing property or any other value, such as "TRUE",
	// stops the whole JVM with status 1, not just this servlet.
	if ( headLess == null || !headLess.equals("true") ) {
	    logger.severe("headless value not set, please restart tomcat server with: -Djava.awt.headless=true");
	    // exit because otherwise we run out of threads
	    System.exit(1);
	}
	logger.info("AM ui");
    }
    
    /**
     * checks if in simTomcat and if simauthorization is enabled
     * @return true if simauthorization is enabled, otherwise false
     */
    
    private boolean simAuthorizationEnabled(SimCommunicator simComInstance){
    	// Authorization is enabled only when all three hold: a communicator exists, the code runs
    	// inside the SIM Tomcat, and the "sim.authentication" property is exactly "1". Any other
    	// value, such as "0" or "true", disables it.
    	if( simComInstance == null )
    		return false;
    	if ( !simComInstance.inSimTomcat() )
    	    return false;

		com.hp.amgr.core.Properties properties =
			com.hp.amgr.core.Properties.getProperties();
		String authenticate = 
			properties.getProperty("sim.authentication");
		if ( authenticate.equals( "1" ) ) {
			return true;		 
		}else{
		    return false;
		}
    }
    
    /**
     * check SIM 
     * @return true if authorized to run the App (always true when not in Sim Tomcat)
     */
    private boolean isSimAuthorized(Parms parms,
				    HttpServletRequest request, String view
				    ) {
    	SimCommunicator simComInstance;
    	simComInstance = SimCommunicator.getSimCommunicator();

    	//check if sim authorization is enabled 
		if ( simAuthorizationEnabled(simComInstance) == false ) {
		    // With authorization off, every user gets read-write permission and is let through,
		    // whatever view is asked for.
		    parms.set("adPermissions", "rw");
		    return true;
		}

		/* ask SIM if user with "soapLogonToken" is authorized to access U2 screen */

		/* first check whether the person has "Application Discovery RW" authorization, 
		 * and if not, then check whether the person has "Application Discovery" authorization  
		 */
		
		String ad_rw_toolname = "Application Discovery RW";
		String ad_r_toolname = "Application Discovery";
		
		boolean is_rw_auth = false;
		boolean is_r_auth = false;
	    // Without a "soapLogonToken" parameter no SIM call is made. Both flags stay false, so
	    // access is denied and permissions are left empty.
	    String logonToken = parms.get1("soapLogonToken");
		if (logonToken != null) {
		    is_rw_auth = simComInstance.isSimAuthorized(logonToken, ad_rw_toolname, request);
		    // The read-only tool is checked only when read-write is refused. A read-write grant
		    // counts as read access too, which saves a second SIM call.
		    if (is_rw_auth==false) {
		        is_r_auth = simComInstance.isSimAuthorized(logonToken, ad_r_toolname, request);		        
		    } else {
		    	is_r_auth = true; 
		    }
		}
		
		boolean has_access = (is_rw_auth | is_r_auth);
		if ( !has_access ) {
			// Denials are logged through the core SimCommunicator, a different class from the sim
			// package communicator used for the checks above.
			com.hp.amgr.core.SimCommunicator.getSimCommunicator().postSecurityLogMessage
				("Application Discovery UI authorization check returns not-authorized");
		}
		
		String val = "";
		
		// Example: read-write refused but read granted gives has_access true and adPermissions
		// "r". Both refused gives false and an empty string, which is still stored, so the Parms
		// handed to the error screen carry it.
		if (is_rw_auth) {
			val = "rw";
		} else if (is_r_auth) {
			val = "r";
		}
		
		parms.set("adPermissions", val);
		
    	return has_access;
    }

    //-----------------------------------------------------------------------------------

    public void doGet(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException {
	doAny(request,response, "get");
    }

    public void doPost(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException {
	doAny(request,response, "post");
    }

    /**
     * Maps a view code to a new screen by exact, case-sensitive match, since compareTo returns 0
     * only for equal strings. "ohsvse" builds the same OneHostScreen as "ohs", and "aassvse" the
     * same TemplateScreen as "tes". Any other code returns null, which doAny turns into an error
     * page.
     */
    Screen findView(String view, PrintWriter out,
		    Parms inparms, Parms outparms, HttpSession session
		    ) throws IOException {
	if ( view.compareTo("ras") == 0)
	    return new RunAppScreen(out, inparms, outparms, session);
	else if ( view.compareTo("ias") == 0 )
	    return new InstAppScreen(out, inparms, outparms, session);
	else if(view.compareTo("gas") == 0)
	    return new GenAppScreen(out, inparms, outparms, session);
	else if(view.compareTo("hs")  == 0)
	    return new HostScreen(out, inparms, outparms, session);
	else if(view.compareTo("tos") == 0)
	    return new TopologyScreen(out, inparms, outparms, session);
	else if(view.compareTo("trs") == 0)
	    return new TriggerScreen(out, inparms, outparms, session);
	else if(view.compareTo("es") == 0)
	    return new EventScreen(out, inparms, outparms, session);
	else if ( view.compareTo("as") == 0 )
	    return new AgentScreen(out, inparms, outparms, session);
	else if ( view.compareTo("tes") == 0 )
	    return new TemplateScreen(out, inparms, outparms, session);

	else if ( view.compareTo("pcs") == 0 )
	    return new PackageConfigScreen(out, inparms, outparms, session);

	else if ( view.compareTo("ucs") == 0 )
	    return new UiConfigScreen(out, inparms, outparms, session);

	else if ( view.compareTo("ecs") == 0 )
	    return new EventConfigScreen(out, inparms, outparms, session);

	else if ( view.compareTo("ds") == 0 )
	    return new DiscoveryScreen(out, inparms, outparms, session);

	else if ( view.compareTo("secs") == 0 )
	    return new ServerConfigScreen(out, inparms, outparms, session);
	else if ( view.compareTo("lamp") == 0 )
	    return new LamptestScreen(out, inparms, outparms, session);

	else if ( view.compareTo("ogas") == 0 )
	    return new OneGenAppScreen(out, inparms, outparms, session);
	else if ( view.compareTo("oias") == 0 )
	    return new OneInstAppScreen(out, inparms, outparms, session);
	else if ( view.compareTo("obras") == 0 )
	    return new OneBehRunAppScreen(out, inparms, outparms, session);
	else if ( view.compareTo("oiras") == 0 )
	    return new OneIdentRunAppScreen(out, inparms, outparms, session);
	else if ( view.compareTo("ots") == 0 )
	    return new OneTemplScreen(out, inparms, outparms, session);
	else if ( view.compareTo("ops") == 0 )
	    return new OnePackScreen(out, inparms, outparms, session);
	else if ( view.compareTo("oas") == 0 )
	    return new OneAgentScreen(out, inparms, outparms, session);

	else if ( view.compareTo("vseok") == 0 )
	    return new VseOkScreen(out, inparms, outparms, session);
	else if ( view.compareTo("vseundo") == 0 )
	    return new VseUndoScreen(out, inparms, outparms, session);

	else if ( view.compareTo("ohs") == 0 )
	    return new OneHostScreen(out, inparms, outparms, session);
	else if ( view.compareTo("ohsvse") == 0 )
	    return new OneHostScreen(out, inparms, outparms, session);
	else if ( view.compareTo("aassvse") == 0 )
	    return new TemplateScreen(out, inparms, outparms, session);
	

	return null;
	
    }

//--------------------------------------------------------------------------------
//--------------------------------------------------------------------------------
//--------------------------------------------------------------------------------


    // this is the guts, nothing depends on its being Get or Post
    private void doAny(HttpServletRequest request,HttpServletResponse response,
		       String how) throws ServletException, IOException {
	
	String view;
	PrintWriter out;
	Screen screen;

	logTop("MainServlet "+how, request);

	try{
	    // A missing or empty "v" parameter falls back to "ras", the RunAppScreen view, so findView
	    // never gets null.
	    view = request.getParameter("v");
	    if ( view==null || view.length()<1 )
		view = "ras";
	
	    out = response.getWriter();
	
	    // isSimAuthorized writes "adPermissions" into parmsIn. It must therefore run before any
	    // screen is built with these Parms, which the order below keeps.
	    Parms parmsIn = new Parms(request.getParameterMap());
	    Parms parmsOut = new Parms();
	    HttpSession session = request.getSession();

	    screen = null;
	    // A refused check builds the error screen directly and never calls findView, so the
	    // requested view is not built at all.
	    if ( !isSimAuthorized(parmsIn, request, view) ) {
		String message = "";
		message ="You are not authorized to view this screen. ";
		message += "\nPlease login with the right credentials.";
		screen = new ErrorScreen(out, parmsIn, parmsOut, session,
					 message);
	    }

	    else{
    
		screen = findView(view,out, parmsIn, parmsOut, session);
            
		if ( screen == null ) {
		    String message = "unknown or missing view=\""+view+"\"";
		    screen = new ErrorScreen(out, parmsIn, parmsOut, session,
					     message);
		}
		// Only one hop is taken: a forward screen's own forward is not followed. The unauthorized
		// error screen above skips this check.
		if ( screen.getForward() != null )
		    screen = screen.getForward();
	    }

	    // Purpose of the call to preprint() is to enable screen.forward
	    // decisions to happen before any headers have been set
	    // (headers for "response." cannot be set once output stream
	    // is opened which happens on first print() call).

	    screen.preprint();
	
	    response.setContentType("text/html");
	    // The cache-suppressing headers are added only when the screen asks for them. They must be
	    // set before print, because headers can no longer change once output has started.
	    if ( screen.currentNoCache() ) {
		response.setDateHeader("expires", -1);
		response.setHeader("pragma", "no-store,no-cache");
		response.setHeader("cache-control",
			           "no-cache,no-store,must-revalidate, max-age=-1");
	    }

	    screen.print();
	    
	}catch(Exception e){
	    // Any exception, such as a failed SIM call or a screen error, is logged and swallowed.
	    // doAny sets no error status, and logBottom below still runs.
	    logger.severe("MainServlet.doAny() caught "+e);
	    e.printStackTrace(System.err);
	}
	
	logBottom();
    }
}
