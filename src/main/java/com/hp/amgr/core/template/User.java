/*
 * Template term that matches a process by its user: it binds 1 on a regex match and 0 otherwise,
 * writes an XML-escaped <user> element and encodes the "Us" prefix.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

public class User extends Term {
    static final String PREFIX = "Us";

    public User(String regex) { setRegex(regex); }

    public long calcBinding(com.hp.amgr.core.Process p) {
        return p.matchesUser(regex)? 1: 0;
    }

    /**
     * The target is the process's user name, the same field the matchesUser call tests.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
        return p.getUser();
    }

    public void write(PrintWriter pw, int depth) { pw.println("<user>" + HtmlUtil.escapeXML(regex) + "</user>"); }

    public void encodePrefix(RuffianOutput outH) { try { outH.writeString(PREFIX); } catch (IOException e) {} }
    public String getType() { return "User"; }
}
