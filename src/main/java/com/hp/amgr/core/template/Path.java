/*
 * Template term that matches a process by its path: it writes itself as an XML-escaped <path>
 * element and encodes itself with the "Pa" prefix.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

public class Path extends Term {
    static final String PREFIX = "Pa";

    public Path(String regex) { setRegex(regex); }

    public String toString() { return "path=/" + regex + "/"; }

    public long calcBinding(com.hp.amgr.core.Process p) {
        // The binding is all-or-nothing: 1 when the process's path matches the regex, 0 otherwise.
        return p.matchesPath(regex)? 1: 0;
    }

    protected String getTarget(com.hp.amgr.core.Process p) {
        return p.getPath();
    }

    public void write(PrintWriter pw, int depth) { pw.println("<path>" + HtmlUtil.escapeXML(regex) + "</path>"); }

    public void encodePrefix(RuffianOutput outH) { try { outH.writeString(PREFIX); } catch (IOException e) {} }
    public String getType() { return "Path"; }
}
