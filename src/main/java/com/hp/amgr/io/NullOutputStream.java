package com.hp.amgr.io;

import java.io.OutputStream;

/**
 * Output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

	public void write(int b) {
	}

	/**
	 * The bulk write is overridden too, so nothing loops byte by byte.
	 */
	public void write(byte[] b, int off, int len) {
	}
}
