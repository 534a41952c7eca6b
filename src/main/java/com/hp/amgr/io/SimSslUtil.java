package com.hp.amgr.io;

import com.hp.amgr.core.Properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The AD SSL directory, ${dataroot}/ssl/, as bin/setup makes it:
 * cms.p12 (the CMS key pair, alias "cms"), cms_cert.pem, cms_name (the CMS
 * host name) and agent_trust.p12 (agent certificates by host name).
 * Every store has the password of the setting ssl.storepassword (default
 * "changeit", the one bin/setup gives them).
 */
public class SimSslUtil {
	static Logger logger = Logger.getLogger("am.ssl");
	/**
	 * Read once when the class loads; a later change of the setting does not reach this value.
	 */
	static final String STOREPASSWORD = Properties.getProperties().getProperty("ssl.storepassword");
	static final String CMSSTORE = "cms.p12";
	static final String AGENTSTORE = "agent_trust.p12";

	/** The AD SSL directory, ending with a separator */
	public static String getAdSslDirectoryPath() {
		// With dataroot "/data" on Unix this gives "/data/ssl/".
		return	Properties.getProperties().getProperty("dataroot") + File.separator + "ssl" + File.separator;
	}

	public static String getCmsNamePath() {
		return	getAdSslDirectoryPath() + "cms_name";
	}

	/** The line of the CMS name file; core.hostname when there is none */
	public static String getCmsName() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(getCmsNamePath()));
			try {
				String line = in.readLine();
				// Only the first line is read; if it is missing or blank, core.hostname is used
				// instead.
				if	(line != null && line.trim().length() > 0) {
					return	line.trim();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing file lands here too, and also falls back to core.hostname.
			logger.warning("CMS name file: " + e);
		}
		return	Properties.getProperties().getProperty("core.hostname");
	}

	/**
	 * JVM-wide key and trust stores (the CMS key pair, the agent certificates)
	 * for SSL connections made without a context of their own.
	 */
	public static void setUpGlobalSslProperties() {
		// These are JVM-wide, so they affect every connection that uses the default SSL setup, not
		// just this component's.
		System.setProperty("javax.net.ssl.keyStore", getAdSslDirectoryPath() + CMSSTORE);
		System.setProperty("javax.net.ssl.keyStorePassword", STOREPASSWORD);
		System.setProperty("javax.net.ssl.trustStore", getAdSslDirectoryPath() + AGENTSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", STOREPASSWORD);
	}

	/** Certificate logon to an agent's CIM server: the CMS key pair, agent certificates trusted */
	public static SSLContext getWbemAltSslContext() throws IOException, GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The null random source leaves the choice to the provider's default.
		ctx.init(SecureSocketLayerUtil.getCmsKeyManagers(STOREPASSWORD),
				new TrustManager[] { new SimWbemTrustManager() }, null);
		return	ctx;
	}
}
