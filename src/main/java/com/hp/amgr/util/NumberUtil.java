package com.hp.amgr.util;

public class NumberUtil {
	/*
	 * The number made of the leading digits of s ("9-42" gives 9), 0 when there are none.
	 */
	public static int parseInt(String s) {
		int	n = 0;
		for	(int i = 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
			n = n * 10 + (s.charAt(i) - '0');
		}
		return	n;
	}

	public static double parseDouble(String s, double dflt) {
		if	(s == null) {
			return	dflt;
		}
		try {
			return	Double.parseDouble(s);
		}
		catch	(NumberFormatException nfe) {
			return	dflt;
		}
	}
}
