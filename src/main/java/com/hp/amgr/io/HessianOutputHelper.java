/*
 * Extends Hessian output so Java-serialized objects can be mixed into the stream, each marked by a
 * tag byte: 'j' for an object, 'J' for an exception. Call and reply headers carry a two-byte
 * version. Tag bytes go to the base stream and objects go through myOut, the same
 * ObjectOutputStream given to the base constructor, so both land in one stream in order.
 */
package com.hp.amgr.io;

import com.caucho.hessian.io.HessianOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/*
 * Extending Hessian binary outout RPC streams to include Java Serialization object 
 */
public class HessianOutputHelper extends HessianOutput {
    
    ObjectOutputStream myOut;
    
    public HessianOutputHelper(ObjectOutputStream out) {
        super(out);
        myOut = out;
    }
    
    /**
     * reset clears the back-reference table so later objects are written in full, and flush pushes
     * out any buffered bytes.
     */
    public void idleHeartBeat() throws IOException
    {
        myOut.reset();
        myOut.flush();
    }
    public void resetChannelCache() throws IOException
    {
        myOut.reset();
    }
    public void writeJavaObject(Object obj) throws IOException {
        super.os.write('j');
        myOut.writeObject(obj);
    }
    
    public void writeJavaException(Throwable obj) throws IOException {
        super.os.write('J');
        myOut.writeObject(obj);
    }
    
    public void flush() throws IOException {
        super.os.flush();
    }
    
    public void close() throws IOException {
        super.os.close();
    }
    
    public void startCallWithVersion(int version) throws IOException
    {
        OutputStream os = super.os;
        os.write('c');
        // The version is written high byte first, so 258 becomes 0x01 then 0x02; only the low 16
        // bits are kept.
        os.write((version >> 8) & 0xff);
        os.write(version & 0xff);
    }
    
    public void startReplyWithVersion(int version) throws IOException
    {
        OutputStream os = super.os;
        os.write('r');
        os.write((version >> 8) & 0xff);
        os.write(version & 0xff);
    }
}
