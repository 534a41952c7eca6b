/*
 * Renders the HTML identity page for one running application. print() wraps content() between the
 * shared page top and bottom, and turns any exception into an error display plus a logged warning.
 * content() resolves the application from the inherited key string, then resolves its host. It
 * prints a title that depends on whether the application is dead, then one row holding an
 * application summary table and a host summary table, then an events table. Only for live
 * applications does it go on to print a process table. Every lookup goes through the inherited
 * data object, and all output goes to the inherited writer.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Event;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.Matchable;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.core.Template;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpSession;

public class OneIdentRunAppScreen extends OneRunAppScreen
{
	/**
	 * The same string is the prefix of the table ids "oiras.e" and "oiras.p" used in content().
	 */
	public static final String KEY         = "oiras";
	public static final String TABTITLE    = "Identity";
	public static final String RADIOTITLE  = "identity";

	private static final String CONTEXTHELP_ID = "AdIndivAppView"; 

	public OneIdentRunAppScreen(PrintWriter out, 
                            Parms parmsIn, 
                            Parms parmsOut, 
                            HttpSession session)
		throws IOException
	{
		super(out, parmsIn, parmsOut, session);
	}

    protected String getContextHelpId()
    {
    	return CONTEXTHELP_ID;
    }
    
	public void print()
	{
		super.printTop();
		// An exception thrown part way through content() does not undo the HTML already written;
		// the exception display is appended after it, and the page bottom is still printed.
		try {
			content();
		} catch (Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}

	private void content()
	{
		// The key is parsed once, and appKey is reused below for the process lookup.
		Ukey appKey = Ukey.make(key);
      RunningApplication a = data.getRunningApplication(appKey);
      // A missing application produces only a short error paragraph; the raw key is escaped with
      // HtmlUtil.transform before it is echoed into the page.
      if (a == null) 
		{
			out.println("<p>error: object not found: key: \""+ HtmlUtil.transform(key) +"\"");
         return;
		}
      
      a.getResources(); //called for its side effects
      Ukey hostKey = a.getHostKey();
      
		Host h = data.getHost(hostKey);
      
      Title ttle = null;
      // For live applications, the host's mtime is shown as the last message time, using the
      // default locale's SHORT date and SHORT time styles. Terminated applications get a title
      // without that second line.
      if (!a.isDead())
      {
         Date last_message = new Date(h.getMtime());
         
         ttle = new Title(out, parmsIn, parmsOut, 
	                     		  "Running Application: " 
                            + a.getName()
                            + " on " + h.getName(),
                            "Last message received at : " 
                            + DateFormat.getDateTimeInstance(
                                 DateFormat.SHORT,
                                 DateFormat.SHORT).format(last_message));
      }
      else
      {
         ttle = new Title(out, parmsIn, parmsOut, 
	                     		  "Terminated Application: " 
                            + a.getName()
                            + " on " + h.getName());
      }

      ttle.print();
      
		separator();
		HRow hRow = new HRow(out, parmsIn, parmsOut);
	
		KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
		kvTable.addDivider("Application Summary");
		kvTable.add("Name", HtmlUtil.transform(a.getName()));
		kvTable.add("Version", HtmlUtil.transform(a.getVersion()));
		kvTable.add("Title",  HtmlUtil.transform(a.getTitle()));
		kvTable.add("OS",     HtmlUtil.transform(a.getOstype()));
		kvTable.add("OSver",  HtmlUtil.transform(a.getOsversion()));
		kvTable.add("Arch",   HtmlUtil.transform(a.getArch()));
		
      // The matched object decides the link row. A Template links to screen "ots" and a Package
      // links to screen "ops". Any other type, including null, adds no row.
      Matchable matchable = a.getMatchable();
      String s = "unk";
      if (matchable instanceof Template)
      {
			kvTable.addLink("Template", 
                         HtmlUtil.transform(matchable.getName()), 
                         new Href("ots", matchable.getUkey(), tornoff));
		}
      else if (matchable instanceof com.hp.amgr.core.Package)
      {
			kvTable.addLink("Package", 
                         HtmlUtil.transform(matchable.getName()), 
                         new Href("ops", matchable.getUkey(), tornoff));
		}
      
		hRow.add(kvTable);

		KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);
		kvTable1.addDivider("Host Summary");
		// The host name links to screen "ohs" with the host's own Ukey, so the user can move from
		// this page to the host page.
		kvTable1.addLink("Host", HtmlUtil.transform(h.getName()), new Href("ohs", h.getUkey(), tornoff));
		kvTable1.add("OS", HtmlUtil.transform(h.getOstype()));
		kvTable1.add("OSver", HtmlUtil.transform(h.getOsversion()));
		kvTable1.add("Arch", HtmlUtil.transform(h.getArch()));
		hRow.add(kvTable1);

		hRow.print();
	
		separator();
		DataTable dte = new DataTable(out, parmsIn, parmsOut, session, "oiras.e");
		dte.addTitle("Events");
		dte.addHeaderColumn("Time",    "Event Time - Time event occurred");
		dte.addHeaderColumn("SIM",     "HP System Insight Manager - Is event visible in HP SIM");
		dte.addHeaderColumn("Event",   "Event Type - Reason for notification");
		dte.addHeaderColumn("Object",  "Object - Component affected by event");
		
      // The events table starts out sorted on the Time column, with setSortDown.
      dte.setSortColumn("Time");
		dte.setSortDown();

		Event e;
      
		// Events are looked up by the application's own Ukey. A null result adds no rows, but the
		// empty table is still printed.
		Ukey[] events = data.getEventerLocationAndEventKeys(a.getUkey());
		if (events != null)
		{
			for(int i=0; i<events.length; i++)
			{
				e = data.getEvent(events[i]);
				
            DataTable.DataTableRow row = new DataTable.DataTableRow("");
            String object = e.getEventableName(); 
            // An event with no eventable name gets an empty Object cell instead of a null.
            if (object==null)
            {
               object = ""; 
            }
            
            
            row.addTime(e.getMtime());
            row.addYN(e.wasSentToSim());
				row.add(e.getName());
            row.add(object);
				dte.addRow(row);
			}
		}
      
		dte.print();
      
		separator();
		
      // Terminated applications stop after the events table, so only live ones get a process
      // table.
      if (a.isDead())
         return;
      
      Ukey[] processes =
         data.getProcessKeys(appKey);
		
      DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "oiras.p");
		a.getProcessCount();
      dt.addTitle("Processes");   
		dt.addHeaderColumn("pid",
			"Process Identifier");
		dt.addHeaderColumn("ppid",
			"Parent Process Identifier");
		dt.addHeaderColumn("uid", 
         "User Identifier");
		dt.addHeaderColumn("gid",  
         "Group Identifier");
		dt.addHeaderColumn("sid", 
         "Session Identifier");
		dt.addHeaderColumn("ct",  
         "Controlling Terminal");
		dt.addHeaderColumn("user",
         "User Name");
		dt.addHeaderColumn("group",
         "Group Name");
		dt.addHeaderColumn("uptime",
         "Uptime - Time application has run from start to now");
		dt.addHeaderColumn("ports", 
         "Ports - Opened by process");
		dt.addHeaderColumn("path",    
         "Executable Path - (arg[0])");
		dt.addHeaderColumn("cmdline", 
         "Command Line Arguments - (arg[1]...)");
		dt.addHeaderColumn("cwd",     
         "Current Working Directory");

      dt.setSortColumn("pid");
		
      if (processes != null)
      {
         for(int i=0; i<processes.length; i++)
         {
            // Each process is looked up by both the application key and the process key. Keys that
            // resolve to null are skipped rather than shown as empty rows.
            com.hp.amgr.core.Process p = data.getProcess(a.getUkey(), processes[i]);
            if (p != null)
            {
               DataTable.DataTableRow row = new DataTable.DataTableRow("");
               row.add(p.getPid());
               row.add(p.getPpid());
               row.add(p.getUid());
               row.add(p.getGid());
               row.add(p.getSid());
               row.add(p.getCterm());
               row.add(p.getUser());
               row.add(p.getGroup());
               // The uptime cell is the duration from the process start time to now, as computed
               // by sinceNow.
               row.addDur(sinceNow(p.getStartTime()));
               // Ports go in as a list, so one cell can show several ports.
               row.addList(p.getPorts());
               row.add(p.getPath());
               row.add(p.getCmdline());
               row.add(p.getCwd());
               dt.addRow(row);
            }
         }
      }
		dt.print();
	}
}
