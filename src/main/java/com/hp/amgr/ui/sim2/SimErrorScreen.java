/*
 * Screen that shows a single error message, HTML-escaped, inside the standard page frame of the
 * screen.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class SimErrorScreen extends SimScreen {

    public static final String KEY = "ses";

    /**
     * No context help topic for this screen.
     */
    private static final String CONTEXTHELP_ID = null;

    String message = null;

    public SimErrorScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn, String messageIn) throws IOException {
        super(out, parmsIn, parmsOut,sessionIn);
        this.message = messageIn;
    }

    @Override
    protected String getContextHelpId() {
       return CONTEXTHELP_ID;
    }
    
    private void content() {
        // The message is escaped because it can contain request text, such as an unknown view
        // name.
        out.println("<p>error: "+HtmlUtil.transform(message));
    }
    
    @Override
    public void print() {

        super.printTop();
        
        try {

            content();

        } catch( Exception e ) {
            printException(e);
            logger.warning("caught "+e);
        }

        super.printBottom();
    }

}
