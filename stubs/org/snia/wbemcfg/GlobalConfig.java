package org.snia.wbemcfg;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbemcfg.GlobalConfig: holds the name of the
 * trust manager class that CIMClient uses for https logons by user and password.
 */
public class GlobalConfig {
	private static String	trustManager;

	public static void setTrustManager(String className) {
		trustManager = className;
	}

	public static String getTrustManager() {
		return	trustManager;
	}
}
