/*
 * Renders the Topology tab: print writes the page top from AmScreen, then this screen's content,
 * then the page bottom. The content step writes nothing, so the output is only the surrounding
 * frame.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class TopologyScreen extends AmScreen {

    public static final String KEY = "tos";
    public static final String TABTITLE = "Topology";
    
    private static final String CONTEXTHELP_ID = null;

    public TopologyScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn) throws IOException {
        super(out, parmsIn, parmsOut,sessionIn);
    }

    @Override
    protected String getContextHelpId() {
       return CONTEXTHELP_ID;
    }

    private void content() {
    }

    public void print() {
        super.printTop();

        // Exceptions from content are written to the page and logged, so printBottom still runs.
        try {
            content();
        } catch( Exception e ) {
            printException(e);
            logger.warning("caught "+e);
        }

        super.printBottom();
    }

}
