package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
 * HTML screen for a single agent
 */

public class OneAgentScreen extends ConfigScreen {

    public static final String KEY       = "oas";
    public static final String TABTITLE = "-none-";
    
    private static final String CONTEXTHELP_ID	= null;

    /**
     * @param out writer for the generated page
     * @param parmsIn version of name value pairs sent
     * @param parmsOut version of name value pairs sent
     * @param session contains the session id which identifies the user
     */
    public OneAgentScreen(PrintWriter out, Parms parmsIn,Parms parmsOut, 
			   HttpSession session) throws IOException {

	super(out, parmsIn, parmsOut, session);
	
    }
    
    @Override protected String getContextHelpId() {
    	return CONTEXTHELP_ID;
    }
    
    //------------------------------------------------------------------------

    private void content() {
	// The request's "key" parameter is looked up as a host; when no host matches, an error
	// paragraph is written instead of content.
	Host h = data.getHost(Ukey.make(parmsIn.get1("key")));
	if ( h==null) {
	    out.println("<p>error: object not found: "+
			"key: \""+HtmlUtil.transform(parmsIn.get1("key"))+"\"");
	    return;
	}


    }


    @Override
    public void print(){
	super.printTop();

	// Exceptions are printed and logged here so printBottom still runs and the page is always
	// closed.
	try {
	    content();
	} catch(Exception e) {
	    printException(e);
	    logger.warning("caught "+e);
	}

	super.printBottom();
    }

}
