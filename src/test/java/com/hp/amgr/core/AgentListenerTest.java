/*
 * Drives the core through StandInAgent connections and checks the data it builds. This covers
 * running applications from processes, installed applications from packages, and the events for
 * sequence gaps, refused certificates and silent hosts. start() writes the AgTest template into
 * the exec root, turns agent.autoacceptcert on for the whole class and waits until the template is
 * read. Each test uses its own loopback address as its host, so tests never share a host.
 * Assertions right after send() read the core's data without waiting, while template and property
 * effects are awaited.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.hp.amgr.AgentFixture.*;

import com.hp.amgr.CoreFixture;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Report;
import standin.StandInAgent;

// Agents as they reach the core's agent port: stand-in agents writing reports.
// The hosts are named by loopback addresses, so that the status query of a
// timed-out host stays on this machine.
public class AgentListenerTest {

	/**
	 * One application, AgTest app 1.0, claiming processes whose path ends in /agtestd, with
	 * pidtree false.
	 */
	static final String TEMPLATE = "<?xml version='1.0' encoding='utf-8'?>\n<applications><application>"
		+ "<name>AgTest app</name><title>Agent test</title><version>1.0</version>"
		+ "<pid-scope>any</pid-scope><user-scope>any</user-scope><pidtree>false</pidtree>"
		+ "<process-scan><path>/agtestd$</path></process-scan></application></applications>\n";

	static DataInterfaceThick data;

	@BeforeClass
	public static void start() throws Exception {
		CoreFixture.start();
		data = CoreFixture.data();
		// Read by the core's template reader, which CoreFixture runs with an interval of 1; await
		// allows up to 60 s.
		Files.write(new File(CoreFixture.execroot, "templates/agtest.atd").toPath(), TEMPLATE.getBytes("UTF-8"));
		data.setPropertyString("agent.autoacceptcert", "on");
		await("template read", () -> data.isTemplateExist(new Ukey("te:AgTest app", "1.0")));
	}

	@AfterClass
	public static void stop() {
		data.setPropertyString("agent.autoacceptcert", "off");
	}

	@Test
	public void processesMakeRunningApplications() throws Exception {
		String host = "127.0.0.11";
		Ukey hostKey = Host.makeUkey(host);
		StandInAgent agent = agent(host);
		// Pids 101 and 102 match /agtestd$; 103 matches no template and becomes debris.
		Report r = report(host, 1, proc(101, "/usr/sbin/agtestd"), proc(102, "/usr/sbin/agtestd"), proc(103, "/bin/agtest-other"));
		agent.send(r);
		// the first numbered report is answered on the back channel
		assertEquals("resendProcesses", r.commands.get(0)[0]);
		Ukey rAppKey = null;
		// Exactly one running application of the template: a second one fails the assertNull.
		for (Ukey k : data.getRunningApplicationKeys(hostKey)) {
			if (k.startsWith("ra:te:AgTest app:1.0")) {
				assertNull("one running application", rAppKey);
				rAppKey = k;
			}
		}
		assertNotNull(rAppKey);
		assertEquals(2, data.getProcessCount(rAppKey));
		assertEquals(1, data.getDebrisKeys(hostKey).length);
		List<EventType.Type> events = events(data.getEventerLocationAndEventKeys(hostKey));
		assertTrue(events.toString(), events.containsAll(Arrays.asList(
			EventType.Type.HOST_NEW, EventType.Type.HOST_UP, EventType.Type.APPLICATION_START)));
		// APPLICATION_NEW is raised on the application type key, not on the host.
		assertTrue(events(data.getEventerEventKeys(new Ukey("aa:te:AgTest app:1.0"))).contains(EventType.Type.APPLICATION_NEW));

		// Pid 102 gone: the running application keeps one process.
		agent.send(report(host, 2, proc(101, "/usr/sbin/agtestd"), proc(103, "/bin/agtest-other")));
		assertEquals(1, data.getProcessCount(rAppKey));

		// stopped, then started again: a running instance of its application type again
		Ukey aaKey = new Ukey("aa:te:AgTest app:1.0");
		agent.send(report(host, 3, proc(103, "/bin/agtest-other")));
		assertFalse(Arrays.asList(data.getRunningApplicationKeys(aaKey)).contains(rAppKey));
		// New pid 104 brings back the same running application key, not a new one.
		agent.send(report(host, 4, proc(104, "/usr/sbin/agtestd"), proc(103, "/bin/agtest-other")));
		assertTrue(Arrays.asList(data.getRunningApplicationKeys(aaKey)).contains(rAppKey));

		// a template of this platform whose patterns are taken out of its file matches no process, not even one
		// of its running application; its patterns put back are read again
		Ukey key = new Ukey("te:AgNopat app", "1.0");
		File file = new File(CoreFixture.execroot, "templates/agnopat.atd");
		String scan = "<process-scan><path>/agnopatd$</path></process-scan>";
		// Built from TEMPLATE: renamed, its process scan replaced by a %s slot, and limited to
		// this JVM's os.name, os.version and os.arch so that it applies to this platform.
		String template = TEMPLATE.replace("AgTest app", "AgNopat app").replace("<process-scan><path>/agtestd$</path></process-scan>", "%s")
			.replace("<application>", "<application ostype='" + System.getProperty("os.name") + "' osversion='" + System.getProperty("os.version")
				+ "' arch='" + System.getProperty("os.arch") + "'>");
		Files.write(file.toPath(), String.format(template, scan).getBytes("UTF-8"));
		await("template read", () -> data.isTemplateExist(key));
		// Pid 201 matches the new template, so 103 stays the only debris.
		agent.send(report(host, 5, proc(201, "/usr/sbin/agnopatd"), proc(103, "/bin/agtest-other")));
		assertEquals(1, data.getDebrisKeys(hostKey).length);
		// An empty slot leaves the template without patterns; the await waits until the core has
		// reread it.
		Files.write(file.toPath(), String.format(template, "").getBytes("UTF-8"));
		await("patterns gone", () -> data.getTemplate(key).getPatterns() == null);
		agent.send(report(host, 6, proc(201, "/usr/sbin/agnopatd"), proc(202, "/usr/sbin/agnopatd"), proc(103, "/bin/agtest-other")));
		// Without patterns, 201 and 202 match nothing and join 103: three debris.
		assertEquals(3, data.getDebrisKeys(hostKey).length);
		// Patterns written back, so the template matches again.
		Files.write(file.toPath(), String.format(template, scan).getBytes("UTF-8"));
		await("patterns back", () -> data.getTemplate(key).getPatterns() != null);
		agent.close();
	}

	// templates whose patterns have groups: the group names the application (%1) and binds its processes
	@Test
	public void groupsNameAndBindRunningApplications() throws Exception {
		// AgName's group 1 is an optional literal $x: /usr/sbin/agname$xd is named AgName$x, and
		// /usr/sbin/agnamed, with the group unmatched, AgName; AgTree follows the pid tree.
		Files.write(new File(CoreFixture.execroot, "templates/aggroup.atd").toPath(), ("<applications><application>"
			+ "<name>AgName%1</name><version>1.0</version><pidtree>false</pidtree><process-scan><path>/agname(\\$x)?d$</path></process-scan>"
			+ "</application><application>"
			+ "<name>AgTree</name><version>1.0</version><pidtree>true</pidtree><process-scan><path>/agtree-(\\w+)$</path></process-scan>"
			+ "</application></applications>\n").getBytes("UTF-8"));
		await("templates read", () -> data.isTemplateExist(new Ukey("te:AgTree", "1.0")));
		String host = "127.0.0.16";
		Ukey hostKey = Host.makeUkey(host);
		StandInAgent agent = agent(host);
		Report.Proc child = proc(302, "/usr/sbin/agtree-a");
		// Same path as its parent 301, so both processes belong to one AgTree application.
		child.ppid = 301;
		agent.send(report(host, 1, proc(201, "/usr/sbin/agname$xd"), proc(202, "/usr/sbin/agnamed"), proc(301, "/usr/sbin/agtree-a"), child));
		List<String> names = new ArrayList<String>();
		Ukey treeKey = null;
		for (Ukey k : data.getRunningApplicationKeys(hostKey)) {
			names.add(data.getRunningApplication(k).getName());
			if (k.startsWith("ra:te:AgTree:1.0"))
				treeKey = k;
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("AgName$x", "AgName")));
		assertEquals(2, data.getProcessCount(treeKey));
		// the child ends, another child of the same parent binds to the same application
		agent.send(report(host, 2, proc(301, "/usr/sbin/agtree-a")));
		// The same Proc reused with pid 303: still a child of 301, it joins the same application,
		// back to two processes.
		child.pid = 303;
		agent.send(report(host, 3, proc(301, "/usr/sbin/agtree-a"), child));
		assertEquals(2, data.getProcessCount(treeKey));
		agent.close();
	}

	@Test
	public void packagesMakeInstalledApplications() throws Exception {
		String host = "127.0.0.12";
		Ukey hostKey = Host.makeUkey(host);
		StandInAgent agent = agent(host);
		Report r = report(host, 1);
		// Two new packages; the core's two requests are checked below.
		r.pkgs = Arrays.asList(pkg("agtest-pkg-a"), pkg("agtest-pkg-empty"));
		agent.send(r);
		assertEquals(2, r.requests.size());
		Ukey pkgKey = null;
		for (Ukey k : data.getPackageKeys()) {
			// The key holds the name and the version 1.0 from pkg(), then a further part.
			if (k.startsWith("pa:agtest-pkg-a:1.0:")) {
				pkgKey = k;
			}
		}
		assertNotNull(pkgKey);
		// The application type and installed application keys are the package key prefixed with
		// aa: and iai:.
		assertNotNull("application type", data.getAbstractApplication(new Ukey("aa:" + pkgKey)));
		assertTrue("installed", Arrays.asList(data.getInstalledApplicationKeys(hostKey)).toString().contains("iai:" + pkgKey));

		// the file list asked for, and a package list without the package
		r = report(host, 2);
		Report.Pkg files = pkg("agtest-pkg-a");
		// One exec file and one other file; the file count checked below is 1.
		files.exec.add("/usr/bin/agtest-a");
		files.other.add("/usr/share/doc/agtest-a/README");
		r.files.add(files);
		// An empty file list for the second package, which then counts as complete.
		r.files.add(pkg("agtest-pkg-empty"));
		// The new package list holds only agtest-pkg-b, so agtest-pkg-a goes and raises
		// APPLICATION_UNINSTALL.
		r.pkgs = Arrays.asList(pkg("agtest-pkg-b"));
		agent.send(r);
		assertEquals(1, data.getPackageFileCount(pkgKey));
		assertTrue("a package without files is complete", data.getPackage(new Ukey(pkgKey.toString().replace("agtest-pkg-a", "agtest-pkg-empty"))).isComplete());
		assertTrue(events(data.getEventerLocationAndEventKeys(hostKey)).contains(EventType.Type.APPLICATION_UNINSTALL));
		agent.close();
	}

	@Test
	public void sequenceGapRaisesAgentDrop() throws Exception {
		String host = "127.0.0.13";
		StandInAgent agent = agent(host);
		agent.send(report(host, 1));
		// Sequence numbers 1 and 2 follow each other: no drop.
		agent.send(report(host, 2));
		assertFalse(events(data.getEventerEventKeys(Host.makeUkey(host))).contains(EventType.Type.AGENT_DROP));
		// Numbers 3 and 4 are skipped, so the gap raises AGENT_DROP.
		agent.send(report(host, 5));
		assertTrue(events(data.getEventerEventKeys(Host.makeUkey(host))).contains(EventType.Type.AGENT_DROP));
		agent.close();
	}

	@Test
	public void unknownCertificateIsRefused() throws Exception {
		String host = "127.0.0.14";
		// Off so that this agent's certificate is not accepted; the finally turns it back on for
		// the other tests.
		data.setPropertyString("agent.autoacceptcert", "off");
		try {
			StandInAgent agent = agent(host);
			try {
				// The core refuses the agent, so the send fails with IOException.
				agent.send(report(host, 1));
				fail("an uncertified agent was heard");
			} catch (IOException expected) {
			}
			agent.close();
		} finally {
			data.setPropertyString("agent.autoacceptcert", "on");
		}
		// No host is made for a refused agent; its only trace is an AGENT_UNCERTIFIED event naming
		// the host, searched among all events.
		assertNull(data.getHost(host));
		boolean raised = false;
		for (Ukey k : data.getEventKeys()) {
			Event e = data.getEvent(k);
			raised |= e.getEventType().getType() == EventType.Type.AGENT_UNCERTIFIED && e.getInfo().contains(host);
		}
		assertTrue(raised);
	}

	@Test
	public void silentHostTimesOut() throws Exception {
		String host = "127.0.0.15";
		Ukey hostKey = Host.makeUkey(host);
		// Short interval and factor, so the timeout comes within await's 60 s; both are restored
		// in the finally.
		data.setPropertyString("agent.interval.process", "1");
		data.setPropertyString("agent.timeout.factor", "2");
		try {
			StandInAgent agent = agent(host);
			agent.send(report(host, 1));
			long mtime = data.getHost(hostKey).getMtime();
			// Makes the second report's mtime differ from the first's.
			Thread.sleep(10);
			agent.send(report(host, 2));
			assertTrue("each report refreshes the host", data.getHost(hostKey).getMtime() > mtime);
			agent.close();
			// Closing the connection alone leaves the host Up; only the lack of further reports
			// times it out.
			assertEquals("Up", data.getHost(hostKey).getHostStateString());
			await("timed out", () -> data.getHost(hostKey).getHostStateString().equals("Timedout"));
			assertTrue(events(data.getEventerEventKeys(hostKey)).contains(EventType.Type.AGENT_TIMEOUT));
		} finally {
			data.setPropertyString("agent.interval.process", "60");
			data.setPropertyString("agent.timeout.factor", "4");
		}
	}

	/**
	 * Event types of the given keys, in their order, read through the shared data.
	 */
	static List<EventType.Type> events(Ukey[] keys) {
		List<EventType.Type> types = new ArrayList<EventType.Type>();
		for (Ukey k : keys) {
			types.add(data.getEvent(k).getEventType().getType());
		}
		return types;
	}
}
