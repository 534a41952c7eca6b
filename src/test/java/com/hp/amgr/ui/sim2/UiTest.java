/*
 * Drives the webapp's screens over HTTP and checks both the returned HTML and the core's data
 * through DataInterfaceThick. The class setup writes two application templates, waits for the core
 * to load them, has an agent send two reports for one host, and keeps the key of the resulting
 * running application. The tests then read pages, post forms in the shared session and check the
 * core. A change that a test does not undo stays in the core and the session for the tests after
 * it.
 */
package com.hp.amgr.ui.sim2;

import static com.hp.amgr.ui.sim2.UiFixture.get;
import static com.hp.amgr.ui.sim2.UiFixture.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.AgentFixture;
import com.hp.amgr.CoreFixture;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.EventType;
import com.hp.amgr.core.Host;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Report;
import standin.StandInAgent;

// The screens through the webapp in the container, on what a stand-in agent reported to the core.
public class UiTest {

	static final String HOST = "127.0.0.21";
	/**
	 * Matches any process whose path ends in /uitestd; setup derives a second template from it by
	 * renaming it and changing that path.
	 */
	static final String TEMPLATE = "<?xml version='1.0' encoding='utf-8'?>\n<applications><application>"
		+ "<name>UiTest app</name><title>UI test</title><version>1.0</version>"
		+ "<pid-scope>any</pid-scope><user-scope>any</user-scope><pidtree>false</pidtree>"
		+ "<process-scan><path>/uitestd$</path></process-scan></application></applications>\n";

	static DataInterfaceThick data;
	/**
	 * Key of the second template, which deletedTemplateKeepsItsEvents deletes.
	 */
	static final Ukey GONE = new Ukey("te:UiTest gone", "1.0");
	/**
	 * appKey is filled in by the setup from the host's running applications.
	 */
	static Ukey hostKey = Host.makeUkey(HOST), appKey;

	@BeforeClass
	public static void start() throws Exception {
		UiFixture.start();
		data = CoreFixture.data();
		Files.write(new File(CoreFixture.execroot, "templates/uitest.atd").toPath(), TEMPLATE.getBytes("UTF-8"));
		// a user template, deleted by a test
		Files.write(new File(CoreFixture.dataroot, "templates/local/uitestgone.atd").toPath(),
			TEMPLATE.replace("UiTest app", "UiTest gone").replace("uitestd", "uitest-gone").getBytes("UTF-8"));
		data.setPropertyString("agent.autoacceptcert", "on");
		// Polls up to 600 times at 100 ms, about a minute, until both templates are loaded; on
		// timeout it goes on, and the assertNotNull below catches a missing application.
		for (int i = 0; i < 600 && !(data.isTemplateExist(new Ukey("te:UiTest app", "1.0")) && data.isTemplateExist(GONE)); i++)
			Thread.sleep(100);
		StandInAgent agent = AgentFixture.agent(HOST);
		// Two reports, seqno 1 and 2, with cpu 10 then 20; each holds a process matching each
		// template and the package uitest-pkg.
		for (int seqno = 1; seqno <= 2; seqno++) {
			Report.Proc p = AgentFixture.proc(4242, "/usr/sbin/uitestd");
			p.cpu = 10 * seqno;
			Report r = AgentFixture.report(HOST, seqno, p, AgentFixture.proc(4243, "/usr/sbin/uitest-gone"));
			r.pkgs = Arrays.asList(AgentFixture.pkg("uitest-pkg"));
			agent.send(r);
		}
		agent.close();
		// If more than one key matches the prefix, the last one wins.
		for (Ukey k : data.getRunningApplicationKeys(hostKey))
			if (k.startsWith("ra:te:UiTest app:1.0"))
				appKey = k;
		assertNotNull(appKey);
	}

	@Test
	public void runningApplicationsListTheApplication() throws Exception {
		String page = get("main?v=ras");
		// The page is the failure message, so a failed test shows the HTML.
		assertTrue(page, page.contains("UiTest app") && page.contains(HOST));
	}

	@Test
	public void hostShowsIdentity() throws Exception {
		String page = get("main?v=ohs&key=" + hostKey);
		assertTrue(page, page.contains("Host: " + HOST) && page.contains("UiTest app"));
	}

	@Test
	public void eventsListAnEvent() throws Exception {
		String page = get("main?v=es&key=" + hostKey);
		assertTrue(page, page.contains("Application started"));
	}

	@Test
	public void eventConfigChangesSeverity() throws Exception {
		String name = EventType.get(EventType.Type.AGENT_CHANGE).getName();
		try {
			// The form field name is the event type's name plus "_severity".
			post("main", "v", "ecs", "dosubmit", "Apply", name + "_severity", "Minor");
			assertEquals("Minor", severity(EventType.Type.AGENT_CHANGE));
		} finally {
			// Puts Warning back whether or not the assertion passed.
			data.setSeverityString(EventType.Type.AGENT_CHANGE, "Warning");
		}
	}

	/**
	 * The severity text of the first event type of that type, or null if none matches.
	 */
	static String severity(EventType.Type type) {
		for (EventType et : data.getEventTypes())
			if (et.getType() == type)
				return et.getSeverityString();
		return null;
	}

	@Test
	public void discoveryTogglesHostVisibility() throws Exception {
		// Expects the host visible at the start, hides it, then shows it again, so the test ends
		// with the host visible.
		assertTrue(data.isHostEnableVisible(hostKey));
		post("main", "v", "ds", "visibility:" + hostKey, "N");
		assertFalse(data.isHostEnableVisible(hostKey));
		post("main", "v", "ds", "visibility:" + hostKey, "Y");
		assertTrue(data.isHostEnableVisible(hostKey));
	}

	@Test
	public void templateCreatedFromForm() throws Exception {
		// Opens a new template form in the session; the next post submits it with edit state new.
		post("main", "v", "ots", "new", "Create new");
		String page = post("main", "v", "ots", "ots.r.edit.state", "new", "dosubmit", "Apply",
			"Name", "UiTest made", "Version", "2.0", "Title", "Made in the UI", "Is visible?", "yes");
		assertTrue(page, data.isTemplateExist(new Ukey("te:UiTest made", "2.0")));
		String files = "";
		// Joins every file in the local templates directory and checks that one of them holds the
		// new name.
		for (File f : new File(CoreFixture.dataroot, "templates/local").listFiles())
			files += new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(files, files.contains("<name>UiTest made</name>"));
	}

	@Test
	public void templateFormKeepsTypedValues() throws Exception {
		// the rules Or { And { Path }, And { Path } }
		post("main", "v", "ots", "new", "Create new");
		// Each post adds one rule of the given type at the given id in the session's open form,
		// building the tree named above.
		for (String[] add : new String[][] { { "0", "Or" }, { "0:-1", "And" }, { "0:0", "And" }, { "0:1:-1", "Path" }, { "0:0:-1", "Path" } })
			post("main", "v", "ots", "ots.r.edit.state", "new", "add", "Add", "ots.r.add_del.id", add[0], "ots.r.addtype", add[1]);
		// delete the rule of the first And: the rule of the second one keeps its typed value, and so does the title
		String page = post("main", "v", "ots", "ots.r.edit.state", "new", "del", "Del", "ots.r.add_del.id", "0:0:0",
			"ots.r.edit.id_0:0:0", "/a$", "ots.r.edit.id_0:1:0", "/uitestb$", "Title", "Say \"hi\"");
		// Cancels the open form so later tests in the session do not start inside it.
		post("main", "v", "ots", "cancel", "Cancel");
		// The expected value goes through HtmlUtil.transform, and the quotes in the title must
		// come back as &quot;.
		assertTrue(page, page.contains("name=ots.r.edit.id_0:1:0 value=\"" + HtmlUtil.transform("/uitestb$") + "\""));
		assertTrue(page, page.contains("name=Title value=\"Say &quot;hi&quot;\""));
	}

	@Test
	public void packagesSortByTitlesSomeEmpty() throws Exception {
		// A second host, so its packages leave the main host's data alone.
		String host = "127.0.0.22";
		StandInAgent agent = AgentFixture.agent(host);
		Report r = AgentFixture.report(host, 1);
		r.pkgs = new ArrayList<Report.Pkg>();
		for (int i = 0; i < 64; i++) {
			Report.Pkg k = AgentFixture.pkg("uisort-pkg" + i);
			// Even i gets an empty title and odd i gets "Sort test i": 32 packages of each, so the
			// Title sort meets empty titles.
			k.title = i % 2 == 0 ? "" : "Sort test " + i;
			r.pkgs.add(k);
		}
		agent.send(r);
		agent.close();
		String page = get("main?v=pcs&pcs.t.scol=Title");
		assertTrue(page, page.contains("uisort-pkg"));
	}

	@Test
	public void deletedTemplateKeepsItsEvents() throws Exception {
		post("main", "v", "ots", "key", GONE.toString(), "delete", "Delete");
		assertFalse(data.isTemplateExist(GONE));
		// the events of the template, of its application type and of its running application
		for (String v : new String[] { "es", "ohs&key=" + hostKey }) {
			String page = get("main?v=" + v);
			assertTrue(page, page.contains("UiTest gone") && !page.contains("encountered an error"));
		}
	}

	@Test
	public void themeKeptInSession() throws Exception {
		post("main", "v", "ucs", "theme", "green");
		// The theme is stored in the session, so this separate GET sends the cookie and sees the
		// green stylesheet.
		assertTrue(get("main?v=hs").contains("css/green_theme.css"));
	}

	@Test
	public void vseSelectionGoesToReturnUrl() throws Exception {
		// Fields that every post of this flow carries; concat puts them ahead of the others.
		String[] vse = { "returnUrlField", "http://127.0.0.1/vse/pick?wl=7", "hostScope", HOST };
		post("main", concat(vse, "v", "ohs", "key", hostKey.toString(), "ohs.ra.selectedRow", appKey.toString()));
		String page = post("main", concat(vse, "v", "vseok"));
		// The form's action is the return URL without its query string.
		assertTrue(page, page.contains("action=\"" + HtmlUtil.transform("http://127.0.0.1/vse/pick") + "\""));
		assertTrue(page, page.contains("name=\"selectedApps\"\n value=\"" + HtmlUtil.transform(appKey.toString()) + "\""));
		// a return URL on another machine gets neither the selection nor the logon
		page = post("main", "v", "vseok", "returnUrlField", "http://192.0.2.1/vse/pick", "hostScope", HOST);
		assertFalse(page, page.contains("192.0.2.1"));
		page = post("main", "v", "vseundo", "returnUrlField", "http://192.0.2.1/vse/pick");
		assertFalse(page, page.contains("192.0.2.1"));
	}

	@Test
	public void requestValuesShowEscaped() throws Exception {
		// x is the markup URL-encoded for a query, and shown is how HtmlUtil.transform renders it;
		// each page must hold shown and never the raw tags.
		String x = URLEncoder.encode("<b>x</b>", "UTF-8"), shown = HtmlUtil.transform("<b>x</b>");
		// a key that names no object
		for (String v : new String[] { "obras", "oiras", "oias", "ops", "oas" })
			assertTrue(v, get("main?v=" + v + "&key=" + x).contains("key: \"" + shown + "\""));
		for (String path : new String[] { "main?v=tes&t.del.msg=", "sim?v=", "sim?key=", "main?v=" }) {
			String page = get(path + x);
			assertTrue(page, page.contains(shown) && !page.contains("<b>x</b>"));
		}
		// a key with a quote stays inside the tab links' attribute
		String tabs = get("main?v=obras&key=" + URLEncoder.encode("a\"b", "UTF-8"));
		assertFalse(tabs, tabs.contains("'a\"b'"));
	}

	@Test
	public void packageConfigShowsItsApplications() throws Exception {
		Ukey pkgKey = null;
		// Takes the last package key with this prefix; pkgKey stays null if the agent's package is
		// absent.
		for (Ukey k : data.getPackageKeys())
			if (k.startsWith("pa:uitest-pkg:1.0:"))
				pkgKey = k;
		// The package starts hidden from the installed list; after the post it shows on both pages
		// below.
		assertFalse(data.isPackageVisible(pkgKey));
		assertFalse(get("main?v=ias").contains("uitest-pkg"));
		post("main", "v", "pcs", "visibility:" + pkgKey, "N");
		assertTrue(data.isPackageVisible(pkgKey));
		assertTrue("installed", get("main?v=ias").contains("uitest-pkg"));
		assertTrue("application type", get("main?v=gas").contains("uitest-pkg"));
	}

	@Test
	public void agentAndServerSettingsAreStored() throws Exception {
		try {
			post("main", "v", "as", "new_global_package_interval", "10m");
			// "10m" is stored in seconds: 10 × 60 = 600.
			assertEquals("600", data.getProperty("agent.interval.package"));
			// an interval that does not parse stores the default
			post("main", "v", "as", "new_global_package_interval", "x");
			assertEquals("300", data.getProperty("agent.interval.package"));
			// and so does the page for a stored one that does not parse, in seconds
			data.setPropertyString("agent.interval.package", "x");
			get("main?v=as");
			assertEquals("300", data.getProperty("agent.interval.package"));
			post("main", "v", "secs", "new_global_max_events", "54321");
			assertEquals("54321", data.getProperty("events.globalmaxevents"));
			// A value that is not a number leaves the earlier 54321 in place.
			post("main", "v", "secs", "new_global_max_events", "none");
			assertEquals("54321", data.getProperty("events.globalmaxevents"));
		} finally {
			// Puts back the values the test changed.
			data.setPropertyString("agent.interval.package", "300");
			data.setPropertyString("events.globalmaxevents", "100000");
		}
	}

	@Test
	public void workloadsComeBackAndShowOnTheTemplate() throws Exception {
		// A workload record written field by field: two strings, a false flag, a procmap name, a
		// count of 1 with the host key, a count of 1 with the app key, and a final 0.
		RuffianOutput o = new RuffianOutput();
		o.writeString("uitest-wl");
		o.writeString("UiTest workload");
		o.writeBoolean(false);
		o.writeString("uitest.procmap");
		o.writeInt(1);
		hostKey.encode(o);
		o.writeInt(1);
		appKey.encode(o);
		o.writeInt(0);
		File dir = new File(data.getProperty("workloadloc"));
		dir.mkdirs();
		Files.write(new File(dir, "UiTest workload").toPath(), o.toString().getBytes("UTF-8"));
		// Loads the workload files from workloadloc, after which the template's page must list the
		// workload and its procmap.
		data.resurrectWorkloads();
		String page = get("main?v=ots&key=" + URLEncoder.encode("te:UiTest app:1.0", "UTF-8"));
		assertTrue(page, page.contains("UiTest workload") && page.contains("uitest.procmap"));
	}

	static String[] concat(String[] a, String... b) {
		// a's elements, then b's; e.g. the 4 vse values and 6 more make 10.
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void images() throws Exception {
		// The key holds spaces, so it is URL-encoded.
		String key = URLEncoder.encode(appKey.toString(), "UTF-8");
		assertImage("dimg?type=asc&key=" + key, "image/jpeg");
		assertImage("dimg?type=ab&len=auto&key=" + key, "image/png");
		// the server statistics (secs) and the chart test (lamp)
		assertImage("dimg?type=s&len=auto", "image/png");
		assertImage("dimg?type=l", "image/png");
	}

	static void assertImage(String path, String type) throws Exception {
		HttpURLConnection c = UiFixture.open(path);
		// Reading the body sends the request and keeps any session cookie; the content type must
		// then match exactly and ImageIO must decode the bytes.
		byte[] image = UiFixture.bytes(c);
		assertEquals(type, c.getContentType());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image)));
	}
}
