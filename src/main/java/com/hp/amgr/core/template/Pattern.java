/*
 * Abstract base for template patterns that are evaluated against a process. Each pattern yields a
 * numeric binding, reports its height and maximum depth, writes itself as XML and encodes a prefix
 * and a body to a RuffianOutput. It also shares one "am.template" logger.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.logging.Logger;

public abstract class Pattern implements Serializable
{
    static final String SEPARATOR = ".";
    static Logger logger = Logger.getLogger("am.template");

    public abstract boolean different(Pattern p);
    public abstract String toString();
    public abstract long calcBinding(com.hp.amgr.core.Process p);

    public abstract void check(String group);
    public abstract void write(PrintWriter pw, int depth);
    public abstract int height();
    public abstract String getType();

    /**
     * By default the process is ignored and the caller's default name is returned unchanged.
     */
    public String getApplicationName(com.hp.amgr.core.Process p, String default_name) { return default_name; }
    public abstract String getParmedValues(com.hp.amgr.core.Process p);

    /**
     * Only a regex exactly equal to "/" is logged, at severe level, with the group and this
     * pattern's text; any other value passes without a log entry.
     */
    protected void checkXml(String regex, String group)
    {
        if (regex.equals("/"))
        {
            logger.severe(group + " has bad xml " + regex + " template: " + this);
        }
    }

    public abstract void encodePrefix(RuffianOutput s);
    public abstract void encode(RuffianOutput outH);

    public abstract int getMaxDepth();
}
