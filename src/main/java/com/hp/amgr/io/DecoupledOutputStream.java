package com.hp.amgr.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that forwards all writes to a wrapped stream.
 * Closing it only flushes the wrapped stream, which stays open.
 */
public class DecoupledOutputStream extends OutputStream {
    
    OutputStream myOut;
    
    /**
     * This constructor leaves myOut unset; it must be assigned before any write, flush or close.
     */
    public DecoupledOutputStream() {}
    public DecoupledOutputStream(OutputStream out) {
        myOut = out;
    }
   
    /**
     * Only flushes, so a shared stream such as System.out survives callers that close what they
     * were given.
     */
    public void close() throws IOException
    {
        myOut.flush();
    }

    public void write(int b) throws IOException
    {
        myOut.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        myOut.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        myOut.write(b, off, len);
    }

    public void flush() throws IOException
    {
        myOut.flush();
    }
}
