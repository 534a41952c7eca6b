/*
 * Leaf pattern that tests a process's group against a regular expression held by the Term base,
 * scoring 1 through Process.matchesGroup or 0 otherwise, and writing itself as an escaped <group>
 * element or an encoded "Gr" prefix.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

public class Group extends Term {

    static final String PREFIX = "Gr";

    //--------------------------------------------------------------------------

    public Group(String s) {
        super();
        setRegex(s);
    }

    //--------------------------------------------------------------------------

    public long calcBinding(Process p) {
        if (p.matchesGroup(regex)) {
            return 1;
        }
        return 0;
    }

    //--------------------------------------------------------------------------

    protected String getTarget(Process p) {
        // Supplies the process's group as the text this term's regex applies to.
        return p.getGroup();
    }

    //--------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
        // The regex is escaped so characters such as < or & keep the XML well formed; level is not
        // used.
        pw.println("<group>" + HtmlUtil.escapeXML(regex) + "</group>");
    }

    //--------------------------------------------------------------------------

    public void encodePrefix(RuffianOutput outH) {
        try {
            // Write failures are swallowed, so nothing tells the caller the prefix is missing.
            outH.writeString(PREFIX);
        }
        catch (IOException e) {
        }
    }

    //--------------------------------------------------------------------------

    public String getType() {
    	return "Group";
    }

    //--------------------------------------------------------------------------

}
