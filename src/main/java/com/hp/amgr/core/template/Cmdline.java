/*
 * Leaf pattern that tests a process's command line against a regular expression held by the Term
 * base. calcBinding hands the match to Process.matchesCmdline and scores 1 or 0, the smallest
 * binding an enclosing And or Or can add.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

public class Cmdline extends Term {

    static final String PREFIX = "Cm";

    //--------------------------------------------------------------------------

    public Cmdline(String s) {
        super();
        setRegex(s);
    }

    //--------------------------------------------------------------------------

    public String toString() {
        return "cmdline=/" + regex + "/";
    }

    //--------------------------------------------------------------------------

    public long calcBinding(Process p) {
        // The regex was set through setRegex in the constructor.
        if (p.matchesCmdline(regex)) {
            return 1;
        }
        return 0;
    }

    //--------------------------------------------------------------------------

    protected String getTarget(Process p) {
        // Supplies the command line as the text this term's regex applies to.
        return p.getCmdline();
    }

    //--------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
        // The regex is escaped so characters such as < or & keep the XML well formed; level is not
        // used.
        pw.println("<cmdline>" + HtmlUtil.escapeXML(regex) + "</cmdline>");
    }

    //--------------------------------------------------------------------------

    public void encodePrefix(RuffianOutput outH) {
        try {
            // Write failures are swallowed, as in the other patterns' prefixes.
            outH.writeString(PREFIX);
        } catch (IOException e) {
        }
    }

    //--------------------------------------------------------------------------

    public String getType() {
    	return "Cmdline";
    }

    //--------------------------------------------------------------------------

}
