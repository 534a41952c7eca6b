/*
 * Renders the Hosts tab as an HTML page. print() writes the shared top of the page, then content()
 * builds a non-collapsable DataTable with one row per visible host key and prints it, then print()
 * writes the shared bottom. Each row shows the host's state icon, an event link, a host link and
 * platform facts. The hardware, memory and application columns are filled only once the host's
 * agent has reported, and are left empty otherwise. Any exception from content() is shown on the
 * page and logged, so the bottom part is still written.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
 * This screen is displayed when the <strong>Hosts</strong> tab is clicked.
 * It provides a view of all visible hosts.
 * <p>
 */
public class HostScreen extends AmScreen
{
	/** This screen's key. */
	public static final String KEY = "hs";
	/** Text to appear on the screen's tab. */
	public static final String TABTITLE = "Hosts";
	/** Text description of the Hosts Tab. */
	public static final String DESCRIPTION = "Hosts";
	/** The context help ID for this screen.  */
	private static final String CONTEXTHELP_ID = "AdHostViews";
	
	
	/****************************************************************************
	 * Constructs an HostScreen instance.
	 ***************************************************************************/
	public HostScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, 
			HttpSession session )
	throws IOException
	{
		super( out, parmsIn, parmsOut, session );
	}
	

   /***************************************************************************
    * Return the context help id for this screen.
    * 
    * @return context help id
    **************************************************************************/	
   protected String getContextHelpId()
   {
      // Hook override that returns the help id fixed for this screen.
      return CONTEXTHELP_ID;
   }   	
	

	   
	/***************************************************************************
	 * The big show.
	 **************************************************************************/
	private void content()
	{
		separator();

		// The array may be null, in which case the loop below is skipped and the table prints with
		// its headers only.
		Ukey[] hosts = data.getVisibleHostKeys();

		
		DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "hs.h");
		dt.setCollapsable( false );
		dt.addHeadLeft("Hosts");
		// The order of these 15 header columns must match the order of the row.add calls below, or
		// cells land under the wrong heading.
		dt.addHeaderColumn("Stat","Status - Health indicator for host");
	    dt.addHeaderColumn("Ev","Events - Number of viewable event notifications");
		dt.addHeaderColumn("Host","Host Name");
		dt.addHeaderColumn("IP","Internet Protocol Address");
		dt.addHeaderColumn("OS","Operating System - Running on the host");
		dt.addHeaderColumn("OSver","Operating System Version");
		dt.addHeaderColumn("Arch","Architecture - Host");
		dt.addHeaderColumn("Type","Partition Type - Server, npar, vpar");
		dt.addHeaderColumn("Cores","CPU Cores - Number on host");
		dt.addHeaderColumn("Clock","Core Clock Frequency");
		dt.addHeaderColumn("pMem","Physical Memory - Total amount on host");
        dt.addHeaderColumn("rMem","Real Physical Memory - Total amount allocated per CPU core");
		dt.addHeaderColumn("vMem","Virtual Memory - Total amount available on host");
		dt.addHeaderColumn("iApp","Installed Applications - Total number discovered on host");
		dt.addHeaderColumn("rApp","Running Applications - Total number discovered on host");
		
		
		// The table starts out sorted by the host name column.
		dt.setSortColumn("Host");

		separator();
		
		if(hosts != null)
		{
		    for(int i = 0; i < hosts.length; i++)
		    {
		        Host host = data.getHost(hosts[i]);

		        DataTable.DataTableRow row = new DataTable.DataTableRow("");

		        // The icon path is chosen from the host's state by iconForHostState.
		        row.addImg("<img src=" + iconForHostState(host.getHostState()) + ">");
		        
                // The event count text becomes the label of a link to the screen keyed "es" for
                // this host; the same value is fetched twice, once for each argument.
                row.addLink(data.getEventerLocationAndEventCount(hosts[i]), new Href("es", host.getUkey(), 
                        tornoff), data.getEventerLocationAndEventCount(hosts[i]));
		        
		        // The host name links to the screen keyed "ohs" for this host.
		        row.addLink( host.getName(), new Href("ohs", host.getUkey(), 
                        tornoff));
		        
		        row.add(host.getIP());
		        row.add(shortOstype(host.getOstype()));
		        row.add(host.getOsversion());
				
				row.add(shortArch(host.getArch()));
				
		        row.add(host.getHostType());				
		        
		        // The seven columns from Cores through rApp depend on data reported by the host's
		        // agent.
		        if (host.agentHasSpoken())
		        {		        
		            row.add(host.getProcessors());
		            row.addHz(host.getClock());
		            row.addByte(host.getPhysMem());
		            row.addByte(host.getRealMem());
		            row.addByte(host.getVirtMem());		            
			        row.add(host.getInstalledApplicationCount());
			        // Count running applications that are neither internal nor dead.
			        int rAppCount = 0;
			        // A null key array counts as zero running applications.
			        Ukey[] keys = data.getRunningApplicationKeys(host.getUkey());
			        if (keys != null)
			        {
			            for (int j=0; j<keys.length; j++)
			            {
			                RunningApplication app = data.getRunningApplication(keys[j]);
			                // Keys with no loaded application are skipped rather than counted. For
			                // example, 5 keys with 1 missing, 1 internal and 1 dead give a count
			                // of 2.
			                if (app == null) continue;
			                if (app.isInternal()) continue;
			                if (app.isDead()) continue;
			                rAppCount++;
			            }
			        }
			        
			        row.add(rAppCount);	
		        }
		        else
		        {
                    // Seven empty cells, one for each agent-dependent column, keep the row as wide
                    // as the header. If a column is added above, this count must change with it.
                    row.add(null);
		            row.add(null);
		            row.add(null);
		            row.add(null);
		            row.add(null);
                    row.add(null);
		            row.add(null);		            
		        }
		        
		        dt.addRow(row);
		    }
		}

		// Printed only after every host row has been added, so the chosen sort applies to the full
		// set.
		dt.print();
	}


	/***************************************************************************
	 * Inserts the dashboard box, plus the screen specific stuff.
	 **************************************************************************/
	public void print()
   {
      super.printTop();
  
      try
      {
         // Only Exception is caught here; the error is rendered into the page and logged, then
         // printBottom still runs so the page is closed.
         content();
      }
      catch( Exception exception )
      {
         printException(exception);
         logger.warning("caught " + exception);
      }
  
      super.printBottom();
   }	
	

}
