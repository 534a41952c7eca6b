/*
 * Runs deployment end to end on real processes: the agent_config script, AmgrRemoteExec in a child
 * JVM, and the agent's state directory, whose files show what reached the agent. start checks that
 * sshd and the script are present, starts the core, then stops the agent and deletes its state so
 * it looks uninstalled. Tests t1 to t6 each rely on what the one before left behind: t2 deploys,
 * t3 to t6 use WBEM and the remote exec tool, and t6 leaves the agent stopped. stop stops the
 * agent again and clears its state whatever the tests did.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.hp.amgr.AgentFixture.await;

import com.hp.amgr.CoreFixture;
import com.hp.amgr.core.Agent;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Agent deployment on this machine as a managed host (bin/setup --host): over
// SSH to /opt/amgr/bin/agent_config, and over WBEM to the stand-in agent's CIM
// server.  The tests share the machine's one stand-in agent and run in name
// order: a fresh install, the deployment, then the WBEM channel.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployTest {

	/**
	 * Each agentConfig call runs this script with the given flags and returns its exit code.
	 */
	static final String AGENT_CONFIG = "/opt/amgr/bin/agent_config";
	static String host;
	/**
	 * The agent keeps its files here (cms_name, commands/, access_list). The tests read them to
	 * see what the core sent.
	 */
	static File state;
	static DataInterfaceThick data;

	@BeforeClass
	public static void start() throws Exception {
		// The connection only proves that something listens on the SSH port. try-with-resources
		// closes it at once.
		try (Socket s = new Socket("127.0.0.1", 22)) {
		} catch (IOException e) {
			fail("sshd is not running on this machine: run bin/setup --host as root (" + e + ")");
		}
		if (!new File(AGENT_CONFIG).canExecute()) {
			fail(AGENT_CONFIG + " is missing: run bin/setup --host as root");
		}
		host = InetAddress.getLocalHost().getHostName();
		state = new File("/var/opt/amgr-agent/" + host);
		// The core must be started before CoreFixture.data() can hand out its model.
		CoreFixture.start();
		data = CoreFixture.data();
		// uninstall the stand-in agent
		agentConfig("-stop");
		delete(state);
		// Turned back off in stop, since the model is shared with other test classes.
		data.setPropertyString("core.DynamicDiscovery", "on");
		// the agent is let in by the certificate exchange alone
		data.setPropertyString("agent.autoacceptcert", "off");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The same cleanup as in start, so the agent ends stopped and with no state whatever order
		// the tests failed in.
		agentConfig("-stop");
		delete(state);
		data.setPropertyString("core.DynamicDiscovery", "off");
	}

	@Test
	public void t1_agentNotInstalled() throws Exception {
		// "localhost" has no state directory, so the state engine settles on NOTINSTALLED and the
		// remote check prints exactly one line.
		data.findaddHost("localhost", Host.AgentSource.SIM);
		await("NOTINSTALLED", () -> state("localhost", Host.HostState.NOTINSTALLED));
		assertEquals("Agent not installed\n", remoteExec(0, "check", "localhost"));
	}

	@Test
	public void t2_newHostDeployedToPendingUpThenUp() throws Exception {
		// installed, not running
		assertEquals(0, agentConfig("-start"));
		// Starting and then stopping leaves the agent installed but not running, so the core's
		// deployment leads to PENDINGUP rather than UP.
		assertEquals(0, agentConfig("-stop"));
		data.findaddHost(host, Host.AgentSource.SIM);
		await("PENDINGUP", () -> state(host, Host.HostState.PENDINGUP));
		// Deployment must have stored the agent's certificate under the host name and written the
		// core's name into cms_name.
		assertTrue(SecureSocketLayerUtil.getAgentTrustStore().containsAlias(host));
		assertEquals(Arrays.asList(SimSslUtil.getCmsName()), Files.readAllLines(new File(state, "cms_name").toPath()));
		assertEquals(0, agentConfig("-start"));
		// With the agent running, the host moves on from PENDINGUP to UP.
		await("UP", () -> state(host, Host.HostState.UP));
	}

	@Test
	public void t3_wbemCommandReachesAgent() throws Exception {
		// A bare Host that only has a name is enough to send. The agent saves each command in a
		// file named after it, with one name=value line per argument.
		Host h = new Host() {};
		h.setName(host);
		h.getAgent().setAgentChannelType("wbem");
		h.getAgent().sendAgent("stopWorkload", new String[] { "workloadId" }, new String[] { "deploy test" });
		assertEquals(Arrays.asList("workloadId=deploy test"), Files.readAllLines(new File(state, "commands/stopWorkload").toPath()));
	}

	@Test
	public void t4_refusedWbemUserGetsAccessListPushed() throws Exception {
		// Each line of the password file holds host, user and password. The core uses this entry
		// when the certificate logon is refused.
		Files.write(new File(CoreFixture.dataroot, "ssl/wbem_passwords").toPath(), (host + " deployuser secret\n").getBytes());
		// no certificate logon
		assertEquals(0, agentConfig("-r"));
		// With no access list before the connect, the list that appears afterwards can only come
		// from this connection.
		assertFalse(new File(state, "access_list").exists());
		Host h = new Host() {};
		h.setName(host);
		h.connectWbemProvider().close();
		assertEquals(Arrays.asList("deployuser"), Files.readAllLines(new File(state, "access_list").toPath()));
	}

	@Test
	public void t5_amgrRemoteExec() throws Exception {
		// The check output must name the same core that t2 wrote into cms_name.
		assertTrue(remoteExec(0, "check", host).contains("server.name=" + SimSslUtil.getCmsName() + "\n"));
		// An unknown subcommand must exit with code 3. Its output is not used.
		remoteExec(3, "frob", host);
	}

	@Test
	public void t6_failedWbemCommandTellsItsStatus() throws Exception {
		Host h = new Host() {};
		h.setName(host);
		String[] names = { "workloadId" }, values = { "deploy test" };
		// An unknown command gives BadProvider and a known one gives Ok. Once the agent is stopped
		// the same known command gives Exception.
		assertEquals(Agent.Status.BadProvider, h.getAgent().sendAgentWbem("frob", names, values));
		assertEquals(Agent.Status.Ok, h.getAgent().sendAgentWbem("stopWorkload", names, values));
		// no CIM server to connect to
		assertEquals(0, agentConfig("-stop"));
		assertEquals(Agent.Status.Exception, h.getAgent().sendAgentWbem("stopWorkload", names, values));
	}

	// the state engine's state (getHostState tells WBEMWARN until a WBEM logon)
	static boolean state(String name, Host.HostState state) {
		try {
			Host h = data.getHost(name);
			return h != null && h.getHostStateString().equals(state.getLabel());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// AmgrRemoteExec in a JVM of its own: its output, after checking its exit code
	static String remoteExec(int code, String... args) throws Exception {
		// Builds a child JVM with this test's own java binary and classpath.
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), AmgrRemoteExec.class.getName() };
		// stderr is discarded, and stdout is read to the end before waitFor, so a full pipe cannot
		// block the child.
		Process p = new ProcessBuilder(concat(command, args)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the assertion message, so a wrong exit code shows what the tool printed.
		assertEquals(out, code, p.waitFor());
		return out;
	}

	static int agentConfig(String... args) throws Exception {
		// inheritIO sends the script's output to the test's console. The call blocks until the
		// script exits.
		return new ProcessBuilder(concat(new String[] { AGENT_CONFIG }, args)).inheritIO().start().waitFor();
	}

	static String[] concat(String[] a, String[] b) {
		// copyOf pads the result with nulls and arraycopy then fills them. For example, {"java"}
		// with {"a","b"} gives {"java","a","b"}.
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because a directory must be empty before it can be deleted. A
		// missing directory is left as it is.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}
}
