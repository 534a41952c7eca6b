/*
 * Leaf pattern that matches one regular expression against a target string each subclass picks
 * from a process through getTarget. setRegex keeps the regex text and its compiled form in step,
 * and the group-reading methods act only when calcBinding reports a positive result.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Represents an AST base (leaf) pattern
 */
public abstract class Term extends Pattern
{
    protected static final int MAX_LENGTH = 256;
    /**
     * Starts true, and only validate changes it.
     */
    protected boolean valid = true;

    String regex = null;
    java.util.regex.Pattern pattern = null;

    /**
     * Joins every capture group found in the target with SEPARATOR, and returns "" when the term
     * does not bind.
     */
    public String getParmedValues(com.hp.amgr.core.Process p)
    {
        String res = "";
        if (calcBinding(p) > 0)
        {
            List<String> parms = Util.findGroups(pattern, getTarget(p));
            res = Util.concatenate(parms, SEPARATOR);
        }
        return res;
    }

    protected abstract String getTarget(com.hp.amgr.core.Process p);

    public String getApplicationName(com.hp.amgr.core.Process p, String default_name)
    {
        if (calcBinding(p) > 0)
        {
            java.util.regex.Pattern pp = java.util.regex.Pattern.compile(regex);
            Matcher m = pp.matcher(getTarget(p));
            if (m.find())
                for (int i = 1; i <= m.groupCount(); ++i)
                {
                    // Each group fills the slot number Util.getMinimalPlaceHolder gives for the
                    // current name. A result of -1 means the group is skipped.
                    int slot = Util.getMinimalPlaceHolder(default_name);
                    // quoteReplacement keeps any $ or \ in the group text literal, and a null
                    // group becomes an empty string.
                    if (slot != -1)
                        default_name = default_name.replaceAll("%" + slot, Matcher.quoteReplacement((m.group(i) == null) ? "" : m.group(i)));
                }
        }
        return default_name;
    }

    public boolean different(Pattern p)
    {
        if (!(p instanceof Term)) return true;
        return !regex.equals(((Term)p).regex);
    }

    public String toString() { return "user=/" + regex + "/"; }

    public void check(String group) { checkXml(regex, group); }

    public int height() { return 1; }

    public String getRegex() { return regex; }
    public void setRegex(String regex){
        this.regex = regex;
        if (regex == null){
            pattern = null;
        } else {
            pattern = java.util.regex.Pattern.compile(regex);
        }
    }

    public void encode(RuffianOutput outH) { encodePrefix(outH); try { outH.writeString(regex); } catch (IOException e) {} }

    public boolean isValid() { return valid; }

    /**
     * Returns null and sets valid when the regex is non-empty, at most MAX_LENGTH (256) characters
     * long and compiles. Otherwise it returns the first failing check's message and clears valid.
     */
    public String validate() {
    	String errorMsg = null;
    	if(regex == null || regex.equals("")) {
    		errorMsg = "Rule can't be empty.";
    	} else if(regex.length() > MAX_LENGTH) {
    		errorMsg = "Rule can't be longer than " + MAX_LENGTH + "characters.";
    	} else {
    		try {
    			java.util.regex.Pattern.compile(regex);
    		} catch (Exception e) {
    			errorMsg = "Invalid regular expression.";
    		}	    		
    	}
    	valid = (errorMsg == null);
    	return errorMsg;
    }

    public int getMaxDepth() { return 1;}
}
