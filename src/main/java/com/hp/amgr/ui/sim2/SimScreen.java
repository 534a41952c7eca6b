/*
 * Base for all screens under the sim root: it reads the "key" and "editable" request parameters
 * and frames each page in HTML forms. printTop opens and closes the navigation form "nform" and
 * then opens the content form "cform", carrying "v" and "key" as hidden fields. printBottom writes
 * the date and version footer and closes cform, so a subclass print must call printTop, write its
 * content, then call printBottom, in that order.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.Constants;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThin;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpSession;

public abstract class SimScreen extends Screen {

    /**
     * Always true here, since the field is final and set to true.
     */
    public final boolean doSubtabs = true; // access to subtabs on this page

    /**
     * Both forms post back to this path.
     */
    final String SIMROOTURL = "/amgr/sim";

    protected final DataInterfaceThin data = Data.getData();
    /**
     * Identifies the object the screen is about; null when the request has no "key" parameter.
     */
    protected String key = null;

    private boolean editable = false;

    public SimScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn) throws IOException {
	super(out,
                parmsIn,
                parmsOut,
                sessionIn);

        // The parameter's presence alone sets the key; only the first value is taken.
        if ( parmsIn.have("key") ) {
            this.key = parmsIn.get1("key");
        }

        // Any "editable" parameter, whatever its value, turns editing on.
        if ( parmsIn.have("editable") ) {
            this.editable = true;
        }

    }

    /**
     * Takes the key from a resolved host instead of the request, so any "key" parameter is
     * ignored.
     */
    public SimScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn, Ukey hostKey) throws IOException {
	super(out,
                parmsIn,
                parmsOut,
                sessionIn);

        this.key = hostKey.toString();
    
        if ( parmsIn.have("editable") ) {
            this.editable = true;
        }
    }

    public void printBodyTag() {

	out.println("<body style=\"margin:10px;\" onload=\"pageInit()\">");
    }
	
    @Override
    protected void setEditable(boolean yn) {
        this.editable = yn;
    }

    @Override
    protected boolean isEditable() {
        return this.editable;
    }

    /**
     * Empty hook; it is called twice in printTop, so an override writes its fields into both nform
     * and cform.
     */
    public void printStickyParms() {
    }

    public void printTabs() {
    }

    @Override
    public void preprint() {
        super.preprint();
    }

    /**
     * The parent output comes first, and cform is left open here and closed by printBottom.
     */
    @Override
    public void printTop() {

        super.printTop();

        out.println("<form name=nform action="+SIMROOTURL+" method=post>");
        // put the sticky parms here!
        printStickyParms();
        out.println("</form>");
        
        // avoid the naming conflict between nform and cform here
        out.println("<form name=cform action="+SIMROOTURL+" method=post>");

        // Carrying "v" and "key" as hidden fields makes a post of cform return to the same view
        // and object.
        if ( parmsIn.have("v") ) {
            out.println("<input type=hidden name=v value=\""+HtmlUtil.transform(parmsIn.get1("v"))+"\">");
        }
        // good chance we need a key parm
        if (key!=null) {
            out.println("<input type=hidden name=key value=\""+HtmlUtil.transform(key)+"\">");
        }
        
	// finally, print the subclasses own sticky parms
        printStickyParms();

    }

    @Override
    public abstract void print();

    /**
     * Closes cform before the parent bottom, matching the opening order in printTop.
     */
    @Override
    public void printBottom() {
	
	Date date  = new Date();
        out.println("<div class=screenBottom>");
        out.println("   <div class=screenBottomLeft>");
        out.println("      "+Format.toDate(date));
        out.println("   </div>");
        out.println("   <div class=screenBottomRight>");
        out.println("      "+Constants.AMVERSION);
        out.println("   </div>");
        out.println("</div> <!-- screenBottom -->");
        out.println("</form> <!-- name=cform -->");

        super.printBottom();
    }
    
}
