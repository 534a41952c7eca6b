/*
 * A template term that matches a process when a named environment variable's value matches the
 * term's regex. calcBinding turns Process.matchesEnv into 1 or 0, write emits the term as an XML
 * env element, encode appends the variable after the superclass fields, and validate adds a check
 * on the variable name to the superclass result.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

public class Env extends Term {

    // name of the environment variable whose value is matched against regex
    String variable = null;

    //------------------------------------------------------------------------------------------

    public Env(String v, String p) {
        super();
        variable = v;
        // regex is inherited from Term and holds the pattern for the variable's value.
        regex = p;
    }

    //------------------------------------------------------------------------------------------

    public String toString() {
        // For example, variable PATH with regex ".*bin" gives "env=/PATH/.*bin/".
        return "env=/" + variable + "/" + regex + "/";
    }

    //------------------------------------------------------------------------------------------

    public long calcBinding(Process p) {
        // The binding is binary: 1 on a match, 0 otherwise.
        if (p.matchesEnv(variable, regex)) {
            return 1;
        }
        return 0;
    }

    //------------------------------------------------------------------------------------------

    protected String getTarget(Process p) {

        assert false: "Env.getTarget() not implemented";
        return "";
    }

    //------------------------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
        // Variable and regex are joined by one space and escaped together as one string.
        pw.println("<env>" + HtmlUtil.escapeXML(variable + " " + regex) + "</env>");
    }

    //------------------------------------------------------------------------------------------

    public String getEnv() {
        return variable;
    }

    //------------------------------------------------------------------------------------------

    public void setEnv(String env) {
        this.variable = env;
    }

    //------------------------------------------------------------------------------------------

    public void encodePrefix(RuffianOutput outH) {

    }

    //------------------------------------------------------------------------------------------

    public void encode(RuffianOutput outH) {
        super.encode(outH);
        try {
            // The variable is written after whatever Term.encode wrote, so any decoder must read
            // it last.
            outH.writeString(variable);
        }
        catch (IOException e) {
        }
    }

    //------------------------------------------------------------------------------------------

    public String validate() {
        String errorMsg = super.validate();
        // Null or empty names fail; this message is placed before any message from the superclass.
        if ((variable == null) || (variable.equals(""))) {
            if (errorMsg == null) {
                errorMsg = "Env name can't be empty.";
            }
            else {
                errorMsg = "Env name can't be empty. " + errorMsg;
            }
        }
        else if (variable.length() > MAX_LENGTH) {
            if (errorMsg == null) {
                errorMsg = "Env name can't be longer than 256characters.";
            }
            else {
                errorMsg = "Env name can't be longer than 256characters. " + errorMsg;
            }
        }
        // valid reflects the combined result, so a superclass error alone also marks the term
        // invalid.
        valid = (errorMsg == null);
        return errorMsg;
    }

    //------------------------------------------------------------------------------------------

    public String getType() {
        return "Env";
    }

    //------------------------------------------------------------------------------------------

}
