/*
 * Serializes values into an in-memory string, each written as a type marker from Ruffian followed
 * by its encoding, and toString returns everything appended so far in call order.
 */
package com.hp.amgr.io;

import java.io.IOException;

public class RuffianOutput extends Ruffian {
	StringBuffer	stringBuffer = null;
	
	public RuffianOutput() {
		super();
		stringBuffer = new StringBuffer();
	}
	
	public String toString() {
		return	stringBuffer.toString();
	}
	
	/**
	 * A boolean is one t or f char after its marker, so it needs no terminator.
	 */
	public void writeBoolean(boolean b) throws IOException {
		stringBuffer.append(BOOLEAN);
		if	(b) {
			stringBuffer.append("t");
		}
		else {
			stringBuffer.append("f");
		}
	}
	/**
	 * Numbers end with a space to mark where the digits stop, e.g. writeInt(42) appends the marker
	 * then "42 ".
	 */
	public void writeInt(int	i) throws IOException {
		stringBuffer.append(INT);
		stringBuffer.append(i);
		stringBuffer.append(' ');
	}
	public void writeLong(long	l) throws IOException {
		stringBuffer.append(LONG);
		stringBuffer.append(l);
		stringBuffer.append(' ');
	}
	public void writeDouble(double	d) throws IOException {
		stringBuffer.append(DOUBLE);
		stringBuffer.append(d);
		stringBuffer.append(' ');
	}
	/**
	 * Length-prefixed rather than terminated, so the text may hold spaces: "hi" gives "2 hi", and
	 * null and "" both give "0 ".
	 */
	public void writeString(String s) throws IOException {
		stringBuffer.append(STRING);
		if	((s == null) || (s.length() < 1)) {
			stringBuffer.append(0);
			stringBuffer.append(' ');
		}
		else {
			stringBuffer.append(s.length());
			stringBuffer.append(' ');
			stringBuffer.append(s);
		}
	}
	
}
