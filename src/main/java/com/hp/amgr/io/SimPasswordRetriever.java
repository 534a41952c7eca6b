package com.hp.amgr.io;

import com.hp.amgr.util.Hostname;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The user/password pairs that the CMS holds for a host and protocol:
 * lines "<host> <user> <password>" of the file <protocol>_passwords
 * (wbem_passwords) in the AD SSL directory. The host is its name or its
 * short name.
 */
public class SimPasswordRetriever {
	String protocol;
	String hostName;
	String[] usernames = new String[0];
	String[] passwords = new String[0];

	public SimPasswordRetriever(String protocol, String hostName) {
		this.protocol = protocol;
		this.hostName = hostName;
	}

	public void performRetrieval() throws IOException {
		String short_name = Hostname.getShortName(new String[] { hostName })[0];
		ArrayList<String> users = new ArrayList<String>();
		ArrayList<String> pws = new ArrayList<String>();
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(SimSslUtil.getAdSslDirectoryPath() + protocol + "_passwords"));
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+", 3);
				if	(f.length == 3 && (f[0].equalsIgnoreCase(hostName) || f[0].equalsIgnoreCase(short_name))) {
					users.add(f[1]);
					pws.add(f[2]);
				}
			}
		} finally {
			in.close();
		}
		usernames = users.toArray(new String[0]);
		passwords = pws.toArray(new String[0]);
	}

	public String[] getUsername() {
		return	usernames;
	}

	public String[] getPassword() {
		return	passwords;
	}

	/** Drops the passwords held */
	public void destroyHandler() {
		usernames = new String[0];
		passwords = new String[0];
	}
}
