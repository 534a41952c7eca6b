/*
 * inSim starts the UI and fills the SIM directory: a users file (name, logon token and optional
 * tool right), a nodes file (address and attributes) and a system template file, then waits for
 * the template. The tests check that nodes become hosts, that events flagged for SIM reach SIM's
 * events file, that pages require a tool right, that a read-only user's posts change nothing, and
 * the applications tab. Agents sent by report() have processes that match the template. outOfSim
 * removes the directory and clears SimCommunicator's static handles, so later UI tests run outside
 * SIM.
 */
package com.hp.amgr.ui.sim2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.hp.amgr.AgentFixture.await;

import com.hp.amgr.AgentFixture;
import com.hp.amgr.CoreFixture;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Event;
import com.hp.amgr.core.EventType;
import com.hp.amgr.core.Host;
import com.hp.amgr.ui.sim2.sim.SimCommunicator;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Report;
import standin.StandInAgent;

// The core and the UI inside HP SIM: the SIM stand-in's directory exists while
// these tests run. Hosts are named by loopback addresses, so that nothing
// resolves or contacts another machine.
public class SimTest {

	static DataInterfaceThick data;
	/**
	 * The SIM directory, named by a system property. The UI reads users and nodes from it and
	 * writes events and audit into it.
	 */
	static File mx;

	@BeforeClass
	public static void inSim() throws Exception {
		UiFixture.start();
		data = CoreFixture.data();
		mx = new File(System.getProperty("mx.standin.dir"));
		mx.mkdir();
		// "ro" and "rw" hold the read and the read-write tool rights, and root has none listed.
		// pagesNeedAToolRight relies on this difference.
		write("users", "root\troot-token", "ro\tro-token\tApplication Discovery", "rw\trw-token\tApplication Discovery RW");
		// Each node gives its address twice, then key=value attributes. .75 has no Model, and .76
		// has empty OS fields and only a system description.
		write("nodes", "127.0.0.71\t127.0.0.71\tDeviceType=Server\tOSName=HPUX\tOSRevision=11.31\tModel=ia64 rx2660\tDeviceSubType=HPVMGuest",
			"127.0.0.75\t127.0.0.75\tDeviceType=Server\tOSName=HPUX\tOSRevision=11.23",
			"127.0.0.76\t127.0.0.76\tDeviceType=Server\tOSName=\tOSRevision=\tModel=\tSysDescription=HP-UX hpux76 B.11.31 U ia64",
			"127.0.0.77\t127.0.0.77\tDeviceType=Server\tOSName=Linux\tOSRevision=3.10.0\tModel=ia64 rx2660",
			"127.0.0.72\t127.0.0.72\tDeviceType=Workstation\tOSName=Linux\tOSRevision=2.6.18\tModel=ia64 zx6000");
		// Matches any process whose path ends in "/simtestd", which is the process that report()
		// sends.
		Files.write(new File(CoreFixture.execroot, "templates/simtest.atd").toPath(), ("<applications><application>"
			+ "<name>SimTest app</name><title>SIM test</title><version>1.0</version>"
			+ "<pid-scope>any</pid-scope><user-scope>any</user-scope><pidtree>false</pidtree>"
			+ "<process-scan><path>/simtestd$</path></process-scan></application></applications>\n").getBytes("UTF-8"));
		// Set on before any agent in these tests connects.
		data.setPropertyString("agent.autoacceptcert", "on");
		// The template file is read in the background, so the tests wait until its key exists.
		await("template read", () -> data.isTemplateExist(new Ukey("te:SimTest app", "1.0")));
	}

	// SIM goes away again, for the UI of this JVM too, which otherwise stays in SIM once it got there
	@AfterClass
	public static void outOfSim() throws Exception {
		File gone = new File(mx.getPath() + ".gone");
		// Renaming first makes the directory vanish at once under its own name. After that its
		// files and the renamed folder are deleted.
		mx.renameTo(gone);
		for (File f : gone.listFiles())
			f.delete();
		gone.delete();
		// Both static handles are cleared through reflection, using the field names as they stand.
		for (String name : new String[] { "SimComImplHandle", "loadedHandle" }) {
			Field f = SimCommunicator.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void nodesBecomeHosts() throws Exception {
		// The UI polls SIM's nodes on its own schedule, so the test waits for node .72 to appear.
		await("SIM nodes polled", () -> data.getHost("127.0.0.72") != null);
		Host h = data.getHost("127.0.0.71");
		assertEquals(Host.AgentSource.SIM, h.getAgentSource());
		// A node whose agent has not reported stays "New".
		assertEquals("New", h.getHostStateString());
		// .71 takes its DeviceSubType as the host type. .72 has no subtype and reads "Server",
		// even though its DeviceType is Workstation.
		assertEquals("HPVMGuest", h.getHostType());
		assertEquals("Server", data.getHost("127.0.0.72").getHostType());
		// a node without Model, an HP-UX node known by its system description, a newer Linux kernel
		for (String name : new String[] { "127.0.0.75", "127.0.0.76", "127.0.0.77" })
			assertNotNull(name, data.getHost(name));
	}

	@Test
	public void eventSetToSendToSimReachesSim() throws Exception {
		// HOST_UP is raised while the host is made
		EventType.Type[] types = { EventType.Type.HOST_UP, EventType.Type.APPLICATION_START };
		// Both types are set to go to SIM before the report, and the finally block sets them back
		// to "Show in AD".
		for (EventType.Type t : types)
			data.setAction(t, "Send to SIM");
		try {
			report("127.0.0.73");
		} finally {
			for (EventType.Type t : types)
				data.setAction(t, "Show in AD");
		}
		Set<EventType.Type> sent = new HashSet<EventType.Type>();
		// Collects the type of every event for the host and its location that was sent to SIM.
		for (Ukey k : data.getEventerLocationAndEventKeys(Host.makeUkey("127.0.0.73"))) {
			Event e = data.getEvent(k);
			if (e.wasSentToSim())
				sent.add(e.getEventType().getType());
		}
		// Exactly these two types were sent, and no others.
		assertEquals(new HashSet<EventType.Type>(Arrays.asList(types)), sent);
		String events = read("events");
		// SIM's events file must hold a line with the host address, a tab, and the SIM type of the
		// start event.
		assertTrue(events, events.contains("127.0.0.73\t" + EventType.Type.APPLICATION_START.getSimType()));
	}

	@Test
	public void pagesNeedAToolRight() throws Exception {
		// Without a token the page is refused, and SIM's audit file records the refusal.
		assertTrue(UiFixture.get("main?v=secs").contains("not authorized"));
		assertTrue(read("audit").contains("authorization check returns not-authorized"));
		assertTrue(UiFixture.get("main?v=secs&soapLogonToken=nobody").contains("not authorized"));
		String rw = UiFixture.get("main?v=secs&soapLogonToken=rw-token");
		// The rw user gets the editable field and the portal script that SIM help needs.
		assertTrue(rw.contains("name=global_max_events"));
		assertTrue("SIM help", rw.contains("/mxportal/js/MxPortalApi.js"));
		String r = UiFixture.get("main?v=secs&soapLogonToken=ro-token");
		assertTrue(r.contains("Max Events"));
		// The ro user sees the label but gets no input field.
		assertFalse(r.contains("name=global_max_events"));
	}

	@Test
	public void readOnlyUserChangesNothing() throws Exception {
		StandInAgent agent = AgentFixture.agent("127.0.0.75");
		Report r = AgentFixture.report("127.0.0.75", 1);
		// The report also carries a package, so the model gains a "pa:simtest-pkg:1.0:" key for
		// the visibility posts to target.
		r.pkgs = Arrays.asList(AgentFixture.pkg("simtest-pkg"));
		agent.send(r);
		agent.close();
		Ukey host = Host.makeUkey("127.0.0.75"), templ = new Ukey("te:SimTest app", "1.0"), pkg = null;
		for (Ukey k : data.getPackageKeys())
			if (k.startsWith("pa:simtest-pkg:1.0:"))
				pkg = k;
		// The template's visibility and the event limit are recorded before the posts, so the
		// checks below can compare them.
		boolean templVisible = data.isTemplateVisible(templ);
		String max = data.getProperty("events.globalmaxevents");
		await("SIM nodes polled", () -> data.getHost("127.0.0.72") != null);
		// the Discovery screen also lists SIM's nodes, whose agents have not spoken
		String ds = UiFixture.post("main", "soapLogonToken", "ro-token", "v", "ds", "visibility:" + host, "N");
		assertFalse(ds, ds.contains("encountered an error"));
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "pcs", "visibility:" + pkg, "N");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "ops", "key", pkg.toString(), "new_visibility", "true");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "tes", "visibility:" + templ, "N");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "secs", "new_global_max_events", "54321");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "as", "new_global_package_interval", "10m");
		String name = EventType.get(EventType.Type.AGENT_CHANGE).getName();
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "ecs", "dosubmit", "Apply", name + "_severity", "Minor");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "ots", "new", "Create new");
		UiFixture.post("main", "soapLogonToken", "ro-token", "v", "ots", "ots.r.edit.state", "new", "dosubmit", "Apply",
			"Name", "SimTest ro", "Version", "2.0");
		// Every value must be as it was before the posts: the host is still enabled, the package
		// is still hidden, and neither the template visibility nor the event limit has changed.
		assertTrue(data.isHostEnableVisible(host));
		assertFalse(data.isPackageVisible(pkg));
		assertEquals(templVisible, data.isTemplateVisible(templ));
		assertEquals(max, data.getProperty("events.globalmaxevents"));
		// The posted "10m" did not take effect, so the property keeps the value "300".
		assertEquals("300", data.getProperty("agent.interval.package"));
		for (EventType et : data.getEventTypes())
			if (et.getType() == EventType.Type.AGENT_CHANGE)
				assertEquals("Warning", et.getSeverityString());
		// The template the ots screen was asked to create does not exist.
		assertFalse(data.isTemplateExist(new Ukey("te:SimTest ro", "2.0")));
	}

	@Test
	public void applicationsTabListsRunningApplications() throws Exception {
		report("127.0.0.74");
		String tab = UiFixture.get("sim?v=aohs&nodeName=127.0.0.74");
		// The Applications tab for the node must name the host and the application matched from
		// its process.
		assertTrue(tab, tab.contains("Host: 127.0.0.74") && tab.contains("SimTest app"));
	}

	// an agent reports the host, with a process of "SimTest app"
	static void report(String host) throws Exception {
		StandInAgent agent = AgentFixture.agent(host);
		// One report with process 201 at /usr/sbin/simtestd, which the template's path pattern
		// matches.
		agent.send(AgentFixture.report(host, 1, AgentFixture.proc(201, "/usr/sbin/simtestd")));
		agent.close();
	}

	static void write(String name, String... lines) throws Exception {
		// Each string becomes one line of the file.
		Files.write(new File(mx, name).toPath(), Arrays.asList(lines));
	}

	static String read(String name) throws Exception {
		// Read as UTF-8 to match how the test's own files are written.
		return new String(Files.readAllBytes(new File(mx, name).toPath()), "UTF-8");
	}
}
