package com.hp.amgr.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL contexts over the stores of the AD SSL directory (see SimSslUtil),
 * and the agent trust store.
 */
public class SecureSocketLayerUtil {
	static Logger logger = Logger.getLogger("am.ssl");

	static KeyStore loadStore(String path, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(path);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return	ks;
	}

	public static KeyManager[] getCmsKeyManagers(String password) throws IOException, GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadStore(SimSslUtil.getAdSslDirectoryPath() + SimSslUtil.CMSSTORE, password), password.toCharArray());
		return	kmf.getKeyManagers();
	}

	/** Client side of the UI link: trusts the CMS certificate */
	public static SSLContext getSSLContextForUI(String password) throws IOException, GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(loadStore(SimSslUtil.getAdSslDirectoryPath() + SimSslUtil.CMSSTORE, password));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return	ctx;
	}

	/** Server side of the UI link and of the agent port: the CMS key pair */
	public static SSLContext getSSLContextForServer(String password) throws IOException, GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(getCmsKeyManagers(password), null, null);
		return	ctx;
	}

	/** The agent certificates by host name; empty when there is no store yet */
	public static synchronized KeyStore getAgentTrustStore() throws IOException, GeneralSecurityException {
		String path = SimSslUtil.getAdSslDirectoryPath() + SimSslUtil.AGENTSTORE;
		if	(new File(path).exists()) {
			return	loadStore(path, SimSslUtil.STOREPASSWORD);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		return	ks;
	}

	/**
	 * Stores the first certificate (PEM, text before it skipped, or DER) read
	 * from the stream as the one of the agent on system_name.
	 */
	public static void addStreamCertToAgentTrustStore(String system_name, InputStream in) throws IOException, GeneralSecurityException {
		addCertToAgentTrustStore(system_name, CertificateFactory.getInstance("X.509").generateCertificate(in));
	}

	public static synchronized void addCertToAgentTrustStore(String system_name, Certificate cert) throws IOException, GeneralSecurityException {
		KeyStore ks = getAgentTrustStore();
		ks.setCertificateEntry(system_name, cert);
		FileOutputStream out = new FileOutputStream(SimSslUtil.getAdSslDirectoryPath() + SimSslUtil.AGENTSTORE);
		try {
			ks.store(out, SimSslUtil.STOREPASSWORD.toCharArray());
		} finally {
			out.close();
		}
		logger.info("agent certificate of " + system_name + " stored");
	}
}
