package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.InstalledApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
 * This screen is displayed when the <strong>Installed</strong> tab is clicked.
 * It provides a view of all the applications that have been discovered installed
 * on the managed hosts.
 * <p>
 */
public class InstAppScreen extends AppScreen
{
   /** This screen's key. */
   public static final String KEY = "ias";
   /** Text to appear on the screen's tab. */
   public static final String TABTITLE = "Installed"; //Tab Space Constraint
   /** Name to assign to radiobutton option to show or not show Application type */
   public static final String RADIOTITLE = "installed"; //Tab Space Constraint
   /** Text description of the Installed Tab. */
   public static final String DESCRIPTION = "Installed application instances";
   /** The context help ID for this screen.  */
   private static final String CONTEXTHELP_ID = "AdInstAppView";

   /**
    * Constructs an InstAppScreen instance.
    */
   public InstAppScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, 
         HttpSession session )
      throws IOException
   {
      super( out, parmsIn, parmsOut, session );
   }
   
   /**
    * Return the context help id for this screen.
    * 
    * @return context help id
    */
   protected String getContextHelpId()
   {
      return CONTEXTHELP_ID;
   }   

   /**
    * Inserts the dashboard box, plus the screen specific stuff.
    */
   public void print()
   {
      // Because content() exceptions are caught below, printBottom always runs and the page is
      // closed even when the table fails.
      super.printTop();

      try
      {
         content();
      }
      catch( Exception exception )
      {
         printException(exception);
         logger.warning("caught " + exception);
      }

      super.printBottom();
   }
   
   /***************************************************************************
    * Before we print anything we should do the actual work associated with
    * this screen's hot icons, links and form submission.  We need to do it
    * here rather than in print() because the dashboard is produced in print().
    * <p>
    * This is where the application visibility selection from the
    * visibility radio button drop list is picked up.
    * Parm will look like:
    *   <input type="hidden" name="appvis" value="hide">
    **************************************************************************/
   public void preprint()
   {
      // visibility radio button.  See comment above.
      if( parmsIn.have("appvis") )
      {
         // Save the screen visibility selection for future hits to this tab,
         // so the same display comes up each time you navigate to this screen.
         saveParm("appvis" , parmsIn.get1("appvis")); //"hide"
      }
      
      // Call super() preprint method
      super.preprint();
   }   

   /**
    * The big show.
    */
   private void content()
   {
       separator();
      
       // Get the keys of all the installed applications
       Ukey[] applications = data.getInstalledApplicationKeys();

       // Display right above dashboard
       HRow hr = new HRow(out, parmsIn, parmsOut);
       // These tags must stay balanced around the visibility controller, whose returned HRow must
       // be kept.
       hr.add("<table class=kvBorderTable><tr><td>");
       hr = getAppTableVisibilityController(hr);
       hr.add("</td></tr></table><!-- class=kvBorderTable -->");
       hr.print();
      
       // Show Dashboard when "Installed Tab" clicked        
       DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "ias.a");
       dt.setCollapsable(false);
       dt.addHeadLeft("Installed application instances");
       dt.addHeaderColumn("Ev", "Events - Number of viewable installed application event notifications");      
       dt.addHeaderColumn("Application", "Application Name");
       dt.addHeaderColumn("Version", "Version - Application version number");
       dt.addHeaderColumn("Host", "Host Name - Where application resides");
       dt.addHeaderColumn("OS", "Operating System - Where application is located");
       dt.addHeaderColumn("Arch", "Architecture - Host");
       dt.addHeaderColumn("Install time", "Install Time - Time application was installed");
      
       // Set what column is sorted by
       dt.setSortColumn("Application");
       // Counts only instances hidden by their own visibility. Instances dropped because their
       // host is not visible are not counted.
       int hiddenAppCount = 0;
         
         if (applications != null)
         {
             for (int i = 0; i < applications.length; i++)
             {
                 InstalledApplication app = data.getInstalledApplication(applications[i]);
         
                 // Skip application instances that are currently hidden.
                 if ((showHiddenApps == false) && (data.isInstAppVisible(app.getUkey()) == false))
                 {
                     logger.finer("skipping hidden " + app.getName());
                     hiddenAppCount++;
                     continue;
                 }
             
                 
                 // Main host needs to be visible in order to display installed applications on that host.
                 Ukey hostKey = app.getHostKey();
                 // The host is looked up before its visibility check. Its name, OS and
                 // architecture fill the Host, OS and Arch columns, which come from the host, not
                 // the application.
                 Host host = data.getHost(hostKey);
                 // Instances on a host that is not visible are left out whatever showHiddenApps
                 // is, and they do not add to the hidden count.
                 if (data.isHostEnableVisible(hostKey) == false) continue;
                 
                 String version = app.getVersion();
                 // A missing version is shown as an empty cell rather than passed on as null.
                 if (version == null)
                 {
                     version = "";
                 }
             
                 // Cells follow the header order: events, name, version, host, OS, arch, install
                 // time. All seven are added per row, and a zero event count is added as a plain 0
                 // with no link.
                 DataTable.DataTableRow row = new DataTable.DataTableRow("");

                 // Prevents event link being made when event count == 0             
                 if(data.getEventerEventCount(app.getUkey()) == 0)
                     row.add(0);
                 else
                     row.addLink(data.getEventerEventCount(app.getUkey()), new Href("es",app.getUkey(), tornoff), data.getEventerEventCount(app.getUkey()));            
                 // The name links to the "oias" screen for this installed instance, keyed by the
                 // instance's Ukey.
                 row.addLink( app.getName(), new Href("oias", app.getUkey(), 
                         tornoff));                 
                 row.add(version);                 
                 // The host name links to the "ohs" screen for the host, keyed by the host's Ukey,
                 // not the application's.
                 row.addLink( host.getName(), new Href("ohs", host.getUkey(), 
                         tornoff));
                 row.add(host.getOstype());
                 row.add(host.getArch());
                 row.addTime(app.getInstallTime());
                 dt.addRow(row);
             }
         }
         // Set after the loop because the count is complete only then. Shown rows plus this count
         // can be fewer than all installed instances, since host-filtered ones are in neither.
         dt.addHeadRight("(" + hiddenAppCount + " hidden)");
         dt.print();
   }
}
