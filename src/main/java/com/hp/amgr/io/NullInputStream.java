package com.hp.amgr.io;

import java.io.InputStream;

/**
 * Input stream that is always at its end, e.g. the input of a remote
 * command that takes none.
 */
public class NullInputStream extends InputStream {

	public int read() {
		return	-1;
	}
}
