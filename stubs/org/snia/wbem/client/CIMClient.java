package org.snia.wbem.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbemcfg.GlobalConfig;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.client.CIMClient. Each invokeMethod is one
 * HTTP(S) POST to <host url>/cimom with headers CIMMethod and CIMObject (<namespace>:<class>),
 * Authorization Basic when made with user and password, and the in-parameters as
 * application/x-www-form-urlencoded. Answer 200: the body is the return value. Answer 4xx/5xx:
 * the first body line is the CIM error id, the rest the message.
 */
public class CIMClient {
	private final CIMNameSpace		nameSpace;
	private final SSLSocketFactory	socketFactory;
	private final String			authorization;
	private int						timeout;

	/** logon by the client certificate of the context */
	public CIMClient(CIMNameSpace nameSpace, SSLContext context) throws CIMException {
		this.nameSpace = nameSpace;
		this.socketFactory = context.getSocketFactory();
		this.authorization = null;
	}

	/** logon by user and password; https trusts by GlobalConfig's trust manager */
	public CIMClient(CIMNameSpace nameSpace, String user, String password, int protocol) throws CIMException {
		this.nameSpace = nameSpace;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if	(!nameSpace.getHostURL().startsWith("https:")) {
			this.socketFactory = null;
			return;
		}
		try {
			TrustManager tm = (TrustManager) Class.forName(GlobalConfig.getTrustManager()).getDeclaredConstructor().newInstance();
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { tm }, null);
			this.socketFactory = ctx.getSocketFactory();
		} catch (Exception e) {
			throw new CIMException("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", e.toString());
		}
	}

	/** connect and read timeout in milliseconds, 0 = none */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public CIMValue invokeMethod(CIMObjectPath path, String method, Vector inParams, Vector outParams) throws CIMException {
		StringBuilder body = new StringBuilder();
		for (Object o : inParams) {
			CIMProperty p = (CIMProperty) o;
			Object v = p.getValue().getValue();
			if	(body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(v == null ? "" : v.toString(), StandardCharsets.UTF_8));
		}
		String ns = (path.getNameSpace() != null) ? path.getNameSpace() : nameSpace.getNameSpace();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(nameSpace.getHostURL() + "/cimom").openConnection();
			if	(conn instanceof HttpsURLConnection) {
				// the trust manager judged the certificate; the agent answers under several host names
				((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
				((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("CIMMethod", method);
			conn.setRequestProperty("CIMObject", ns + ":" + path.getObjectName());
			if	(authorization != null)
				conn.setRequestProperty("Authorization", authorization);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			if	(code < 400)
				return	new CIMValue(read(conn.getInputStream()), CIMDataType.getPredefinedType(9));
			String text = read(conn.getErrorStream());
			int nl = text.indexOf('\n');
			String id = ((nl < 0) ? text : text.substring(0, nl)).trim();
			if	(id.length() == 0)
				throw new CIMException("CIMCLIENT_ERR_HTTP_ERROR", "HTTP " + code);
			throw new CIMException(id, (nl < 0) ? "" : text.substring(nl + 1).trim());
		} catch (SocketTimeoutException e) {
			throw new CIMException("CIMCLIENT_ERR_TIMED_OUT", e.toString());
		} catch (SSLException e) {
			throw new CIMException("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", e.toString());
		} catch (IOException e) {
			throw new CIMException("CIMCLIENT_ERR_CONNECTION_FAILED", e.toString());
		}
	}

	/** each call is its own request, nothing stays open */
	public void close() {
	}

	private static String read(InputStream in) throws IOException {
		if	(in == null)
			return	"";
		try (InputStream s = in) {
			return	new String(s.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
