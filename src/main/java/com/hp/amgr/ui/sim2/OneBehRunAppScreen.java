/*
 * Renders the Behavior tab for one running application, found by the key the parent screen holds.
 * The page shows a title, then a graph image beside a select of graph bounds, then summary, CPU
 * and memory boxes, an events table and, for live applications, a process table. The tornoffGraph
 * value picks the output: "none" gives the full page, "g1" gives only the graph row, and any other
 * value prints no graph row and nothing after it. print wraps content() between printTop and
 * printBottom, so an exception still leaves a complete page.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Event;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.RealInterval;
import com.hp.amgr.core.Resources;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class OneBehRunAppScreen extends OneRunAppScreen {

    public static final String KEY       = "obras";
    public static final String TABTITLE = "Behavior";

    public static final String RADIOTITLE = "behavior";
    
    /**
     * Window lengths in milliseconds, matched by index to graph_options. The entry 1 stands for
     * "auto", so "auto" is offered whenever the history span is at least one millisecond.
     */
    long graph_range[] = { 1,
				5*60*1000,
				10*60*1000,
				20*60*1000,
				60*60*1000,
				2*60*60*1000,
				6*60*60*1000,
				24*60*60*1000,
				7*24*60*60*1000,
				30L*24*60*60*1000
    };

    String graph_options[] = { "auto",
				 "5m",
				 "10m",
				 "20m",
				 "1h",
				 "2h",
				 "6h",
				 "1d",
				 "1w",
				 "1mo"
    };
    /**
     * Used when the request carries no graph_bounds value.
     */
    String DEFAULT_GRAPH_OPTION = "auto";


    private static final String CONTEXTHELP_ID	= "AdAppBehavior";

    public OneBehRunAppScreen(PrintWriter out, Parms parmsIn,Parms parmsOut, 
			   HttpSession session) throws IOException {

	super(out, parmsIn, parmsOut, session);

	hasDynImage = true;
    }
    
    @Override protected String getContextHelpId() {
    	return CONTEXTHELP_ID;
    }
        
    @Override
    public void print(){
	super.printTop();

	try {
	    // A failure in content is printed into the page and logged, and printBottom still runs.
	    content();
	} catch(Exception e) {
	    printException(e);
	    logger.warning("caught "+e);
	}

	super.printBottom();
    }


    //------------------------------------------------------------------------

    private void content() {
	// The key comes from the parent screen, not from parmsIn here.
	Ukey ukey = Ukey.make(key);
	RunningApplication a = data.getRunningApplication(ukey);
	// An unknown key prints an error paragraph with the key HTML-escaped, and nothing else is
	// rendered.
	if ( a==null) {
	    out.println("<p>error: object not found: "+
			"key: \""+HtmlUtil.transform(key)+"\"");
	    return;
	}
	Resources r = a.getResources();
	// An empty Resources keeps the CPU and memory getters below from hitting null when no resource
	// data exists.
	if ( r==null ) r = new Resources();	// no resource info found
	Host h = data.getHost(a.getHostKey());

	//============================================================
	// Name
	//============================================================
	if ( tornoffGraph.equals("none") ) {
	    Title ttle = null;
	    if ( ! a.isDead() )
		ttle = new Title(out, parmsIn, parmsOut,
				 "Application: \""+a.getName()+
				 "\" on "+h.getName() );
	    else
		ttle = new Title(out, parmsIn, parmsOut,
				 "Terminated Application: \""+a.getName()+
				 "\" on "+h.getName() );
	    ttle.print();
	    separator();
	}

	//============================================================
	// graph
	//============================================================
	HRow hRow = new HRow(out, parmsIn, parmsOut);

	KVTable graphTable = new KVTable(out, parmsIn, parmsOut);
	graphTable.setEditable(true);
	graphTable.addDivider("Graph Controller");
	
	// The select markup is built by string concatenation, and only options that fit the history
	// span are added.
	String t = "<select style=width:50px; name=graph_bounds"+
	    " onchange=\"setSelect(this);\">";
	String len = parmsIn.get1("graph_bounds");
	if ( len==null )
	    len = DEFAULT_GRAPH_OPTION;

	// The process interval is multiplied by 1000 to give milliseconds, and maxSize is the longest
	// span the stored history can cover. For example, an interval of 60 with a max size of 1440
	// gives 86,400,000 ms, one day.
	long interval = data.getProcessInterval(h.getUkey()) * 1000L;
	long maxSize = interval * RealInterval.getMaxSize();
	int idx = 0;
	// Counts the leading ranges that fit, which works because graph_range is ascending. With a
	// one-day maxSize, "1d" (86,400,000) still fits and "1w" does not, so idx is 8 and "auto"
	// through "1d" are offered.
	while ( idx<graph_range.length && graph_range[idx]<=maxSize
		) idx++;
	for ( int i=0 ; i<idx ; i++ ) {
	    t += "<option value="+graph_options[i];
	    // If the requested bounds are not among the offered options, no option is marked selected,
	    // but len is still passed to the image link.
	    if ( len.equals(graph_options[i]) )
		t += " selected";
	    t += ">"+graph_options[i];
	}

	t += "</select>";
	graphTable.add("Graph Bounds", t);

	hRow.add(imageLink("ab", len, ukey, 1.0, 1.0));
	hRow.add(graphTable);
	
	// Only the full page wraps the graph in an outer row, and tear-off header and footer are added
	// only when the screen allows tearing off.
	if ( tornoffGraph.equals("none") ) {
	    HRow outer = new HRow(out, parmsIn, parmsOut);
	    outer.add(hRow);
	    if ( isTearoffable ) {
		hRow.setHeader(getTearOffTop("g1"));
		hRow.setFooter(getTearOffBottom());
	    }
	    outer.print();
	}
	else
	if ( tornoffGraph.equals("g1") )
	    hRow.print();


	// A torn-off view shows only the graph, so the summary and tables are skipped.
	if ( ! tornoffGraph.equals("none") )
	    return;


	//============================================================
	// this is the first td under the graph tr, to get the
	// indentation
	//============================================================
	HRow nRow = new HRow(out, parmsIn, parmsOut);

	//============================================================
	// Summary box
	//============================================================
	KVTable kvTable = new KVTable(out, parmsIn, parmsOut);

	kvTable.addDivider("Summary");

	kvTable.add("Procs", a.getProcessCount());
	kvTable.add("Users", a.getUserCount());
	kvTable.add("Users", HtmlUtil.transform(a.getUsers()));
	// Uptime is the time from the application's start time to now.
	kvTable.addDur("Uptime", sinceNow(a.getStartTime()));

	nRow.add(kvTable);

	//============================================================
	// CPU box
	//============================================================
	KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);

	kvTable1.addDivider("CPU");

	kvTable1.addPct("%cpu", r.getCpu());
	kvTable1.addPct("%cpu, user", r.getUserCpu());
	kvTable1.addPct("%cpu, sys", r.getSysCpu());
	
	nRow.add(kvTable1);

	//============================================================
	// mem box
	//============================================================
	KVTable kvTable2 = new KVTable(out, parmsIn, parmsOut);

	kvTable2.addDivider("Memory");

	long appVmem = r.getVmem();
	long hostVmem = h.getVirtMem();
	double vmemPctHost = 0;
	try {
	    // Ratios are kept as fractions, and the value is 0 when the host total is not positive.
	    // For example, 512 MB of app vMem on a host with 2048 MB gives 0.25.
	    vmemPctHost = hostVmem > 0 ? ((double)( appVmem)) / hostVmem : 0;
	} catch(Exception e) {
	    vmemPctHost = 0;
	}
	kvTable2.addByte("vMem",  appVmem);
	kvTable2.addPct("vMem %host",  vmemPctHost );

	// Private virtual memory is data plus stack, and shared is text plus mmap.
	kvTable2.addByte("vMem, private", r.getVssData()+r.getVssStack());
	kvTable2.addByte("vMem, shared", r.getVssText()+r.getVssMmap());

	long appRmem = r.getPmem();
	long hostPmem = h.getRealMem();
	double rmemPctHost = 0;
	try {
	    rmemPctHost = hostPmem > 0 ? ((double)( appRmem)) / hostPmem : 0;
	} catch(Exception e) {
	    rmemPctHost = 0;
	}
	kvTable2.addByte("rMem", appRmem);
	kvTable2.addPct("rMem %host", rmemPctHost );

	double rmemPctVmem = 0;
	try {
	    // Resident memory is also shown relative to the application's own virtual memory, and is 0
	    // when vMem is not positive.
	    rmemPctVmem = appVmem > 0 ? ((double)( appRmem)) / appVmem : 0;
	} catch(Exception e) {
	    rmemPctVmem = 0;
	}
	kvTable2.addPct("rMem %vMem", rmemPctVmem);


	nRow.add(kvTable2);
    
	//============================================================
	// end of 1st line information area
	//============================================================
	nRow.print();


	//============================================================
	// Associate Events
	//============================================================
	separator();

	// The string "obras.e" identifies this table, apart from the process table "obras.p".
	DataTable dte = new DataTable(out, parmsIn, parmsOut, session, "obras.e");
	dte.addTitle("Events");

	dte.addHeaderColumn("Time", "Event Time - Time event occurred");
	dte.addHeaderColumn("SIM", "HP System Insight Manager - Is event visible in HP SIM");
	dte.addHeaderColumn("Sev", "Severity - Health indicator");
	dte.addHeaderColumn("Event", "Event Type - Reason for notification");
	dte.addHeaderColumn("Object", "Object - Component affected by event");
	
	// Events are sorted on the Time column, with setSortDown setting the direction.
	dte.setSortColumn("Time");
	dte.setSortDown();

	// These are the events tied to this application. A null array means there are none, and only
	// the empty table is printed.
	Ukey events[] = data.getEventerLocationAndEventKeys(a.getUkey());
	if ( events != null ) {
	    String object;
	    for ( int i=0 ; i<events.length ; i++ ) {
		Event e = data.getEvent(events[i]);
		DataTable.DataTableRow row = new DataTable.DataTableRow("");
		object = e.getEventableName();
		// A missing eventable name becomes an empty cell.
		if ( object == null ) object = "";
		row.addTime(e.getMtime());
		row.addYN(e.isSim());
		row.addImg(imageForEventSeverity(e.getSeverity()));
		row.add(e.getName());
		row.add(object);
		dte.addRow(row);
	    }
	}
	dte.print();

	//============================================================
	// Process Table
	//============================================================
	separator();

	// Dead applications get only the separator, with no process table.
	if ( !a.isDead() ) {
	    Ukey processes[] = data.getProcessKeys(ukey);
	    
            DataTable dt = new DataTable(out, parmsIn, parmsOut,session, "obras.p");
	    data.getProcessCount(ukey);

	    dt.addTitle("Processes");

	    dt.addHeaderColumn("pid", "Process Identifier");
	    dt.addHeaderColumn("ppid", "Parent Process Identifier");
	    dt.addHeaderColumn("uid", "User Identifier");
	    dt.addHeaderColumn("gid", "Group Identifier");
	    dt.addHeaderColumn("sid", "Session Identifier");
	    dt.addHeaderColumn("ct", "Controlling Terminal");
	    dt.addHeaderColumn("user", "User Name");
	    dt.addHeaderColumn("group", "Group Name");
	    dt.addHeaderColumn("ports", "Ports - Opened by process");
	    dt.addHeaderColumn("path", "Executable Path - (arg[0])");
	    dt.addHeaderColumn("%CPU", "Current percent CPU usage by application");
	    dt.addHeaderColumn("pMem", "Physical Memory - Total amount in use by application");
	    dt.addHeaderColumn("vMem", "Virtual Memory - Total amount in use by application");


            // sort the process table by pid
            dt.setSortColumn("pid");

	    if ( processes != null ) {
		for ( int i= 0 ; i<processes.length ; i++ ) {
		    com.hp.amgr.core.Process p = data.getProcess(ukey,processes[i]);
		    // Process keys whose lookup returns null are skipped, so there may be fewer rows than
		    // keys.
		    if ( p!= null ) {
			DataTable.DataTableRow row = new DataTable.DataTableRow("");
			
			row.add(p.getPid());
			row.add(p.getPpid());
			row.add(p.getUid());
			row.add(p.getGid());
			row.add(p.getSid());
			row.add(p.getCterm());
			row.add(p.getUser());
			row.add(p.getGroup());
			row.addList(p.getPorts());
			row.add(p.getPath());
			
			// The last three columns come from each process's own resources, not the application
			// totals.
			Resources res = p.getResources();
			row.addPct(res.getCpu());
			row.addByte(res.getPmem());
			row.addByte(res.getVmem());
			
			dt.addRow(row);
		    }
		}
	    }
	    dt.print();
	}


    }




}
