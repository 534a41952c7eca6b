/*
 * Renders one host's page: a title, identity/application/CPU/memory summary tables, filter
 * controls, and tables of running apps, installed apps, events and unmatched processes. The host
 * is found in print, either by the "host" parameter (in the ohsvse view) or by the screen key. All
 * data is gathered before printTop, so a lookup failure is shown as an exception inside the page
 * rather than breaking its layout. When the request's hostScope names this host, the running-app
 * table gets check boxes. Their selection is seeded from "selectedApps" on the first visit and
 * written back in printBottom as "aassvseCurrentSelectedApps".
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.AbstractApplication;
import com.hp.amgr.core.Event;
import com.hp.amgr.core.Eventable;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.InstalledApplication;
import com.hp.amgr.core.Resources;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.core.Template;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.DataTable.DataTableRow;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class OneHostScreen extends AmScreen {

  /**
   * Screen key, also used as the prefix of each table's key ("ohs.ra", "ohs.ia", "ohs.e", "ohs.p")
   * so the four tables stay distinct.
   */
  public static final String KEY            = "ohs";
  /**
   * Value of the "v" parameter that makes getHostObject look the host up by name instead of by
   * key.
   */
  public static final String KEY_VSEOHS     = "ohsvse";
  public static final String TABTITLE      = "-none-";
  public static final String PARM_HOST      = "host";

  private static final String CONTEXTHELP_ID =  "AdIndivHostView";

  /**
   * Name of the displayed host; stays null until print finds the host, so isAAS returns false
   * before then and printBottom skips the "host" parameter.
   */
  String myHostname = null;

  public OneHostScreen(PrintWriter out, Parms ptoIn, Parms ptoOut,
                       HttpSession session) throws IOException
  {
    super(out, ptoIn, ptoOut, session);
    // Inherited flag set for every instance of this screen.
    hasDynImage=true;
  }

  protected String getContextHelpId() {
    return CONTEXTHELP_ID;
  }

  // does n2 match n1, allowing one of them to be the unqualified form of the other
  static boolean hostnameMatchHelper(String n1, String n2) {
    // Qualified means the name holds a dot. Names of the same kind must be identical. Otherwise
    // the shorter, unqualified name must be exactly the part before the first dot: "db" matches
    // "db.lab" (length 2 equals dot position 2), "d" does not (1 is not 2), and "db.lab" vs
    // "db.lab.x" fail because both are qualified.
    int n1_len = n1.length();
    int n2_len = n2.length();
    int n1_dot_pos = n1.indexOf('.');
    int n2_dot_pos = n2.indexOf('.');
    boolean n1_fq = n1_dot_pos >= 0;
    boolean n2_fq = n2_dot_pos >= 0;
    if (n1_fq == n2_fq) {
      return n1.compareTo(n2) == 0;
    }
    // Only the pair where the shorter name is unqualified and the longer one qualified can match
    // here; a shorter qualified name falls through to false.
    if (n1_len < n2_len && n2_fq) {
      return n2.startsWith(n1) && (n1_len == n2_dot_pos);
    }
    if (n1_len > n2_len && n1_fq) {
      return n1.startsWith(n2) && (n2_len == n1_dot_pos);
    }
    return false;
  }

  /**
   * True only when "selectedApps" is present and "aassvseCurrentSelectedApps" is not; printBottom
   * sets the latter, so an incoming selection seeds the table only on that first request.
   */
  protected boolean isInitialAAS() {
    String selected_apps = getParm("aassvseCurrentSelectedApps", null);
    if (selected_apps != null) {
      // a later visit: the current selection is already stored
      return false;
    }
    selected_apps = getParm("selectedApps", null);
    // first visit when a selection list was passed in
    return (selected_apps != null);
  }

  /**
   * Check-box mode: the request's "hostScope" must name the displayed host, allowing short and
   * fully qualified forms. The answer depends only on parmsIn and myHostname, so it is the same
   * for the header and for every row once print has set myHostname.
   */
  private boolean isAAS() {
    if (!parmsIn.have("hostScope")) {
      return false;
    }
    String s = parmsIn.get1("hostScope");
    if (s == null || myHostname == null) {
      return false;
    }
    if (!hostnameMatchHelper(s, myHostname)) {
      return false;
    }
    return true;
  }

  /**
   * Builds but does not print the running-app table; print calls this before printTop so a failure
   * can be reported after the page top.
   */
  DataTable getRunningAppDataTable(RunningApplication[] applications)
  {
    DataTable dt = new DataTable(out, parmsIn, parmsOut, session, KEY + ".ra");
    dt.addTitle("Applications");
    // The check header column and each row's check cell are both guarded by isAAS, keeping the
    // column counts of header and rows equal.
    if (isAAS()) {
      dt.addHeaderColumnCheck();
    }
    dt.addHeaderColumn("Stat",   "Status indicator for application");
    dt.addHeaderColumn("Ev",     "Events - Number of viewable running application event notifications");
    dt.addHeaderColumn("Application",         "Application Name");
    dt.addHeaderColumn("Version", "Version - Application version number");
    dt.addHeaderColumn("Usr",    "Users - Number of people currently using application");
    dt.addHeaderColumn("Pr",     "Processes - Number associated with this application");
    dt.addHeaderColumn("Up",     "Start Up - Number of times application has started");
    dt.addHeaderColumn("Uptime", "Uptime - Time application has run from start to now");
    dt.addHeaderColumn("Stop time", "Time application stopped running");
    dt.addHeaderColumn("%CPU",   "Percent CPU - in use by application");
    dt.addHeaderColumn("pMem",   "Physical Memory - Total amount on host");
    dt.addHeaderColumn("vMem",   "Virtual Memory - Total amount available on host");

    dt.setSortColumn("Application");

    int hiddenAppCount = 0;
    if (applications != null) {
      for (int i = 0; i < applications.length; ++i) {
        RunningApplication a         = applications[i];
        // Apps not visible per data are skipped unless showHiddenApps is set; they are only
        // counted for the "(n hidden)" note.
        if (!showHiddenApps && !data.isRunAppVisible(a.getUkey())) {
          logger.finer("skipping hidden " + a.getName());
          hiddenAppCount++;
          continue;
        }
        Resources r = a.getResources();
        Ukey      hostKey   = a.getHostKey();
        data.getHost(hostKey);
        String version = a.getVersion();
        if (version == null) version = "";
        // Row id is the app's key string; printBottom reads these ids back from the selected rows
        // and setSelectRowIds matches against them.
        DataTableRow row = new DataTableRow(a.getUkey().toString());
        if (isAAS()) {
          row.addCheck();
        }
        row.addImg("<img src="+iconForAppState(a.isDead())+">");
        // A zero event count is plain text; a nonzero count links to the "es" screen for this app.
        if (data.getEventerEventCount(a.getUkey())==0) {
          row.add(0);
        } else {
          row.addLink(data.getEventerEventCount(a.getUkey()),
                      new Href("es", a.getUkey(),tornoff),
                      data.getEventerEventCount(a.getUkey()));

        }
        row.addLink(a.getName(),    // app name
                    new Href("oiras", a.getUkey(),tornoff));
        row.add( version);
        row.add(a.getUserCount()); // users
        row.add(a.getProcessCount());
        row.add(a.getUps());
        row.addDur(sinceNow(a.getStartTime())); //uptime

        // Stop time shows only for dead apps; live ones get an empty cell so every row keeps the
        // same column count.
        if (a.isDead()) {
          Date stopTime = new Date(a.getStopTime());
          row.add(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(stopTime));
        } else {
          row.add("");
        }
        double cpu = r.getCpu();
        // The cell text is a link image followed by the formatted percentage, and the raw cpu
        // value is passed as a separate argument.
        row.add(imageLink("asc", a.getUkey()) + Format.toPct(cpu), cpu);
        row.addByte(r.getPmem() );
        row.addByte(r.getVmem());

        dt.addRow(row);
      }
    }
    // Added after the loop so the note shows the final number of skipped apps, e.g. "(0 hidden)".
    dt.addHeadRight("(" + hiddenAppCount + " hidden)");
    return dt;
  }


  // ohsvse view: search by the host parameter, falling back to matching host names
  // other views: search by key, otherwise return null
  protected Host getHostObject() {
    // Chooses between the two lookups described above by the "v" parameter.
    String view = parmsIn.get1("v");

    if (view.equals(KEY_VSEOHS)) {
      String host_name = parmsIn.get1("host");
      if (host_name == null) return null;
      Host h = data.getHost(host_name);
      // No host under the given string, so the names of all known hosts are compared with
      // hostnameMatchHelper; a short "db" can then find a host stored as "db.lab".
      if(h == null){
        // fall back to matching the names of all known hosts
        Ukey host_keys[] = data.getHostKeys();
        if(host_keys==null) return h;
        // Walks the keys from last to first and returns the first match in that order; when
        // nothing matches, h is still null and null is returned.
        for(int indx = host_keys.length; --indx >= 0; ) {
          Host test_host = data.getHost(host_keys[indx]);
          String test_name = test_host.getName();
          if (hostnameMatchHelper(test_name, host_name)){
            return test_host;
          }
        }
      }
      return h;
    } else {
      if (key == null) return null;
      // Other views use the inherited key, turned into a Ukey; a null key yields null, which
      // content reports as a missing host.
      return data.getHost(Ukey.make(key));
    }
  }

  /**
   * Counts entries that are not dead. When content runs with a host, print has already built this
   * array and it is never null, since getRunningApplications returns an empty array when there are
   * no keys.
   */
  private int getRunAppsCount(RunningApplication[] running_applications)
  {
    int count = 0;
    for (int i=0; i < running_applications.length; ++i) {
      if (!running_applications[i].isDead()) ++count;
    }
    return count;
  }

  public void preprint() {
    // Copies the two visibility parameters into the saved parameters before the base preprint
    // runs, only when the request carries them.
    if(parmsIn.have("appvis")) saveParm("appvis", parmsIn.get1("appvis"));
    if(parmsIn.have("rappvis")) saveParm("rappvis", parmsIn.get1("rappvis"));
    super.preprint();
  }

  private void content(DataTable running_app_table,
    Host h, RunningApplication[] running_applications)
  {
    // Reached when the host lookup gave null; the page body is just this message.
    if (h == null) {
      out.println("<p>error: missing host.</p>");
      return;
    }
    // The host's mtime is treated as epoch milliseconds and shown in short date and time form in
    // the subtitle.
    Date last_message = new Date(h.getMtime());
    Title ttle = new Title(out, parmsIn, parmsOut,
                            "Host: " + h.getName(),
                            "Last message received at : " + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                      DateFormat.SHORT).format(last_message));
    ttle.print();
    separator();

    // host info & stats
    HRow hRow = new HRow(out, parmsIn, parmsOut);
    hRow.add("<table class=kvBorderTable><tr><td>");
    // miscellaneous host details
    KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
    kvTable.addDivider("Identity");
    // Host-supplied strings pass through HtmlUtil.transform before being written into the page.
    kvTable.add("IP", HtmlUtil.transform(h.getIP()));
    kvTable.add("Type", HtmlUtil.transform(h.getHostType()));
    kvTable.add("OS", HtmlUtil.transform(h.getOstype()));
    kvTable.add("OSver", HtmlUtil.transform(h.getOsversion()));
    kvTable.add("Architecture", HtmlUtil.transform(h.getArch()) );
    kvTable.add("Model", HtmlUtil.transform(h.getModel()));
    hRow.add(kvTable);

    KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);
    kvTable1.addDivider("Applications");
    // Before the agent has reported, every label is still added with a null value, so the table
    // keeps the same rows in both cases.
    if (h.agentHasSpoken()) {
      kvTable1.add("Proc", h.getProcessCount());
      kvTable1.add("Users", h.getUserCount());
      kvTable1.add("Installed apps", h.getInstalledApplicationCount());
      kvTable1.add("Running apps", getRunAppsCount(running_applications));
      kvTable1.add("Unmatched procs", h.getDebrisCount());
    } else {
      kvTable1.add("Proc", null);
      kvTable1.add("Users", null);
      kvTable1.add("Installed apps", null);
      kvTable1.add("Running apps", null);
      kvTable1.add("Unmatched procs", null);
    }
    hRow.add(kvTable1);

    KVTable kvTable2 = new KVTable(out, parmsIn, parmsOut);
    kvTable2.addDivider("CPU");
    if (h.agentHasSpoken()) {
      kvTable2.addPct("%cpu",   h.getCpuPct());
      kvTable2.addPct("%cpu, user", h.getCpuUserPct());
      kvTable2.addPct("%cpu, sys", h.getCpuSysPct());
      kvTable2.addPct("%cpu, nice", h.getCpuNicePct());
      kvTable2.add("syscalls", h.getRateSysCalls());
      kvTable2.add("cores", h.getProcessors());
      kvTable2.addHz("clock", h.getClock());
    } else {
      kvTable2.add("%cpu", null);
      kvTable2.add("%cpu, user", null);
      kvTable2.add("%cpu, sys", null);
      kvTable2.add("%cpu, nice", null);
      kvTable2.add("syscalls", null);
      kvTable2.add("cores", null);
      kvTable2.add("clock", null);
    }
    hRow.add(kvTable2);

    KVTable kvTable3 = new KVTable(out, parmsIn, parmsOut);
    kvTable3.addDivider("Memory");
    if(h.agentHasSpoken()){
      kvTable3.addByte("Phys Mem", h.getPhysMem());
      kvTable3.addByte("Total vMem", h.getVirtMem());
      kvTable3.addByte("Active vMem", h.getActiveVirtMem());
      kvTable3.addByte("Total rMem", h.getRealMem());
      kvTable3.addByte("Active rMem", h.getActiveRealMem() );
      // Page and swap lines each take an in-rate and an out-rate as two values on one row.
      kvTable3.add("page in/out", h.getRatePageIn(), h.getRatePageOut() );
      kvTable3.add("swap in/out", h.getRatePgSwapIn(), h.getRatePgSwapOut());
    } else {
      kvTable3.add("Phys Mem", null);
      kvTable3.add("Total vMem", null);
      kvTable3.add("Active vMem", null);
      kvTable3.add("Total rMem", null);
      kvTable3.add("Active rMem", null);
      kvTable3.add("page in/out", null);
      kvTable3.add("swap in/out", null);
    }

    hRow.add(kvTable3);
    hRow.add("</td></tr></table><!-- class=kvBorderTable -->");
    hRow.print();


    // app and running-app filter controllers
    separator();
    HRow hr = new HRow(out, parmsIn, parmsOut);
    hr.add("<table class=kvBorderTable><tr><td>");
    // Each controller takes the row and returns the row to use next, so the returned value must be
    // kept.
    hr = getAppTableVisibilityController(hr);
    hr = getRunAppTableVisibilityController(hr);
    hr.add("</td></tr></table><!-- class=kvBorderTable -->");
    hr.print();
    // The running-app table was built in print before printTop and is only printed here, after the
    // filter controls.
    running_app_table.print();

    separator();
    DataTable dt = new DataTable(out, parmsIn, parmsOut, session, KEY + ".ia");
    dt.addTitle("Installed applications");
    // Starts collapsed; rows get an empty id since this table has no selection.
    dt.setCollapsed(true);
    dt.addHeaderColumn("Ev",          "Events - Number of viewable installed application event notifications");
    dt.addHeaderColumn("Application", "Application Name");
    dt.addHeaderColumn("Version", "Version - Application version number");
    dt.addHeaderColumn("Install time", "Install Time - Time application was installed");
    dt.setSortColumn("Application");


    Ukey[] applications = data.getInstalledApplicationKeys(h.getUkey());

    int hiddenAppCount = 0;
    if (applications != null) {
      for (int i = 0; i < applications.length; ++i) {
        InstalledApplication a = data.getInstalledApplication(applications[i]);
        // Same hidden-app rule as the running-app table, using the installed-app visibility check.
        if (!showHiddenApps && !data.isInstAppVisible(a.getUkey())) {
          hiddenAppCount++;
          continue;
        }
        String                 version = a.getVersion();
        if (version == null) version = "";
        DataTableRow row = new DataTableRow("");
        if (data.getEventerEventCount(a.getUkey())==0) {
          row.add(0);
        } else {
          row.addLink(data.getEventerEventCount(a.getUkey()),
                      new Href("es", a.getUkey(),tornoff),
                      data.getEventerEventCount(a.getUkey()));
        }
        row.addLink(a.getName(), new Href("oias", a.getUkey(),tornoff));
        row.add(version );
        row.addTime(a.getInstallTime());
        dt.addRow(row);
      }
    }
    dt.addHeadRight("(" + hiddenAppCount + " hidden)");
    dt.print();


    separator();
    DataTable dte = new DataTable(out, parmsIn, parmsOut, session, KEY + ".e");
    dte.addTitle("Events");
    dte.addHeaderColumn("Time",              "Event Time - Time event occurred");
    dte.addHeaderColumn("SIM", "HP System Insight Manager - Is event visible in HP SIM");
    dte.addHeaderColumn("Sev",               "Severity - Health indicator");
    dte.addHeaderColumn("Event",             "Event Type - Reason for notification");
    dte.addHeaderColumn("Object",            "Object - Component affected by event");
    dte.setSortColumn("Time");
    // Sorted by time with the newest first.
    dte.setSortDown();

    Ukey[] events = data.getEventerLocationAndEventKeys(h.getUkey());

    if (events != null) {
      for (int i = 0; i < events.length; ++i) {
        Event e = data.getEvent(events[i]);

        DataTableRow row      = new DataTableRow("");
        String object = e.getEventableName();
        if(object==null) object = "";
        row.addTime( e.getMtime());
        row.addYN(e.wasSentToSim());
        row.addImg(imageForEventSeverity(e.getSeverity()));
        row.add(e.getName());

        // link to the named object where its screen is known
        Ukey eventableKey = e.getEventableKey();
        Eventable eventable = null;
        // The eventable is looked up only when the event names one; without it the cell falls back
        // to the event's own name string, or "" when that is null.
        if(eventableKey != null) eventable = data.getEventable(eventableKey);
        String s=null;
        if (eventable != null) {
          String name = eventable.getName();
          Href href = null;
          // Each known type links to its own screen. RunningApplication and InstalledApplication
          // are tested before AbstractApplication so that, if they extend it, their specific
          // screen wins; an unrecognized type gets plain text.
          if (eventable instanceof Host) {
            href = new Href("ohs", eventableKey,tornoff);
          } else if (eventable instanceof RunningApplication) {
            href = new Href("oiras", eventableKey,tornoff);
          } else if (eventable instanceof InstalledApplication) {
            href = new Href("oias", eventableKey,tornoff);
          } else if (eventable instanceof AbstractApplication) {
            href = new Href("ogas", eventableKey,tornoff);
          } else if (eventable instanceof Template) {
            href = new Href("ots", eventableKey,tornoff);
          }

          if (href != null) row.addLink(name, href);
          else row.add(name);
        } else {
          row.add( object);
        }
        dte.addRow(row);
      }
    }
    dte.print();

    separator();
    DataTable dtd = new DataTable(out, parmsIn, parmsOut, session, KEY + ".p");
    dtd.addTitle("Unmatched procs");
    dtd.setCollapsed(true);
    dtd.addHeaderColumn("pid", "Process Identifier");
    dtd.addHeaderColumn("ppid", "Parent Process Identifier");
    dtd.addHeaderColumn("uid", "User Identifier");
    dtd.addHeaderColumn("cpu%");
    dtd.addHeaderColumn("gid", "Group Identifier");
    dtd.addHeaderColumn("sid", "Session Identifier");
    dtd.addHeaderColumn("ct",  "Controlling Terminal");
    dtd.addHeaderColumn("user", "User Name");
    dtd.addHeaderColumn("group", "Group Name");
    dtd.addHeaderColumn("ports", "Ports - Opened by process");
    dtd.addHeaderColumn("path", "Executable Path - (arg[0])");
    dtd.addHeaderColumn("arguments", "Arguments");
    dtd.addHeaderColumn("cwd", "Current Working Directory");
    dtd.setSortColumn("pid");

    // Unmatched processes are read per host key; a key whose lookup returns null is skipped rather
    // than shown as an empty row.
    Ukey[] debriss = data.getDebrisKeys(h.getUkey());
    if (debriss != null) {
      for (int i = 0; i < debriss.length; ++i) {
        com.hp.amgr.core.Process p = data.getDebris(h.getUkey(), debriss[i]);
        if (p != null) {
          DataTableRow row = new DataTableRow("");
          row.add(p.getPid());
          row.add(p.getPpid());
          row.add(p.getUid());
          row.addPct( p.getResources().getCpu());
          row.add(p.getGid());
          row.add(p.getSid());
          row.add(p.getCterm());
          row.add(p.getUser());
          row.add(p.getGroup());
          row.addList(p.getPorts());
          row.add(p.getPath());
          row.add(p.getCmdline());
          row.add(p.getCwd());
          dtd.addRow(row);
        }
      }
    }

    dtd.print();
  }


  // collect the host's non-internal applications, optionally only the running ones
  private RunningApplication[] getRunningApplications(Host host)
  {
    Collection       ras  = new LinkedList();
    Ukey[] keys = data.getRunningApplicationKeys(host.getUkey());

    if (keys != null) {
      for (int i=0; i < keys.length; ++i) {
        RunningApplication a = data.getRunningApplication(keys[i]);

        // Null entries and internal apps are always dropped; dead apps are dropped only when
        // showOnlyRunApps is set.
        if (a != null && (!showOnlyRunApps || !a.isDead()) && !a.isInternal()) {
          ras.add(a);
        }
      }
    }
    // Returns an empty array, never null, when the host has no running-app keys.
    return (RunningApplication[])ras.toArray(new RunningApplication[0]);
  }

  public void print()
  {
    // Any failure while gathering data is held here and rethrown after printTop, so the error
    // appears inside the page body.
    Exception      saved_exception = null;
    DataTable      running_app_table = null;
    RunningApplication[] running_applications = null;

    int runCount = 0;

    Host h = null;
    try {
      h = getHostObject();
      if (h != null) {
        // Must be set before getRunningAppDataTable and the isAAS test below, because isAAS
        // compares hostScope against this name.
        myHostname = h.getName(); // set-up for isAAS()

        running_applications = getRunningApplications(h);
        running_app_table = getRunningAppDataTable(running_applications);
        // Seeds the check boxes from the comma-separated "selectedApps" only in check-box mode and
        // only on the first visit; later requests keep whatever the table itself reports.
        if (isAAS() && isInitialAAS()) {
          Vector<String> sel_app_vec = new Vector<String>();

          String sel_apps = parmsIn.get1("selectedApps");
          if (sel_apps != null) {
            sel_app_vec = deStringify(sel_apps, ",");
          }
          running_app_table.setSelectRowIds(sel_app_vec);
        }
      }
    } catch (Exception e0) {
      saved_exception = e0;
    }

    try {
      super.printTop();
      // Rethrowing here sends gathering errors and content errors alike to printException, which
      // runs after the top is printed.
      if (saved_exception != null) throw saved_exception;
      content(running_app_table, h, running_applications);
    }
    catch (Exception ex) {
      printException(ex);
      logger.warning("In com.hp.amgr.ui.sim2.OneHostScreen: caught " + ex);
      ex.printStackTrace(System.err);
    }
    // Runs even after an error, so running_app_table may be null here.
    printBottom(running_app_table);
  }

  /**
   * In check-box mode, gathers the ids of the selected rows, joins them with commas and records
   * the result both in parmsIn and through saveParm under the name isInitialAAS checks. For
   * example, selected rows "k1" and "k2" give "k1,k2", assuming reStringify joins with the given
   * separator.
   */
  public void printBottom(DataTable runningAppTable) {
    if (isAAS() && runningAppTable != null) {
      DataTableRow[] dataTableRows = runningAppTable.getSelectedRows();
      Vector<String> tmpSelAppsV = new Vector<String>();

      logger.info("the result of getSelectedRows length: " + dataTableRows.length);
      for (int t = 0; t < dataTableRows.length; t++) {
        tmpSelAppsV.add(dataTableRows[t].getId());
      }
      String calc_result = reStringify(tmpSelAppsV, ",");
      logger.info("the selectedApp computed value is :" + calc_result);
      parmsIn.set("aassvseCurrentSelectedApps", calc_result);
      saveParm("aassvseCurrentSelectedApps", calc_result);
    }
    // Emits the host name as a "host" parameter only when print found a host.
    if (myHostname != null) printParm("host", myHostname);
    super.printBottom();
  }
}
