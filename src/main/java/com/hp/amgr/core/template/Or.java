/*
 * Disjunction pattern: binds when any subpattern binds, scoring the strongest child's binding plus
 * one. getParmedValues and getApplicationName recover the best child's score by subtracting one
 * from calcBinding, then use the first child in list order with exactly that score, so ties go to
 * the earlier child. The "Or" prefix is written here and Expr.encode adds the children.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class Or extends Expr {

    static final String PREFIX = "Or";

    //--------------------------------------------------------------------------

    public Or() {
        super();
    }

    protected Or(Vector<Pattern> l) {
        super(l);
    }

    //--------------------------------------------------------------------------

    public String toString() {
        return "or={ " + listString() + " }";
    }

    //--------------------------------------------------------------------------

    public long calcBinding(Process p) {
        long b, n = 0;
        for (int i = 0; i < list.size(); i++) {
            b = list.get(i).calcBinding(p);
            // The b > 0 test adds nothing beyond b > n, since n starts at 0; negative scores never
            // raise n.
            if ((b > n) && (b > 0)) {
                n = b;
            }
        }
        if (n <= 0) {
            return 0;
        }
        // For children scoring 0, 3 and 2, n is 3 and the result is 4; if none scores above 0 the
        // result is 0.
        return (n + 1);
    }

    //--------------------------------------------------------------------------

    //
    // Retrieve the parmedValues of only the first branch contributing
    // to the binding found.
    //
    public String getParmedValues(Process p) {
        String s = "";
        // A result of 4 gives 3, which the loop matches to the first child scoring 3.
        long maxBinding = calcBinding(p) - 1;
        // No child bound, so there is nothing to return but the empty string.
        if (maxBinding <=0) {
            return s;
        }
        for (Pattern pattern: list) {
            if (pattern.calcBinding(p) == maxBinding) {
                // Each child's binding is recomputed here, so the process is matched once for the
                // total and again per child.
                s = pattern.getParmedValues(p);
                break;
            }
        }
        return s;
    }

    //--------------------------------------------------------------------------

    //
    // If matching subpatterns are no parmed-value patterns, just return the
    // passed instance name. Otherwise, realize a instance name by
    // applying the first matching subpattern (ie: Parmed-value patterns)
    // to the passed instance name.
    //
    public String getApplicationName(Process p, String name) {
        long maxBinding = calcBinding(p) - 1;
        // When no child binds, the name passes through unchanged.
        if (maxBinding <= 0) {
            return name;
        }
        for (Pattern pattern: list) {
            if (pattern.calcBinding(p) == maxBinding) {
                // Only the first child with the best score changes the name; later children with
                // the same score are never applied.
                name = pattern.getApplicationName(p, name);
                break;
            }
        }
        return name;
    }

    //--------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
        pw.println("<or>");
        writeList(pw, level + 1);
        pw.println("</or>");
    }

    //--------------------------------------------------------------------------

    public void encodePrefix(RuffianOutput outH) {
        try {
            outH.writeString(PREFIX);
        }
        catch (IOException e) {
        }
    }

    //--------------------------------------------------------------------------

    public String getType() {
        return "Or";
    }

}
