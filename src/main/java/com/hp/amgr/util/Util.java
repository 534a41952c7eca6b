package com.hp.amgr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final Pattern	PLACEHOLDER = Pattern.compile("%(\\d+)");

	public static String[] toArray(Vector v) {
		return	(String[]) v.toArray(new String[v.size()]);
	}

	/*
	 * A file name made of the given name: characters other than letters, digits, '-' and '_' become '_'.
	 */
	public static String toFilename(String s) {
		return	s.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	public static String concatenate(List<String> parts, String sep) {
		return	String.join(sep, parts);
	}

	/*
	 * Groups 1..n of the first match of p in s; empty when p does not match.
	 */
	public static List<String> findGroups(Pattern p, String s) {
		List<String>	groups = new ArrayList<String>();
		Matcher	m = p.matcher(s);
		if	(m.find()) {
			for	(int i = 1; i <= m.groupCount(); i++) {
				groups.add(m.group(i));
			}
		}
		return	groups;
	}

	/*
	 * The smallest N for which "%N" occurs in name, or -1.
	 */
	public static int getMinimalPlaceHolder(String name) {
		int	min = -1;
		Matcher	m = PLACEHOLDER.matcher(name);
		while	(m.find()) {
			int	n = Integer.parseInt(m.group(1));
			if	(min == -1 || n < min) {
				min = n;
			}
		}
		return	min;
	}
}
