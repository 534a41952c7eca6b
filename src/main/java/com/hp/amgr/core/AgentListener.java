/*
 * Accepts agent connections over mutually authenticated TLS, serves each in its own thread, and
 * turns each length-framed message into an update of one host in the Data registry. report reads
 * the fields in a fixed order that must match what the agent writes. Between host.messageStart and
 * messageEnd it updates the host's hardware, load, process, package and package-file data. Its
 * reply carries the host's queued agent messages and up to PACKAGEREQUESTS packages whose files
 * are still wanted. readMessage and writeMessage frame each message as S, a decimal char count, a
 * space, then the body, and AgentTrustManager decides which client certificates the handshake
 * accepts.
 */
package com.hp.amgr.core;

import com.hp.amgr.Constants;
import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.io.SecureSocketLayerUtil;
import com.hp.amgr.io.SimWbemTrustManager;
import com.hp.amgr.util.Ukey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;

////
//// Class AgentListener
////
//// Takes the reports of the agents on core.agent.port.ssl, one thread
//// per connection.  Each report is one Ruffian string: it updates its
//// host, and is answered with the host's queued back-channel commands
//// and the packages whose file lists the core wants.
////
public class AgentListener extends Thread {

	static Logger logger = Logger.getLogger("am.agentlistener");

	// package file lists asked for in one reply
	static final int PACKAGEREQUESTS = 20;

	public AgentListener() {
		super("agentlistener");
	}

	public void run() {
		Properties properties = Properties.getProperties();
		int port = properties.getPropertyInt("core.agent.port.ssl");
		try {
			// the AD key pair, and agents by their certificates
			SSLContext context = SSLContext.getInstance("TLS");
			// Key managers come from the store opened with ssl.storepassword, client certificates
			// are judged by AgentTrustManager, and the null SecureRandom lets the provider use its
			// default.
			context.init(SecureSocketLayerUtil.getCmsKeyManagers(properties.getProperty("ssl.storepassword")), new TrustManager[] { new AgentTrustManager() }, null);
			SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(port, properties.getPropertyInt("core.backlog"));
			// A client certificate is required, so an agent without one fails the handshake before
			// serve ever runs.
			server.setNeedClientAuth(true);
			logger.info("listening for agents on port " + port);
			// Any exception from setup or accept leaves this loop and ends the listener for good;
			// failures of single connections stay inside their own threads.
			while (true) {
				final Socket socket = server.accept();
				// One thread per connection, named by the peer address, so a slow agent does not
				// hold up accept.
				new Thread("agent " + socket.getInetAddress().getHostAddress()) {
					public void run() { serve(socket); }
				}.start();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "agent listener on port " + port + " stopped", e);
		}
	}

	// the reports of one connection, until the agent closes it
	void serve(Socket socket) {
		try {
			Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			String report;
			// The loop ends when the agent closes the stream (readMessage returns null) or when
			// report refuses the protocol version; in the second case the socket closes without
			// any reply.
			while ((report = readMessage(in)) != null) {
				String reply = report(report);
				if (reply == null) {
					break;
				}
				writeMessage(out, reply);
			}
		} catch (Exception e) {
			logger.warning("agent " + socket.getInetAddress().getHostAddress() + " dropped: " + e);
		} finally {
			// Runs on every path, so the socket closes after a clean end, a refusal or a parse
			// error; a failure to close is ignored.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// one message: a Ruffian string, null at the end of the stream
	public static String readMessage(Reader in) throws IOException {
		// Example: the input S5 hello yields hello. The length counts chars, as writeMessage does
		// with String.length. End of stream before the S is a clean end. End of stream inside the
		// digits reads as -1 and fails the digit check. A space right after the S gives length 0
		// and an empty body.
		int c = in.read();
		if (c < 0) {
			return null;
		}
		if (c != 'S') {
			throw new IOException("expected a Ruffian string, got " + (char) c);
		}
		int length = 0;
		while ((c = in.read()) != ' ') {
			if (c < '0' || c > '9') {
				throw new IOException("bad message length");
			}
			length = length * 10 + (c - '0');
		}
		char[] buf = new char[length];
		// read may deliver fewer chars than asked for, so this loops until the whole length has
		// arrived.
		for (int n = 0; n < length; ) {
			int r = in.read(buf, n, length - n);
			if (r < 0) {
				throw new IOException("message cut short");
			}
			n += r;
		}
		return new String(buf);
	}

	public static void writeMessage(Writer out, String body) throws IOException {
		// Each message is flushed, so the agent sees the reply without waiting for more output.
		out.write("S" + body.length() + " " + body);
		out.flush();
	}

	// applies one report to its host; the reply, or null for an agent too old
	String report(String report) throws Exception {
		DataInterfaceThick data = Data.getData();
		RuffianInput in = new RuffianInput(report);
		// Versions are compared as integers, so 10 counts as newer than 9; a non-numeric version
		// throws NumberFormatException, which serve logs before dropping the connection.
		String version = in.readString();
		if (Integer.parseInt(version) < Integer.parseInt(Constants.AMMINPROTOVERSION)) {
			logger.warning("agent protocol " + version + " refused");
			return null;
		}
		String name = in.readString();
		String ip = in.readString();
		String channel = in.readString();
		int agentVersion = in.readInt();
		long seqno = in.readLong();
		long messageTime = in.readLong();
		// The three strings are ostype, osversion and arch, in the order findaddPlatform takes
		// them; all blank gives the null platform.
		Platform platform = data.findaddPlatform(in.readString(), in.readString(), in.readString());

		// the host by its name or short name, else a new one
		Host host = data.getHost(name);
		// getHost(name) is an exact match. Otherwise the first host sharing the short name is
		// reused, and only then is a new host made with this report's ip and platform.
		if (host == null) {
			Ukey[] keys = data.getMatchHosts(name);
			host = keys.length > 0 ? data.getHost(keys[0]) : data.findaddHost(name, ip, platform, Host.AgentSource.AGENT);
		}
		host.setAgentChannel(channel);
		// Records this read with the report's size, the agent's sequence number and its version.
		host.addRead(System.currentTimeMillis(), report.length(), seqno, agentVersion);
		host.touch();
		host.setIp(ip);
		host.setPlatform(platform);
		host.setModel(in.readString());
		host.setNprocessors(in.readInt());
		host.setPhysMem(in.readLong());
		host.setTotalRealMem(in.readLong());
		host.setActiveRealMem(in.readLong());
		host.setTotalVirtMem(in.readLong());
		host.setActiveVirtMem(in.readLong());
		host.setCpuPct(in.readDouble(-1.0));
		host.setCpuUserPct(in.readDouble(-1.0));
		host.setCpuSysPct(in.readDouble(-1.0));
		host.setCpuNicePct(in.readDouble(-1.0));
		host.setRatePageIn(in.readLong());
		host.setRatePageOut(in.readLong());
		host.setRatePgSwapIn(in.readLong());
		host.setRatePgSwapOut(in.readLong());
		host.setRateSysCalls(in.readLong());
		// Frequencies are replaced, not merged: cleared, then refilled from the count that
		// follows.
		host.clearFreq();
		for (int n = in.readInt(); n > 0; n--) {
			host.addFreq(in.readString());
		}

		// messageStart and messageEnd bracket the process and package updates. messageTerminate in
		// the finally runs even when a field fails to parse, while messageEnd, given the agent's
		// message time, runs only once every field has been read.
		host.messageStart();
		try {
			for (int n = in.readInt(); n > 0; n--) {
				Process p = host.addProcess(in.readInt(), in.readString());
				p.addPpid(in.readInt());
				p.addUid(in.readInt());
				p.addGid(in.readInt());
				p.addSid(in.readInt());
				p.addUser(in.readString());
				p.addGroup(in.readString());
				p.addPath(in.readString());
				p.addCmdline(in.readString());
				p.addCwd(in.readString());
				p.addCterm(in.readString());
				p.setStartTime(in.readLong());
				p.setSystem(in.readBoolean());
				p.addCpu(in.readDouble(0.0));
				p.addUserCpu(in.readDouble(0.0));
				p.addSysCpu(in.readDouble(0.0));
				p.addNiceCpu(in.readDouble(0.0));
				p.addRssData(in.readLong());
				p.addRssText(in.readLong());
				p.addRssStack(in.readLong());
				p.addRssPrivate(in.readLong());
				p.addRssOther(in.readLong());
				p.addVssData(in.readLong());
				p.addVssText(in.readLong());
				p.addVssStack(in.readLong());
				p.addVssMmap(in.readLong());
				// Each process gets a fresh set, so ports missing from this report disappear.
				Set<String> ports = new HashSet<String>();
				for (int m = in.readInt(); m > 0; m--) {
					ports.add(in.readString());
				}
				p.setPorts(ports);
			}
			// The package list is optional; when the flag is false the host's package entries stay
			// as they were.
			if (in.readBoolean()) {
				for (int n = in.readInt(); n > 0; n--) {
					// Name and version are interned before the lookup, and title, description and
					// parent are passed with the reporting host's name.
					Package pkg = data.findaddPackage(in.readString().intern(), in.readString().intern(), platform);
					pkg.setTitle(in.readString(), name);
					pkg.setDescription(in.readString(), name);
					String parentName = in.readString();
					String parentVersion = in.readString();
					// An empty parent name means no parent; the parent version is read either way
					// to keep the stream in step.
					if (parentName.length() > 0) {
						pkg.setParent(parentName, parentVersion, name);
					}
					pkg.setPatch(in.readBoolean());
					pkg.addHost(host);
					host.addPackage(pkg, in.readLong());
				}
			}
			// These file lists answer earlier package requests. Marking a package complete, even
			// one with no files, keeps getPackageRequests from asking for it again.
			for (int n = in.readInt(); n > 0; n--) {
				Package pkg = data.findPackage(in.readString(), in.readString(), platform);
				for (int m = in.readInt(); m > 0; m--) {
					pkg.addFileExec(in.readString());
				}
				for (int m = in.readInt(); m > 0; m--) {
					pkg.addFileNotexec(in.readString());
				}
				pkg.setComplete(true);	// also when it has no files
			}
			host.messageEnd(messageTime);
		} finally {
			host.messageTerminate();
		}

		// the reply: commands taken off the back channel, then package requests
		RuffianOutput out = new RuffianOutput();
		// The count is taken once and that many messages are removed from the front, so a message
		// queued while the reply is built waits for the next report.
		int n = host.agent.messages.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			Agent.Message message = host.agent.messages.remove(0);
			String[] names = message.getParmNames();
			String[] values = message.getParmValues();
			out.writeString(message.getCommand());
			out.writeInt(names.length);
			for (int j = 0; j < names.length; j++) {
				out.writeString(names[j]);
				out.writeString(values[j]);
			}
		}
		// getPackageRequests marks each returned package pending for this host, so other agents
		// are not asked for the same files meanwhile.
		Package[] requests = data.getPackageRequests(host, PACKAGEREQUESTS);
		out.writeInt(requests.length);
		for (int i = 0; i < requests.length; i++) {
			out.writeString(requests[i].getName());
			out.writeString(requests[i].getVersion());
		}
		return out.toString();
	}

	// an agent certificate of the agent trust store, or any one while
	// agent.autoacceptcert is on (it is then stored under its CN)
	class AgentTrustManager extends SimWbemTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				// A certificate the parent trust manager accepts passes at once; any rejection by
				// it falls through to the CN handling below.
				super.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException notStored) {
			}
			X509Certificate cert = chain[0];
			// Takes the CN from the subject name: CN=node7,OU=lab gives node7, and OU=lab,CN=node7
			// gives the same; a subject without CN= does not match, and the whole name is kept.
			String host = cert.getSubjectX500Principal().getName().replaceFirst("^(?:.*,)?CN=([^,]*).*$", "$1");
			// If storing fails, the error is logged and the certificate is rejected as if
			// auto-accept were off.
			if (Properties.getProperties().isOn("agent.autoacceptcert")) {
				try {
					SecureSocketLayerUtil.addCertToAgentTrustStore(host, cert);
					return;
				} catch (Exception e) {
					logger.warning("agent trust store: " + e);
				}
			}
			// Raises an AGENT_UNCERTIFIED event, then fails the handshake.
			Event.create(EventType.Type.AGENT_UNCERTIFIED, "uncertified agent " + host);
			throw new CertificateException("agent " + host + " is not certified");
		}
	}
}
