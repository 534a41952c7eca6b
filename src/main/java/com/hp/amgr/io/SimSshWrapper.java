package com.hp.amgr.io;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * SSH sessions as the CMS's own user, with its OpenSSH key (~/.ssh/id_ed25519
 * or ~/.ssh/id_rsa) and known hosts (~/.ssh/known_hosts): a host whose key is
 * not known there is refused ("UnknownHostKey:").
 */
public class SimSshWrapper {
	static final int SSHPORT = 22;

	/** A session not yet connected, or null when there is no key */
	public static Session getSshSession(String host, String user) throws IOException {
		String ssh_dir = System.getProperty("user.home") + File.separator + ".ssh" + File.separator;
		File key = new File(ssh_dir + "id_ed25519");
		if	(!key.exists()) {
			key = new File(ssh_dir + "id_rsa");
		}
		if	(!key.exists()) {
			return	null;
		}
		try {
			JSch jsch = new JSch();
			jsch.addIdentity(key.getPath());
			jsch.setKnownHosts(ssh_dir + "known_hosts");
			Session session = jsch.getSession(user, host, SSHPORT);
			session.setConfig("StrictHostKeyChecking", "yes");
			return	session;
		} catch (JSchException e) {
			throw	new IOException(e.getMessage(), e);
		}
	}

	/** Waits until the remote command has ended; timeoutMillis 0 waits without limit */
	public static void waitForChannelClose(Channel channel, long timeoutMillis) throws IOException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!channel.isClosed()) {
			if	(timeoutMillis > 0 && System.currentTimeMillis() >= end) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw	new InterruptedIOException();
			}
		}
	}
}
