// Stand-in for the CIM server (CIMOM) of a managed host with the agent's provider class AmgrAgentProviderClass.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

////
//// HTTPS on port 5989 with the agent's key pair: POST /cimom as the WBEM
//// client stand-in (org.snia.wbem.client.CIMClient) sends it, the method in
//// the header CIMMethod, the string parameters form-encoded.  Logon by the
//// certificate of the CMS of the certificate exchange (cms_cert.pem of the
//// agent's state directory), or by Basic authorization of a user of its
//// access_list (this stand-in takes any password of a listed user).
//// A method is handed to the agent as a command, without CmsHostName;
//// connect also sets where the agent reports (the file server) and ends
//// its connection, so that it reconnects there.
////
public class CimServer implements HttpHandler {

	static Logger logger = Logger.getLogger("am.standin");
	static final int PORT = 5989;
	static final List<String> METHODS = Arrays.asList("wbemAlive", "start", "connect", "resendProcesses",
		"defineMatchablePackage", "defineMatchableTemplate", "defineWorkload", "stopWorkload");

	StandInAgent agent;

	CimServer(StandInAgent agent) {
		this.agent = agent;
	}

	public static void start(StandInAgent agent) throws Exception {
		// any client certificate passes the handshake; handle() judges it
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return	new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(agent.keyManagers(), new TrustManager[] { anyClient }, null);
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(PORT), 0);
		} catch (IOException e) {
			logger.warning("no CIM server on port " + PORT + ": " + e);
			return;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/cimom", new CimServer(agent));
		server.start();
		logger.info(agent.host + " CIM server on port " + PORT);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestHeaders().getFirst("CIMMethod");
		List<String> command = new ArrayList<String>();
		command.add(method);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && !pair.startsWith("CmsHostName=")) {
				command.add(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8));
				command.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int code = 200;
		String answer = "";
		String refusal = refusal(exchange);
		if (refusal != null) {
			code = 403;
			answer = "CIM_ERR_ACCESS_DENIED\n" + refusal;
		} else if (!METHODS.contains(method)) {
			code = 400;
			answer = "CIM_ERR_METHOD_NOT_FOUND\n" + method;
		} else if (!method.equals("wbemAlive")) {
			try {
				if (method.equals("connect")) {
					Files.write(new File(agent.state, "server").toPath(),
						(param(command, "server") + " " + param(command, "port") + "\n").getBytes(StandardCharsets.UTF_8));
					agent.close();
				}
				agent.obey(Collections.singletonList(command.toArray(new String[0])));
			} catch (Exception e) {
				code = 500;
				answer = "CIM_ERR_FAILED\n" + e;
			}
		}
		logger.info(agent.host + " CIM " + method + " " + code);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, (bytes.length == 0) ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// null when the caller may log on, else why not
	String refusal(HttpExchange exchange) throws IOException {
		File cms = new File(agent.state, "cms_cert.pem");
		try {
			Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
			try (FileInputStream f = new FileInputStream(cms)) {
				if (peer[0].equals(CertificateFactory.getInstance("X.509").generateCertificate(f))) {
					return	null;
				}
			}
		} catch (IOException | CertificateException e) {
			// no client certificate, or no CMS certificate kept
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return	"Untrusted certificate";
		}
		String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
		File list = new File(agent.state, "access_list");
		if (list.exists() && Files.readAllLines(list.toPath()).contains(user)) {
			return	null;
		}
		return	"Rejected user " + user;
	}

	static String param(List<String> command, String name) {
		int i = command.indexOf(name);
		return	(i > 0) ? command.get(i + 1) : "";
	}
}
