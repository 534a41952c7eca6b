/*
 * Parses a string of values written one after another, each one starting with a tag character from
 * Ruffian. A single cursor, pos, moves through a char copy of the string as each read method
 * consumes its value, so reads must follow the same order and types as the writes. Numbers are
 * space-terminated tokens, booleans are a single t or f, and strings are a length followed by that
 * many characters.
 */
package com.hp.amgr.io;

import java.io.IOException;

public class RuffianInput extends Ruffian {
	char[]	buf = null;
	int	pos = Integer.MAX_VALUE;
	String	string = null;
	
	public RuffianInput(String	value) {
		super();
		string = value;
		buf = new char[value.length()];
		value.getChars(0, value.length(), buf, 0);
		pos = 0;
	}

	private void dump(String	msg) {
		String	suffix;
		if	(pos < buf.length) {
			suffix = " buf[pos]="+buf[pos];
		}
		else {
			suffix = " EOR";
		}
		System.out.println(msg+" buf.len="+buf.length+" pos="+pos+suffix);
		String	contents = "";
		for	(int i = 0; i < buf.length; i++) {
			contents = contents + buf[i];
		}
		System.out.println("buf=\""+contents+"\"");
	}
	
	/**
	 * Reading past the end throws an IOException whose message includes the whole buffer.
	 */
	private void checkEOR() throws IOException {
		if (pos >= buf.length) {
			throw new IOException("unexpected end of ruffian |" + new String(buf) + "|");
		}
	}

	private void checkTag(char tag) throws IOException {
		checkEOR();
		if (buf[pos] != tag) {
			throw new IOException("expected tag '" + tag + "' but got '"
					+ buf[pos] + "' at " + pos + " in \"" + string
					+ "\"");
		}
		pos++; // don't forget
	}

	/**
	 * Returns the characters up to the next space or the end, and skips that one space. For "I42
	 * L7", readInt leaves pos at 1 after the tag, returns "42", and stops with pos at 4 on 'L'.
	 */
	private String getSpaceTerminated() {
		int	spos = pos;
		while ((pos < buf.length) && (buf[pos] != ' ')) {
			pos++;
		}
		String	token = new String(buf, spos, pos-spos);
		if	(pos < buf.length) {
			pos++;
		}
		return	token;
	}
	
	public boolean readBoolean() throws IOException {
		char c;

		// Consumes exactly the one character after the tag, with no separator after it.
		checkTag(BOOLEAN);
		checkEOR();
		c = buf[pos];
		pos++;
		if (c == 'f') {
			return false;
		}
		if (c == 't') {
			return true;
		}
		throw new IOException("expected t|f, got \"" + c + "\"");
	}

	public int readInt() throws IOException {
		checkTag(INT);
		checkEOR();
		String	token = getSpaceTerminated();
		return Integer.parseInt(token);
	}

	/**
	 * Only a malformed number falls back to def. A wrong tag or the end of input still throws.
	 */
	public int readInt(int	def) throws IOException {
		checkTag(INT);
		checkEOR();
		String	token = getSpaceTerminated();
		int i;
		try {
			i = Integer.parseInt(token);
		}
		catch	(NumberFormatException	nfe) {
			i = def;
		}
		return i;
	}
	
	public long readLong() throws IOException {
		checkTag(LONG);
		checkEOR();
		String	token = getSpaceTerminated();
		return Long.parseLong(token);
	}

	public long readLong(long	def) throws IOException {
		checkTag(LONG);
		checkEOR();
		String	token = getSpaceTerminated();
		long l;
		try {
			l = Long.parseLong(token);
		}
		catch	(NumberFormatException	nfe) {
			l = def;
		}
		return l;
	}
	
	public double readDouble(double	def) throws IOException {
		checkTag(DOUBLE);
		checkEOR();
		String	token = getSpaceTerminated();
		double d;
		try {
			d = Double.parseDouble(token);
		}
		catch	(NumberFormatException	nfe) {
			d = def;
		}
		return d;
	}
	
	/**
	 * For "S5 hello", the length token is 5 and the result is "hello". A length of 0 gives an
	 * empty string even at the end of input, and no separator is consumed after the characters.
	 */
	public String readString() throws IOException {
		checkTag(STRING);
		checkEOR();
		String	token = getSpaceTerminated();
		int len = Integer.parseInt(token);
		if	(len > 0) {
			checkEOR();
		}
		int	spos = pos;
		String	result = new String(buf,spos,len);
		pos += len;
		return	result;
	}
	
}
