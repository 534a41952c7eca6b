package com.hp.amgr.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname {
	/*
	 * The IP address of a host, "0.0.0.0" when its name does not resolve.
	 */
	public static String getIP(String host) {
		try {
			return	InetAddress.getByName(host).getHostAddress();
		}
		catch	(UnknownHostException e) {
			return	"0.0.0.0";
		}
	}

	/*
	 * Host names cut at the first '.'; IP addresses are kept whole.
	 */
	public static String[] getShortName(String[] names) {
		String[]	shortNames = new String[names.length];
		for	(int i = 0; i < names.length; i++) {
			String	name = names[i];
			int	dot = name.indexOf('.');
			if	(dot < 0 || name.matches("[0-9.]+") || name.indexOf(':') >= 0) {
				shortNames[i] = name;
			}
			else {
				shortNames[i] = name.substring(0, dot);
			}
		}
		return	shortNames;
	}
}
