package com.hp.amgr.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through to the underlying OutputStream,
 * which also gets closed when this is closed.
 */
public class MeasuredOutputStream extends OutputStream {

	OutputStream	myOut;
	long			curPos;
	
	
	public MeasuredOutputStream() {
		super();
		curPos = 0L;
	}
	
	public MeasuredOutputStream(OutputStream out) {
		super();
		myOut = out;
		curPos = 0L;
	}
	
	public long getMeasure() {
		return	curPos;
	}
	
	public void close() throws IOException {
		myOut.close();
	}
	
	public void write(int b) throws IOException {
		myOut.write(b);
		curPos += 1L;
	}
	
	public void write(byte[] b) throws IOException {
		myOut.write(b);
		curPos += b.length;
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		myOut.write(b, off, len);
		curPos += len;
	}
	
	public void flush() throws IOException {
		myOut.flush();
	}
	
}
