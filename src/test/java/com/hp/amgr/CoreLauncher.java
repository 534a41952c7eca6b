package com.hp.amgr;

import com.hp.amgr.core.DataServer;
import com.hp.amgr.core.Properties;

/*
 * Starts a test core: CoreLauncher <dataroot> <execroot> name=value ...
 * sets the properties, then runs DataServer.main.
 */
public class CoreLauncher {
	public static void main(String[] args) {
		Properties p = Properties.getProperties();
		p.setProperty("dataroot", args[0]);
		p.setProperty("execroot", args[1]);
		for (int i = 2; i < args.length; i++) {
			// Splits at the first '=' only, so a value may contain '='; an argument without '='
			// throws.
			String[] kv = args[i].split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		DataServer.main(new String[0]);
	}
}
