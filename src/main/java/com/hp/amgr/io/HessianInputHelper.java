package com.hp.amgr.io;

import com.caucho.hessian.io.HessianInput;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Extending serialization support on top of Hessian binary RPC input stream.
 */
public class HessianInputHelper extends HessianInput {

    /**
     * The classes that travel on the UI link: the arguments and results of
     * DataInterfaceThick, what they hold, and the exceptions sent back.
     * The object stream refuses any other.
     */
    static final ObjectInputFilter LINKCLASSES = ObjectInputFilter.Config.createFilter(
        "com.hp.amgr.**;java.lang.*;java.util.Vector;java.util.Hashtable;java.util.HashSet;"
        + "java.util.ArrayList;java.util.Collections$EmptyList;java.util.Map$Entry;"
        + "java.util.regex.Pattern;java.io.File;!*");

    ObjectInputStream myIn;
     
    public HessianInputHelper(ObjectInputStream oin) {
        super(oin);
        myIn = oin;
        // The filter is set before anything is read, so every readObject call below is checked.
        // Classes not on the list are rejected by the stream.
        oin.setObjectInputFilter(LINKCLASSES);
   }
    
    public void close() {
        try {
            myIn.close();
        } catch (IOException e) {
        }
    }
    
    public Object readJavaObject() throws IOException {
        // A 'j' tag, written by writeJavaObject, precedes a serialized object. Clearing _peek
        // consumes the tag so the object stream starts right after it.
        int tag = getPeek();
        if (tag != 'j')  error("expect start of Object stream");
        _peek = -1;
        
        try {
            return myIn.readObject();
        } catch (ClassNotFoundException ex) {
            error("class not found");
            return null;    // never executed
        }
    }
    public Throwable readJavaException() throws IOException {
        int tag = getPeek();
        // A 'J' tag, written by writeJavaException, precedes a serialized Throwable.
        if (tag != 'J')  error("expect start of Exception stream");
        _peek = -1;
        
        try {
            return (Throwable)(myIn.readObject());
        } catch (ClassNotFoundException ex) {
            error("class not found");
            return null;    // never executed
        }
    }
    
    /**
     * Reads the call header and returns the result of readCall().
     */
    public int readCallWithVersion() throws Exception
    {
        return readCall();
    }
    
    /**
     * IMPORTANT: this method simply returns a fixed protocol version.
     * Object version is fixed at compile-time.  Use the hand-shaking phase to
     * trigger an exception if mismatch
     */
    public int readReplyWithVersion() throws Throwable
    {
        // No version is read from the stream; the local ProxyChannel.hVersion is returned.
        startReply();
        return ProxyChannel.hVersion;
    }
    
    /**
     * Returns true when no further tag is available
     */
    public boolean isEOF() throws IOException {
        // isEnd is called only to load the next tag into _peek. Unlike isEnd, this treats only a
        // negative _peek as the end.
        super.isEnd();
        return super._peek < 0;
    }
    
    /**
     * Returns the next tag without consuming it
     */
    public int getPeek() throws IOException {
        super.isEnd();
        return super._peek;
    }
}
