/*
 * Base for compound patterns, shared by And and Or, that hold an ordered Vector of subpatterns. It
 * compares trees structurally, edits the list, checks, writes and measures children recursively,
 * and encodes a node as its prefix, then the child count, then each child in order. convert builds
 * the opposite node type over the same Vector object, and convertChild puts that swapped node in
 * place of one child.
 */
package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public abstract class Expr extends Pattern {

    /**
     * Package-private so And and Or loop over it directly; order matters for encoding, output and
     * Or's first-match choice.
     */
    Vector<Pattern> list;

    //--------------------------------------------------------------------------

    protected Expr() {
        this(new Vector<Pattern>());
    }

    protected Expr(Vector<Pattern> l) {
        // The passed Vector is stored as is, so the caller and this Expr share one list.
        list = l;
    }

    //--------------------------------------------------------------------------

    public boolean different(Pattern pattern) {
        // Only instanceof Expr is tested, so an And and an Or over matching children count as not
        // different; otherwise sizes must match and each child pair, in order, must not differ.
        if (!(pattern instanceof Expr)) {
            return true;
        }
        if (((Expr) pattern).list.size() != list.size()) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            Expr e = (Expr) pattern;
            if ((list.get(i)).different(e.list.get(i))) {
                return true;
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------

    public void addPattern(Pattern p) {
        list.add(p);
    }

    //--------------------------------------------------------------------------

    public void addPattern(int index, Pattern p) {
        list.add(index, p);
    }

    //--------------------------------------------------------------------------

    public boolean removePattern(int index) {
        Pattern p = list.remove(index);
        // Vector.remove throws for an index out of range rather than returning null, so false
        // comes only when the stored element was null.
        return (p != null);
    }

    //--------------------------------------------------------------------------

    public Pattern getPattern(int index) {
        // Only the upper bound is checked here; a negative index goes on to Vector.get.
        if (index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    //--------------------------------------------------------------------------

    protected String listString() {
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            // Child strings are appended with no separator between them.
            s += list.get(i).toString();
        }
        return s;
    }

    //--------------------------------------------------------------------------

    public void check(String msg) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).check(msg);
        }
    }

    //--------------------------------------------------------------------------

    protected void writeList(PrintWriter pw, int level) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).write(pw, level + 1);
        }
    }

    //--------------------------------------------------------------------------

    public int height() {
        int n;
        int max = 0;
        for (int i = 0; i < list.size(); i++) {
            n = list.get(i).height();
            if (n > max) {
                max = n;
            }
        }
        // The node adds one level above its tallest child; an And over a single Empty (height 1)
        // gives 2, and an empty list gives 1.
        return max + 1;
    }

    //--------------------------------------------------------------------------

    public Vector<Pattern> getSubpatterns() {
        return list;
    }

    //--------------------------------------------------------------------------

    public Expr convert() {
        if (this instanceof And) {
            // The new node wraps this same Vector, so later edits through either node show in
            // both.
            return new Or(getSubpatterns());
        }
        else {
            return new And(getSubpatterns());
        }
    }

    //--------------------------------------------------------------------------

    public void convertChild(Expr e) {
        // The assert runs only with assertions enabled; without them indexOf gives -1 and set
        // throws.
        assert list.contains(e): "Not a sub pattern!";

        int index = list.indexOf(e);
        // indexOf finds the first child equal to e, so only that occurrence is replaced.
        list.set(index, e.convert());
    }

    //--------------------------------------------------------------------------

    public void encode(RuffianOutput outH) {
        try {
            // Order is prefix, then count, then children, each child encoding its own prefix and
            // contents.
            encodePrefix(outH);
            outH.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                list.get(i).encode(outH);
            }
        }
        catch (IOException e) {
            // On failure, whatever was already written stays in the output and only a warning is
            // logged.
            logger.warning("error encoding Expr: " + e);
        }
    }

	//--------------------------------------------------------------------------

	public int getMaxDepth() {
		int childDepth = 0;
		int thisDepth = 0;

		for(int i=0; i<list.size(); i++) {
			childDepth=list.get(i).getMaxDepth();
			if(childDepth > thisDepth) thisDepth=childDepth;
		}
		// Unlike height, leaves report their own depth, so an Expr over Empty (depth 0) gives 1.
		return thisDepth+1;
	}

	//--------------------------------------------------------------------------

}
