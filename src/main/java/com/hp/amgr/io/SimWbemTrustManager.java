package com.hp.amgr.io;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

/**
 * Trust of the WBEM client in the agents' CIM servers: a certificate is
 * trusted when it is in the agent trust store, i.e. after its exchange.
 */
public class SimWbemTrustManager implements X509TrustManager {
	static Logger logger = Logger.getLogger("am.wbem");

	public SimWbemTrustManager() {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkServerTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		String alias = null;
		try {
			alias = SecureSocketLayerUtil.getAgentTrustStore().getCertificateAlias(chain[0]);
		} catch (Exception e) {
			logger.warning("agent trust store: " + e);
		}
		if	(alias == null) {
			throw	new CertificateException("No trusted certificate found for " + chain[0].getSubjectX500Principal());
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return	new X509Certificate[0];
	}
}
