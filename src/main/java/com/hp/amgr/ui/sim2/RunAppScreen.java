/*
 * Renders an HTML page of application instances as a table with one row per running application.
 * preprint stores the "appvis" and "rappvis" request parameters before the base class's preprint
 * runs. print wraps content between the page top and bottom. content prints the visibility
 * controls and fills a DataTable, skipping entries that are filtered out, and shows how many were
 * hidden.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * HTML UI screen for Application Status
 */
public class RunAppScreen extends AppScreen {
  public static final String KEY         = "ras";
  public static final String TABTITLE    = "Running";
  public static final String RADIOTITLE  = "running";
  public static final String DESCRIPTION = "Application instances";
  private static final String CONTEXTHELP_ID = "AdRunAppView";

  public RunAppScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
    super(out, parmsIn, parmsOut, session);
  }
  protected String getContextHelpId()      { return CONTEXTHELP_ID; }
  /**
   * Each parameter is saved only when the request carries it, and both are saved before
   * super.preprint runs.
   */
  public void preprint() {
    if (parmsIn.have("appvis"))  saveParm("appvis", parmsIn.get1("appvis"));
    if (parmsIn.have("rappvis")) saveParm("rappvis", parmsIn.get1("rappvis"));
    super.preprint();
  }

  private void content() {
    separator();
    Ukey[] applications = data.getRunningApplicationKeys();
    HRow hr = new HRow(out, parmsIn, parmsOut);
    hr.add("<table class=kvBorderTable><tr><td>");
    // Each controller call returns an HRow that replaces hr, so the app and running-app toggles
    // are added in order inside the bordered table cell.
    hr = getAppTableVisibilityController(hr);
    hr = getRunAppTableVisibilityController(hr);
    hr.add("</td></tr></table><!-- class=kvBorderTable -->");
    hr.print();
    DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "ras.a");
    dt.addHeadLeft("Application instances");
    dt.addHeaderColumn("Stat",
        "Status indicator for application");
    dt.addHeaderColumn("Ev",
        "Events - Number of viewable Running Application event notifications");
    dt.addHeaderColumn("Application",
        "Application Name");
    dt.addHeaderColumn("Version",
        "Version - Application version number");
    dt.addHeaderColumn("Usr",
        "Users - Number of people currently using application");
    dt.addHeaderColumn("Pr",
        "Processes - Number associated with this application");
    dt.addHeaderColumn("Up",
        "Start Up - Number of times application has started");
    dt.addHeaderColumn("Uptime",
        "Uptime - Time application has run from start to now");
    dt.addHeaderColumn("Stop time",
        "Time application stopped running");
    dt.addHeaderColumn("Host",
        "Host Name - Where application resides");
    dt.addHeaderColumn("OS",
        "Operating System - Where application is located");
    dt.addHeaderColumn("OSver",
        "Operating System Version");
    dt.addHeaderColumn("Arch",
        "Architecture - Host");
    dt.setSortColumn("Application");

    // This counts only applications skipped by the visibility check. For example, five keys with
    // one internal and two hidden entries give "(2 hidden)", because the internal one is not
    // counted.
    int hiddenAppCount = 0;
    // A null key array adds no rows, so the table prints with "(0 hidden)".
    if (applications != null)
      for (int i = 0; i < applications.length; i++) {
        logger.info("running " + applications[i].toString());
        RunningApplication app = data.getRunningApplication(applications[i]);
        // Null and internal entries are skipped before any other filter and never count as hidden.
        if (app == null || app.isInternal()) continue;
        if (showOnlyRunApps && app.isDead()) {
          continue;
        }

        if (!showHiddenApps && !data.isRunAppVisible(app.getUkey())) {
          logger.finer("skipping hidden " + app.getName());
          hiddenAppCount++;
          continue;
        }
        app.getResources();
        Ukey hostKey = app.getHostKey();
        Host host = data.getHost(hostKey);
        // An application whose host is not visible is dropped after the hidden check, so it is not
        // added to hiddenAppCount.
        if(!data.isHostEnableVisible(hostKey)) {
        	continue;
        }
        String version = app.getVersion();
        if (version == null) version = "";
        // The row is keyed by the application's Ukey string.
        DataTable.DataTableRow row = new DataTable.DataTableRow(app.getUkey().toString());
        row.addImg("<img src=" + iconForAppState(app.isDead()) + ">");
        // A zero event count is shown as a plain 0. Any other count becomes a link to the "es"
        // view for this application.
        if (data.getEventerEventCount(app.getUkey()) == 0) {
        	row.add(0);
        }
        else {
        	row.addLink(
        			data.getEventerEventCount(app.getUkey()),
        			new Href("es", app.getUkey(), tornoff),
        			data.getEventerEventCount(app.getUkey())
        			);
        }
        row.addLink(app.getName(), new Href("oiras", app.getUkey(), tornoff));
        row.add(version);
        row.add(app.getUserCount());
        row.add(app.getProcessCount());
        row.add(app.getUps());
        // Uptime is the time elapsed from the start time to now.
        row.addDur(sinceNow(app.getStartTime()));
        // Only dead applications show a stop time, formatted as short date and time. Running ones
        // get an empty cell so the row keeps one cell per header column.
        if (app.isDead()) {
          Date stopTime = new Date(app.getStopTime());
          row.add(DateFormat.getDateTimeInstance(DateFormat.SHORT,
              DateFormat.SHORT).format(stopTime));
        } else {
          row.add("");
        }
        row.addLink(host.getName(), new Href("ohs", host.getUkey(), tornoff));
        row.add(shortOstype(host.getOstype()));
        row.add(host.getOsversion());
        row.add(shortArch(host.getArch()));
        dt.addRow(row);
      }
    dt.addHeadRight("(" + hiddenAppCount + " hidden)");
    dt.print();
    separator();
  }
  public void print() {
    super.printTop();
    // Any exception from content is printed into the page and logged, so printBottom still runs
    // after partial output.
    try { content(); }
    catch (Exception e) {
      printException(e);
      logger.warning("caught " + e);
    }
    super.printBottom();
  }


}
