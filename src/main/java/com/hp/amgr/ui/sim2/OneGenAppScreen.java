/*
 * Renders an HTML page for one application type, found by the request key, with three tables: its
 * installed instances, its running instances and its events. print writes the inherited top
 * section, then content, then the bottom section, so the bottom is still printed when content
 * throws. content looks the application type up first and stops after a one-line error if it is
 * missing. Each table is filled from keys held by that object and the shared data source, then
 * printed, with separators between the tables.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.AbstractApplication;
import com.hp.amgr.core.Event;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.InstalledApplication;
import com.hp.amgr.core.Resources;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
 * Displays a table containing a list of the installed instances of the Abstract Application.
 * Also displays a list of the running instances and the events of the application type.
 */
public class OneGenAppScreen extends AmScreen {
	/**
	 * Used as the prefix of each table identifier, giving "ogas.ia", "ogas.a" and "ogas.e".
	 */
	public static final String KEY = "ogas";
	public static final String TABTITLE = "-none-";
	private static final String CONTEXTHELP_ID = "AdIndivAppTypeView";

	public OneGenAppScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
		super(out, parmsIn, parmsOut, session);
	}

	@Override	//AmScreen
	protected String getContextHelpId() {return CONTEXTHELP_ID;}

	/**
	 * String.valueOf turns null into "null" before escaping. Each of the five HTML-special
	 * characters is replaced by its entity, so a<b"c becomes a&lt;b&quot;c. Every other character
	 * is copied unchanged.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void content() {
		separator();
		KVTable kvTable = null;
		AbstractApplication aa = data.getAbstractApplication(Ukey.make(key));
		if(aa == null) {
			// The key is escaped because it is echoed back into the page as text.
			out.println("<p>error: object not found: key: \"" + escapeHtml(key) + "\"");
			return;
		}

		Title ttle = new Title(out, parmsIn, parmsOut, "Application Type " + aa.getName());
		ttle.print();
		separator();

		Ukey[] ias = aa.getInstalledApplicationKeys();
		DataTable dtia = new DataTable(out, parmsIn, parmsOut, session, KEY + ".ia");
		dtia.addTitle("Installed instances");
		dtia.addHeaderColumn("Ev", "Number of events for the installed instances of the application");
		dtia.addHeaderColumn("Version", "Version - Application version number");
		dtia.addHeaderColumn("Host", "Host Name - Where application resides");
		dtia.addHeaderColumn("OS", "Operating System - Where application is located");
		dtia.addHeaderColumn("Arch", "Architecture - Host");
		dtia.addHeaderColumn("Install time", "Install Time - Time application was installed");
		if(ias != null) {
			for(int i = 0; i < ias.length; i++) {
				InstalledApplication ia = data.getInstalledApplication(ias[i]);
				// Rows in this table and in the events table get an empty identifier. Only
				// running-instance rows carry their key.
				DataTable.DataTableRow row = new DataTable.DataTableRow("");
				Ukey hostKey = ia.getHostKey();
				Host h = data.getHost(hostKey);
				String version = ia.getVersion();
				if(version == null) {version = "";}

				// A zero count shows as a plain 0. Otherwise the count becomes a link to the "es"
				// screen for this instance's key. For example, 3 events gives a link labelled 3.
				if(data.getEventerEventCount(ia.getUkey()) == 0) {
					row.add(0);
				} else {
					row.addLink(data.getEventerEventCount(ia.getUkey()), new Href("es", ia.getUkey(), tornoff));
				}
				row.add(version);
				row.addLink(h.getName(), new Href("ohs", h.getUkey(), tornoff));
				row.add(h.getOstype());
				row.add(h.getArch());
				row.addTime(ia.getInstallTime());
				dtia.addRow(row);
			}
		}
		dtia.print();
		separator();

		Ukey[] applications = aa.getRunningApplicationKeys();
		DataTable dt = new DataTable(out, parmsIn, parmsOut, session, KEY + ".a");
		dt.addHeadLeft("Running instances");
		dt.addHeaderColumn("Ev", "Number of events for the running instances of the application");
		dt.addHeaderColumn("Host", "Host name");
		dt.addHeaderColumn("Version", "Application version");
		dt.addHeaderColumn("Usr", "Number of application users");
		dt.addHeaderColumn("Pr", "Number of processes belonging to this application");
		dt.addHeaderColumn("Up", "Number of times the application has been started");
		dt.addHeaderColumn("Uptime", "Length of time the application has been running");
		dt.addHeaderColumn("%CPU");		//no description needed
		dt.addHeaderColumn("pMem");	//no description needed
		dt.addHeaderColumn("vMem");	//no description needed
		dt.addHeaderColumn("OS", "Operating System");
		dt.addHeaderColumn("OSver", "Operating System version");
		dt.addHeaderColumn("Arch", "Host Architecture");
		dt.setSortColumn("Application");
		if(applications != null) {
			for(int i = 0; i < applications.length; i++) {
				RunningApplication a = data.getRunningApplication(applications[i]);
				// Rows are skipped for missing or dead instances. Hidden instances are also
				// skipped unless showHiddenApps is set.
				if(a == null) {continue;}
				if(a.isDead()) {continue;}
				if(showHiddenApps == false && data.isRunAppVisible(a.getUkey()) == false) {continue;}

				Resources r = a.getResources();	//null if no info found
				Ukey hostKey = a.getHostKey();
				Host h = data.getHost(hostKey);
				String version = a.getVersion();
				if(version == null) {version = "";}

				// The row identifier is the running instance's key string.
				DataTable.DataTableRow row = new DataTable.DataTableRow(a.getUkey().toString());
				if(data.getEventerEventCount(a.getUkey()) == 0) {
					row.add(0);
				} else {
					row.addLink(data.getEventerEventCount(a.getUkey()), new Href("es", a.getUkey(), tornoff));
				}
				row.addLink(h.getName(), new Href("ohs", h.getUkey(), tornoff));
				row.add(version);
				row.add(a.getUserCount());
				row.add(a.getProcessCount());
				row.add(a.getUps());
				// Uptime is computed from the start time through sinceNow.
				row.addDur(sinceNow(a.getStartTime()));
				// Without resource info, three empty cells keep the %CPU, pMem and vMem columns
				// aligned with their headers.
				if(r != null) {
					row.addPct(r.getCpu());
					row.addByte(r.getPmem());
					row.addByte(r.getVmem());
				} else {
					row.add("");
					row.add("");
					row.add("");
				}
				// OS type and architecture go through shortOstype and shortArch here. The
				// installed table prints them as returned by the host.
				row.add(shortOstype(h.getOstype()));
				row.add(h.getOsversion());
				row.add(shortArch(h.getArch()));
				dt.addRow(row);
			}
		}
		dt.print();

		separator();
		DataTable dte = new DataTable(out, parmsIn, parmsOut, session, KEY + ".e");
		dte.addTitle("Events");
		dte.addHeaderColumn("Time", "Event Time - Time event occurred");
		dte.addHeaderColumn("SIM", "HP System Insight Manager - Is event visible in HP SIM");
		dte.addHeaderColumn("Event", "Event Type - Reason for notification");
		dte.addHeaderColumn("Object", "Object - Component affected by event");
		// Events are sorted on the Time column in the down direction.
		dte.setSortColumn("Time");
		dte.setSortDown();
		// Events are fetched by the application type's key, not by each instance.
		Ukey[] events = data.getAbsAppEventKeys(aa.getUkey());

		if(events != null) {
			for(int i = 0; i < events.length; i++) {
				Event e = data.getEvent(events[i]);
				DataTable.DataTableRow row = new DataTable.DataTableRow("");
				String object = e.getEventableName();
				// A null object name becomes an empty cell.
				if(object == null) {object = "";}

				row.addTime(e.getMtime());
				row.addYN(e.wasSentToSim());
				row.add(e.getName());
				row.add(object);
				dte.addRow(row);
			}
		}
		dte.print();
	}

	@Override	//AmScreen
	public void print() {
		super.printTop();
		try {
			// Any exception from content is shown on the page by printException and logged as a
			// warning. printBottom then still runs.
			content();
		} catch(Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}
}
