// Stand-in for /opt/amgr/bin/agent_config, the configuration command of the HP Application Discovery agent.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

////
//// Acts on the state directory of the stand-in agent of this machine,
//// /var/opt/amgr-agent/<host name>/; the agent is installed when it exists.
//// Besides the agent's own files (see StandInAgent) it keeps there:
//// agent.pid (the agent started by -start), cms_name and cms_cert.pem (the
//// CMS of the certificate exchange: the CIM server trusts it, the agent
//// reports to it), server (where the agent reports: "<name> [port]"),
//// access_list (the WBEM users, one a line).
////
//// agent_config -c | -a | -r | -start [agent options] | -stop | -pushWbemAccessList
//// (-r removes the CMS certificate: the agent is then Disconnected)
//// Exit codes: 0 done, 1 agent not installed, 2 failed, 3 unknown command,
//// 4 no agent certificate.
////
public class AgentConfig {

	File state;

	AgentConfig(File state) {
		this.state = state;
	}

	public static void main(String[] args) {
		String host;
		int code;
		try {
			host = InetAddress.getLocalHost().getHostName();
			code = new AgentConfig(new File("/var/opt/amgr-agent/" + host)).run(host, args);
		} catch (Exception e) {
			System.err.println(e);
			code = 2;
		}
		System.exit(code);
	}

	int run(String host, String[] args) throws Exception {
		String command = (args.length > 0) ? args[0] : "";
		if (command.equals("-start")) {
			return	start(host, Arrays.copyOfRange(args, 1, args.length));
		}
		if (!Arrays.asList("-c", "-a", "-r", "-stop", "-pushWbemAccessList").contains(command)) {
			System.err.println("agent_config: unknown command " + command);
			return	3;
		}
		if (!state.isDirectory()) {
			if (command.equals("-c")) {
				System.out.println("Agent not installed");
				return	0;
			}
			System.err.println("Application Discovery agent " + state + " not found.");
			return	1;
		}
		if (command.equals("-c")) {
			status();
		} else if (command.equals("-a")) {
			return	exchange();
		} else if (command.equals("-r")) {
			new File(state, "cms_cert.pem").delete();
		} else if (command.equals("-stop")) {
			Optional<ProcessHandle> agent = running();
			if (agent.isPresent()) {
				agent.get().destroy();
				agent.get().onExit().get();
			}
			new File(state, "agent.pid").delete();
		} else {
			Set<String> users = new LinkedHashSet<String>(read("access_list"));
			for (String line : new String(System.in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\n")) {
				if (line.trim().length() > 0) {
					users.add(line.trim());
				}
			}
			put("access_list", (String.join("\n", users) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return	0;
	}

	// the status line that AgentStatusRetriever reads, and the CMS of the agent
	void status() throws IOException {
		List<String> cms = read("cms_name");
		if (!running().isPresent()) {
			System.out.println("Agent not running");
		} else if (!new File(state, "agent_cert.pem").exists()) {
			System.out.println("No agent certificate");
		} else if (cms.isEmpty()) {
			System.out.println("No known connection");
		} else if (!new File(state, "cms_cert.pem").exists()) {
			System.out.println("Disconnected");
		} else {
			System.out.println("Connected");
		}
		if (!cms.isEmpty()) {
			System.out.println("server.name=" + cms.get(0));
		}
	}

	// stdin: the CMS name line and its certificate; stdout: the agent certificate
	int exchange() throws Exception {
		File cert = new File(state, "agent_cert.pem");
		if (!cert.exists()) {
			System.err.println("No agent certificate in " + state);
			return	4;
		}
		byte[] in = System.in.readAllBytes();
		int nl = 0;
		while (nl < in.length && in[nl] != '\n') {
			nl++;
		}
		String cms = new String(in, 0, nl, StandardCharsets.ISO_8859_1).trim();
		byte[] pem = Arrays.copyOfRange(in, Math.min(nl + 1, in.length), in.length);
		CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
		put("cms_cert.pem", pem);
		put("cms_name", (cms + "\n").getBytes(StandardCharsets.UTF_8));
		put("server", (cms + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.write(Files.readAllBytes(cert.toPath()));
		System.out.flush();
		return	0;
	}

	// installs the agent (its state directory and key pair) and starts it in the background
	int start(String host, String[] options) throws Exception {
		if (running().isPresent()) {
			return	0;
		}
		state.mkdirs();
		new StandInAgent(host, state, null, 0, null).keys();
		List<String> command = new ArrayList<String>(Arrays.asList("setsid",
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"standin.StandInAgent", "-host", host, "-state", state.getPath()));
		command.addAll(Arrays.asList(options));
		File log = new File(state, "agent.log");
		Process agent = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
			.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).redirectErrorStream(true).start();
		put("agent.pid", (agent.pid() + "\n").getBytes(StandardCharsets.UTF_8));
		return	0;
	}

	Optional<ProcessHandle> running() throws IOException {
		List<String> pid = read("agent.pid");
		return	pid.isEmpty() ? Optional.empty() : ProcessHandle.of(Long.parseLong(pid.get(0).trim())).filter(ProcessHandle::isAlive);
	}

	List<String> read(String name) throws IOException {
		File f = new File(state, name);
		return	f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	// written whole, so that the agent never reads half a file
	void put(String name, byte[] content) throws IOException {
		File tmp = new File(state, name + ".new");
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), new File(state, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
