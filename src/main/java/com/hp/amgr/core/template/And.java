/*
 * Conjunction pattern: a process binds only if every subpattern binds, and the score is the sum of
 * the child bindings plus one, so wider and deeper matches score higher. getParmedValues and
 * getApplicationName recompute each child's binding for the process and draw only from children
 * that bind. The subpattern list lives in Expr, and Expr.encode follows the "An" prefix written
 * here with the child count and each child's encoding.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class And extends Expr {

    static final String PREFIX = "An";

    //--------------------------------------------------------------------------

    public And() {
        super();
    }

    protected And(Vector<Pattern> l) {
        super(l);
    }

    //--------------------------------------------------------------------------

    public String toString() {
        return "and={ " + listString() + " }";
    }

    //--------------------------------------------------------------------------

    public long calcBinding(Process p) {
        long b, n = 0;
        for (int i = 0; i < list.size(); i++) {
            b = list.get(i).calcBinding(p);
            // Any child scoring zero or less makes the whole conjunction fail with 0; an empty
            // list never enters the loop and yields 1.
            if (b <= 0) {
                return 0;
            }
            n += b;
        }
        // For children binding 1 and 2, n is 3 and the result is 4; the added one lifts this level
        // above the sum of its children.
        return (n + 1);
    }

    //--------------------------------------------------------------------------

    //
    // Retrieve the parmedValues of only those branches contributing
    // to the binding.
    //
    public String getParmedValues(Process p) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            Pattern pattern = list.get(i);
            // Children that do not bind are skipped, and children returning "" are dropped so no
            // empty segment is joined in.
            if (pattern.calcBinding(p) > 0) {
                String s = pattern.getParmedValues(p);
                if (!s.equals("")) {
                    values.add(s);
                }
            }
        }
        // The surviving values go to Util.concatenate in child order with "." as the separator.
        return Util.concatenate(values, ".");
    }

    //--------------------------------------------------------------------------

    //
    // If matching subpatterns are no parmed-value patterns, just return the
    // passed instance name. Otherwise, realize a instance name by
    // applying each matching subpattern in turn to the passed instance name.
    //
    public String getApplicationName(Process p, String name) {
        for (Pattern pattern : list) {
            if (pattern.calcBinding(p) > 0) {
                // The name is threaded through each binding child in list order, so each child
                // works on the previous child's result.
                name = pattern.getApplicationName(p, name);
            }
        }
        return name;
    }

    //--------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
        pw.println("<and>");
        writeList(pw, level + 1);
        pw.println("</and>");
    }

    //--------------------------------------------------------------------------

    public String getType() {
        return "And";
    }

    //--------------------------------------------------------------------------

    public void encodePrefix(RuffianOutput outH) {
        // An IOException is caught and dropped, so the caller gets no sign that the prefix was not
        // written.
        try {
            outH.writeString(PREFIX);
        }
        catch (IOException e) {
        }
    }

    //--------------------------------------------------------------------------

}
