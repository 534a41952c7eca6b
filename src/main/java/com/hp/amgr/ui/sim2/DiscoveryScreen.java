/*
 * Renders a discovery status page: first a key-value table of totals across all hosts, then a
 * table with one row per host. The constructor handles a visibility toggle before anything is
 * printed. If an incoming parameter name starts with VISIBILITY and the screen has read-write
 * permission, the rest of that name identifies a host whose visible flag is flipped. For writable
 * screens, each host row gets a button built from the host key and the same prefix, so a click
 * comes back through the constructor. print wraps content between printTop and printBottom.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** displays application discovery status */
public class DiscoveryScreen extends ConfigScreen {
   public static final String KEY = "ds";
   public static final String TABTITLE = "Discovery";
   public static final String VISIBILITY="visibility";
   private static final String CONTEXTHELP_ID="AdDiscoveryView";
   
   public DiscoveryScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out,parmsIn,parmsOut,session);
      String visupdatekey=parmsIn.getKeyStartingWith(VISIBILITY);
      if (visupdatekey!=null && screenHasRWPermission()) {
         // Skips the prefix and one more separator character, so a parameter named "visibility"
         // plus one character plus "H1" yields the key text "H1".
         Ukey key=new Ukey(visupdatekey.substring(VISIBILITY.length()+1));
         Host h=data.getHost(key);
         // An unknown key changes nothing, so a request for a host that is no longer present is
         // ignored.
         if (h!=null) { 
        	 // Inverts the current value rather than setting a fixed one, so each submit of the
        	 // button flips visibility once.
        	 boolean val=data.isHostEnableVisible(key);
        	 data.setHostEnableVisible(key, !val);
         }
      }
   }  
   protected String getContextHelpId() {return CONTEXTHELP_ID;}
   
   /** 
    * contenthelp: AdDiscoveryView
    */
   private void content() {
      separator();
      
      HRow hRow = new HRow(out,parmsIn,parmsOut);
      KVTable kvTable = new KVTable(out,parmsIn,parmsOut);
      kvTable.addDivider("Total counts across all hosts");
      kvTable.add("Installed applications",data.getInstalledApplicationCount());
      kvTable.add("Running applications",data.getRunningApplicationCount());
      kvTable.add("Total processes",data.getProcessCount());
      kvTable.add("System processes",data.getSystemCount());
      kvTable.add("Matched processes",data.getMatchedCount());
      kvTable.add("Unmatched processes",data.getDebrisCount());
      kvTable.add("Total packages",data.getPackageCount());
      kvTable.add("AD application templates",data.getTemplateCount());
      hRow.add(kvTable);
      hRow.print();
      
      separator();
      
      DataTable dt = new DataTable(out,parmsIn,parmsOut,session, "ds.h");
      dt.addTitle("Hosts");
      
      dt.addHeaderColumn("Visible","Visible - Is host visible? (Yes/No)");
      dt.addHeaderColumn("Stat","Status - Health indicator for host");
      dt.addHeaderColumn("Host","Host Name");
    
      dt.addHeaderColumn("Type", "Partition Type - Server, npar, vpar");
      dt.addHeaderColumn("Tot pkg","Total Packages - Installed on host");
      dt.addHeaderColumn("Cmplt pkg","Complete Packages - Number of packages with all details collected");
      dt.addHeaderColumn("Wrmup ratio","Warmup Ratio - Completed packages as a percentage of all discovered packages");
      dt.addHeaderColumn("Pend pkg","Pending Packages - Number of outstanding package detail requests remaining for package completion");
      dt.addHeaderColumn("Inst apps","Installed Applications - Total number discovered on host");
      dt.addHeaderColumn("Running apps","Running Applications - Total number discovered on host");
      dt.addHeaderColumn("Tot proc","Total Processes - Total number running on host");
      dt.addHeaderColumn("Sys proc","System Processes - Total number belonging to system");
      dt.addHeaderColumn("Match proc","Matched Processes - Total number matched to applications");
      dt.addHeaderColumn("Unmatch proc","Matched Processes - Total unmatched to system or applications");
      dt.addHeaderColumn("Disc ratio","Discovery Ratio - Processes matched to applications as a percentage of all discovered processes");
      
      //Build a row per host
      Ukey[] hosts=data.getHostKeys();
      // With no host keys the table is printed with headers only.
      if (hosts!=null) {
         for (int i=0;i<hosts.length;++i) {
            Host h=data.getHost(hosts[i]);
            DataTable.DataTableRow row = new DataTable.DataTableRow("");
            
    	    // Writable users get a toggle button named from the host key under the VISIBILITY
    	    // prefix, which the constructor later parses; read-only users see a plain Yes/No.
    	    if (screenHasRWPermission())
    	    	row.addButton(data.isHostEnableVisible(h.getUkey()),h.getUkey().toString(),VISIBILITY);
    	    else
    	    	row.addYN(data.isHostEnableVisible(h.getUkey()));
    	    row.addImg("<img src=" + iconForHostState(h.getHostState()) + ">");
            row.addLink(h.getName(),new Href("ohs", h.getUkey(), tornoff));
        	
        	row.add(h.getHostType());
            
            // A host whose agent has not spoken gets 11 blank cells, one for each count column
            // after Type, so the row stays aligned with the headers.
            if (h.agentHasSpoken()) {
		    	float pctPack = 0;
		    	// The guard keeps a host with zero packages at a 0 ratio instead of dividing by
		    	// zero; e.g. 30 complete of 40 packages gives 0.75.
		    	if (h.getPackageCount() > 0)
		    		pctPack  = (float)h.getCompleteCount()/(float)h.getPackageCount();
		        row.add(h.getPackageCount());
		        row.add(h.getCompleteCount());
		   	    row.addPct(pctPack);
		        row.add(h.getPendingCount());
		        row.add(h.getInstalledApplicationCount());
                // Running applications are counted here from the host's running-application keys
                // rather than read from a host counter, skipping missing, internal and dead
                // entries.
                int rAppCount=0;
                Ukey[] keys=data.getRunningApplicationKeys(h.getUkey());
                if (keys!=null) {
                   for (int j=0;j<keys.length;++j) {
                      RunningApplication a=data.getRunningApplication(keys[j]);
                      if (a!=null && !a.isInternal() && !a.isDead())
                         ++rAppCount;
                   }
                }
                row.add(rAppCount);
                row.add(h.getProcessCount());
		        row.add(h.getSystemCount());
		        row.add(h.getMatchedCount());
		        row.add(h.getDebrisCount());
		        // The discovery ratio is (processes minus unmatched) over processes, so system
		        // processes count as discovered; e.g. 200 processes with 50 unmatched gives 0.75,
		        // and zero processes leaves 0.
		        float discoveryPct = 0;
	            if (h.getProcessCount() > 0)
		            discoveryPct = (float) (h.getProcessCount() - h.getDebrisCount())/(float) h.getProcessCount();
			    row.addPct(discoveryPct);
		    } else {
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    	row.add("");
		    }
            dt.addRow(row);
         }
      }
      
      dt.print();
   }

   public void print() {
      super.printTop();
      // Exceptions from content are shown and logged so printBottom still runs and the page is
      // closed.
      try {
         content();
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printBottom();
   }
}
