/*
 * Lets the user pick refresh interval, hidden-app visibility, color theme and table bucket size
 * for the browser. preprint first runs the parent, then saves each of these four settings found in
 * the request. content then builds one dropdown per setting, each preselecting the current value
 * or its default. Each dropdown calls setSelect on change to submit the choice.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class UiConfigScreen extends ConfigScreen {

    public static final String KEY = "ucs";
    public static final String TABTITLE = "UI";

    private static final String CONTEXTHELP_ID = "AdAdjustUI";


    public UiConfigScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn) throws IOException {
        super(out, parmsIn, parmsOut,sessionIn);
    }

    @Override
    protected String getContextHelpId() {
       return CONTEXTHELP_ID;
    }

    /**
     * Formats a refresh interval in seconds: 0 gives "off", 30 gives "30 sec", 120 gives "2 min",
     * 90 gives "1 min" by integer division, and 60 gives "60 sec" because only values above 60
     * switch to minutes.
     */
    private String getLabel(int n) {
        if ( n==0 ) return "off";
        if ( n>60 ) return Integer.toString(n/60) + " min";
        return Integer.toString(n) + " sec";
    }

    
    
    /**
     * Saves only the settings present in the request; absent ones keep their saved values.
     */
    public void preprint() {  // <-- basically act on the request parms then it will load up the html

	super.preprint();
	
	// browser
	if ( parmsIn.have("interval") ) {
	    saveParm("interval",parmsIn.get1("interval"));
	}
	if ( parmsIn.have("theme")) {
	    saveParm("theme",parmsIn.get1("theme"));
	}
	// Bucket size is stored with the browser settings but controls table display.
	if ( parmsIn.have("bucketsize")) {  // not quite browser.. but display
	    saveParm("bucketsize",parmsIn.get1("bucketsize"));
	}
	if ( parmsIn.have("appvis")) {
	    saveParm("appvis",parmsIn.get1("appvis"));
	}	
    }
    
    private void content() {
	
        // The dropdown offers only these intervals, in array order.
        int[] allowedIntervals = allowedRefreshIntervals;

        separator();

        KVTable kvTable = new KVTable(out,parmsIn,parmsOut);
        
        
        kvTable.addDivider("Browser Configuration");
	
        // interval
	int current = getParm("interval",DEFAULT_REFRESH_INTERVAL);
	String s = "<select name=interval onchange=\"setSelect(this);\">";
        for (int n : allowedIntervals) {
            s += "<option value="+n;
            // If the saved interval is not in the allowed list, no option is marked selected.
            if (n==current)  s+=" selected";
            s += ">"+getLabel(n);
        }
        s += "</select>";
        kvTable.add("Refresh interval",s);
        
        // app vis
        boolean current1 = getParm("appvis",false);
        s = "<select name=appvis onchange=\"setSelect(this);\">";
	     String yessel = "";
	     String nosel = "";
	    // Exactly one of the two options gets "selected", so the dropdown always shows the current
	    // choice.
	    if ( current1 ) {
		yessel = "selected";
	    } else {
		nosel = "selected";
	    }
	    s+= "<option value=true "+yessel+">Show hidden apps";
	    s+= "<option value=false "+nosel+">Don't show hidden apps";
        s += "</select>";
        kvTable.add("Application visibility",s);
        
        // theme
        String current2 = getParm("theme",DEFAULT_THEME);
        s = "<select name=theme onchange=\"setSelect(this);\">";
        for (String t : allowedThemes) {
            s += "<option value="+t;
            // Themes are compared by string equality with the saved value or DEFAULT_THEME.
            if (t.equals(current2))  s+=" selected";
            s += ">"+t;
        }
        s += "</select>";
        kvTable.add("Color theme",s);

	// bucketsize
	int current3 = getParm("bucketsize",DataTable.DEFAULT_BUCKETSIZE);
	s = "<select name=bucketsize onchange=\"setSelect(this);\">";
	for(int n : DataTable.allowedBucketsizes) {
	    s += "<option value="+n;
	    // If the saved bucket size is not allowed, no option is marked selected.
	    if (n==current3) s+=" selected";
	    s += ">"+n;
	}
	s += "</select>";
	kvTable.add("Table bucket size",s);
        
        // The KVTable is not marked editable here.
        kvTable.print();
        
    }

    /**
     * Exceptions from content are caught so the page footer and form close are still written.
     */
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
