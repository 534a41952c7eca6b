/*
 * Null pattern that never binds a process: its binding is 0, its parmed values are empty and
 * writing it prints nothing. Only INSTANCE exists, since the constructor is private, and
 * readResolve keeps deserialization from creating another, which lets different() compare by
 * reference. Its encoding is just the "Em" prefix, with no count or children, unlike Expr.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.core.Process;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.PrintWriter;

/**
 *   There is a unique, singleton instance of Empty
 *   called Empty.INSTANCE. It should never be instantiated
 *   elsewhere.
 */
public class Empty extends Pattern {

    static final String PREFIX = "Em";

    /**
     * Created when the class loads; the private constructor below keeps other code from making
     * copies.
     */
    public static final Empty INSTANCE = new Empty();

    //--------------------------------------------------------------------------

    private Empty() {
        super();
    }

    //--------------------------------------------------------------------------

    public long calcBinding(Process p) {
        // A 0 makes an enclosing And fail and is ignored by Or, which only counts bindings above
        // 0.
        return 0;
    }

    //--------------------------------------------------------------------------

    public String getParmedValues(Process p) {
        return "";
    }

    //--------------------------------------------------------------------------

    public void check(String msg) {
    }

    //--------------------------------------------------------------------------

    public boolean different(Pattern pattern) {
        // Comparing by reference is enough because readResolve maps every deserialized Empty back
        // to INSTANCE.
        return (pattern != this);
    }

    //--------------------------------------------------------------------------

    public int height() {
        // Counts as one level for Expr.height, while getMaxDepth returns 0, so an Expr holding
        // only Empty has height 2 but max depth 1.
        return 1;
    }

    //--------------------------------------------------------------------------

    public String toString() {
        return "empty";
    }

    //--------------------------------------------------------------------------

    //
    // As a singleton instance, readResolve() ensures we are returning
    // the INSTANCE rather than creating a new Empty instance.
    //
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    //--------------------------------------------------------------------------

    public void write(PrintWriter pw, int level) {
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

    public void encode(RuffianOutput outH) {
        // Writes only the two-letter prefix, with no count or payload.
        encodePrefix(outH);
    }

    //--------------------------------------------------------------------------

    public String getType() {
    	return "Empty";
    }

    //--------------------------------------------------------------------------

    public int getMaxDepth() {
    	return 0;
    }
}
