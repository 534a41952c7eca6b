/*
 * Renders the Triggers tab: print writes the page top from AmScreen, then a data table with four
 * header columns, then the page bottom. The table gets the screen's writer, parameters and
 * session.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class TriggerScreen extends AmScreen {

    public static final String KEY = "trs";
    public static final String TABTITLE = "Triggers";
    
    private static final String CONTEXTHELP_ID = null;

    public TriggerScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn) throws IOException {
        super(out, parmsIn, parmsOut,sessionIn);
    }

    @Override
    protected String getContextHelpId() {
       return CONTEXTHELP_ID;
    }

    private void content() {
        // The table id "trs.t" starts with this screen's KEY, "trs".
        DataTable dt = new DataTable(out,parmsIn,parmsOut,session,"trs.t");
        dt.addHeaderColumn("Stat");
        dt.addHeaderColumn("Ev");
        dt.addHeaderColumn("Object");
        dt.addHeaderColumn("Rule");
        dt.print();
    }

    public void print() {
        super.printTop();

        try {
            // If building or printing the table throws, the error is written to the page and
            // logged, and printBottom still runs.
            content();
        } catch( Exception e ) {
            printException(e);
            logger.warning("caught "+e);
        }

        super.printBottom();
    }

}
