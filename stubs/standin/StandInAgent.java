// Stand-in for the HP Application Discovery agent of a managed host: reports this machine to a core.
package standin;

import com.hp.amgr.Constants;
import com.hp.amgr.core.AgentListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

////
//// Under a host name, with its own key pair, the agent connects to the
//// core's agent port with TLS (trusting the CMS certificate) and reports
//// this machine's processes every process interval, its packages every
//// package interval and in the first report of a connection, and the file
//// lists of the packages a reply asked for.  resendProcesses needs nothing
//// (every report carries the whole process list); every other command is kept as a line
//// "name=value<tab>..." of the file commands/<command>.
////
//// State directory: agent.p12 (the key pair, alias "agent", password
//// "changeit", CN = the host name, made with keytool on first start),
//// agent_cert.pem (its certificate), commands/.
////
//// java standin.StandInAgent [-host name] [-state dir] [-server name]
////   [-port n] [-cmscert file] [-process seconds] [-package seconds]
////
public class StandInAgent {

	static Logger logger = Logger.getLogger("am.standin");
	static final String PASSWORD = "changeit";

	String host;
	File state;
	String server;
	int port;
	File cmsCert;
	long seqno = 0;
	String channel = "back";	// or "wbem": the core sends its commands to the CIM port
	SSLSocket socket = null;
	Reader in = null;
	Writer out = null;

	public StandInAgent(String host, File state, String server, int port, File cmsCert) {
		this.host = host;
		this.state = state;
		this.server = server;
		this.port = port;
		this.cmsCert = cmsCert;
	}

	public static void main(String[] args) throws Exception {
		Map<String,String> opt = new HashMap<String,String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opt.put(args[i], args[i + 1]);
		}
		String host = opt.getOrDefault("-host", InetAddress.getLocalHost().getHostName());
		StandInAgent agent = new StandInAgent(host,
			new File(opt.getOrDefault("-state", "/var/opt/amgr-agent/" + host)),
			opt.getOrDefault("-server", "localhost"),
			Integer.parseInt(opt.getOrDefault("-port", String.valueOf(Constants.PORTCOREAGENTSSL))),
			new File(opt.getOrDefault("-cmscert", "/var/opt/amgr/ssl/cms_cert.pem")));
		agent.channel = opt.getOrDefault("-channel", "back");
		CimServer.start(agent);
		agent.run(Integer.parseInt(opt.getOrDefault("-process", "60")), Integer.parseInt(opt.getOrDefault("-package", "300")));
	}

	void run(int processInterval, int packageInterval) throws Exception {
		Machine machine = new Machine();
		List<String[]> requests = new ArrayList<String[]>();
		while (true) {
			try {
				open();
				logger.info(host + " reports to " + server + ":" + port);
				long packagesTime = 0;
				while (true) {
					Report r = new Report();
					r.host = host;
					r.channel = channel;
					r.ip = socket.getLocalAddress().getHostAddress();
					r.seqno = ++seqno;
					machine.host(r);
					machine.processes(r);
					if (r.time - packagesTime >= packageInterval * 1000L) {
						r.pkgs = Machine.packages();
						packagesTime = r.time;
					}
					for (String[] request : requests) {
						r.files.add(Machine.files(request[0], request[1]));
					}
					send(r);
					requests = r.requests;
					obey(r.commands);
					Thread.sleep(processInterval * 1000L);
				}
			} catch (IOException e) {
				logger.warning(host + ": " + e);
			}
			close();
			Thread.sleep(processInterval * 1000L);
		}
	}

	// the key pair, made on first use
	void keys() throws Exception {
		File store = new File(state, "agent.p12");
		if (store.exists()) {
			return;
		}
		state.mkdirs();
		keytool("-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=" + host, "-keystore", store.getPath(), "-storetype", "PKCS12",
			"-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", "agent", "-keystore", store.getPath(), "-storepass", PASSWORD,
			"-file", new File(state, "agent_cert.pem").getPath());
		logger.info("key pair made, certificate " + new File(state, "agent_cert.pem"));
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed");
		}
	}

	// the agent's key pair, made on first use, for its TLS connections and its CIM server
	KeyManager[] keyManagers() throws Exception {
		keys();
		char[] password = PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream f = new FileInputStream(new File(state, "agent.p12"))) {
			keyStore.load(f, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		return kmf.getKeyManagers();
	}

	// a TLS connection to the core, with the agent's key pair, trusting the CMS certificate
	public void open() throws Exception {
		// the CMS of the certificate exchange or of the connect command (see AgentConfig, CimServer)
		File to = new File(state, "server");
		if (to.exists()) {
			String[] s = Files.readAllLines(to.toPath()).get(0).trim().split(" ");
			server = s[0];
			port = (s.length > 1) ? Integer.parseInt(s[1]) : port;
			cmsCert = new File(state, "cms_cert.pem");
		}
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		try (FileInputStream f = new FileInputStream(cmsCert)) {
			trustStore.setCertificateEntry("cms", CertificateFactory.getInstance("X.509").generateCertificate(f));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers(), tmf.getTrustManagers(), null);
		socket = (SSLSocket) context.getSocketFactory().createSocket(server, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
	}

	// one report, and the core's reply into it
	public void send(Report r) throws IOException {
		AgentListener.writeMessage(out, r.encode());
		String reply = AgentListener.readMessage(in);
		if (reply == null) {
			throw new EOFException("the core closed the connection");
		}
		r.decodeReply(reply);
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
	}

	void obey(List<String[]> commands) throws IOException {
		for (String[] c : commands) {
			logger.info(host + " got " + c[0]);
			if (c[0].equals("resendProcesses")) {
				continue;
			}
			List<String> parms = new ArrayList<String>();
			for (int i = 1; i + 1 < c.length; i += 2) {
				parms.add(c[i] + "=" + c[i + 1]);
			}
			File dir = new File(state, "commands");
			dir.mkdirs();
			Files.write(new File(dir, c[0]).toPath(), (String.join("\t", parms) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}
}
