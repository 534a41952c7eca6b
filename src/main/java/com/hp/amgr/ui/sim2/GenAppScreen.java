package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.AbstractApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
 * This screen is displayed when the <strong>All</strong> tab is clicked.
 * It provides a view of all discovered application types.
 * <p>
 */
public class GenAppScreen extends AppScreen
{
   /** This screen's key. */
   public static final String KEY = "gas";
   /** Text to appear on the screen's tab. */
   public static final String TABTITLE = "All"; //Tab Space Constraint
   /** Name to assign to radiobutton option to show or not show Application type */
   public static final String RADIOTITLE = "all"; //Tab Space Constraint
    /** Text description of the All Tab. */
   public static final String DESCRIPTION = "All application types";
   /** The context help ID for this screen.  */
   private static final String CONTEXTHELP_ID = "AdAppTypesView";

   /**
    * Constructs an GenAppScreen instance.
    */
   public GenAppScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, 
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

   /***************************************************************************
    * Inserts the dashboard box, plus the screen specific stuff.
    **************************************************************************/
   public void print()
   {
      // printTop and printBottom bracket the content. Because any Exception from content() is
      // caught below, printBottom always runs and the page is closed even when building the table
      // fails.
      super.printTop();

      try
      {
         content();
      }
      catch( Exception exception )
      {
         // The error is written into the page and logged, not rethrown, so print() does not fail
         // on content errors.
         printException(exception);
         logger.warning("caught " + exception);
      }

      super.printBottom();
   }

   /***************************************************************************
    * Before we print anything we should do the actual work associated with
    * this screen's hot icons, links and form submission.  We need to do it here
    * rather than in print() because the dashboard is produced in print().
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
   
   /***************************************************************************
    * The big show.
    **************************************************************************/
   private void content()
   {

     separator();

     DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "gas.a");      
     
     // Create Info line above Dashboard and add the visibility controller of applications
     HRow hr = new HRow(out, parmsIn, parmsOut);
     // The opening and closing tags here must stay balanced around the visibility controller,
     // which sits in the single cell.
     hr.add("<table class=kvBorderTable><tr><td>");
     // The HRow returned by the controller is the one used from here on, so the result must be
     // assigned.
     hr = getAppTableVisibilityController(hr);
     hr.add("</td></tr></table><!-- class=kvBorderTable -->");
     hr.print();
     
     // Show dashboard
     dt.setCollapsable( false );
     dt.addHeadLeft("All application types");

     dt.addHeaderColumn("Application","Application Name");
     dt.addHeaderColumn("Version","Version - Application version number");
     dt.addHeaderColumn("OS","Operating System - Where application is located");
     dt.addHeaderColumn("OSver","Operating System Version");
     dt.addHeaderColumn("Arch","Architecture - Host");
     dt.addHeaderColumn("Installed","Installed Applications - Total number discovered across network");
     dt.addHeaderColumn("Running","Running Applications - Total number discovered across network");
     
     // The sort column is named by the header label given to addHeaderColumn, so renaming that
     // header means changing this too.
     dt.setSortColumn("Application");
           
     // A null key array gives an empty table headed "(0 hidden)".
     Ukey[] applications = data.getAbstractApplicationKeys();
     int hiddenAppCount = 0;
     
     if (applications != null)
     {
         for (int i = 0; i < applications.length; i++)
         {
             AbstractApplication app = data.getAbstractApplication(applications[i]);
             // Skip application types that are currently hidden.
             if ((showHiddenApps == false) && (data.isAbsAppVisible(app.getUkey()) == false))
             {
                 logger.finer("skipping hidden " + app.getName());
                 // Only types skipped for visibility are counted, and the count is shown in the
                 // table heading.
                 hiddenAppCount++;
                 continue;
             }
             
             String version = app.getVersion();
             // A missing version is shown as an empty cell rather than passed on as null.
             if (version == null)
             {
                 version = "";
             }
             
             DataTable.DataTableRow row = new DataTable.DataTableRow("");

             // Cells are added in the same order as the header columns above. The name links to
             // the "ogas" screen for this type, keyed by its Ukey, with the current tornoff
             // setting carried along.
             row.addLink( app.getName(), new Href("ogas", app.getUkey(), 
                     tornoff));
             row.add(version);
             row.add(app.getOstype());
             row.add(app.getOsversion());
             row.add(app.getArch());
             row.add(app.getInstalledApplicationCount());
             row.add(app.getRunningApplicationCount());             
             dt.addRow(row);
         }
     }
     
     // The hidden count is complete only after the loop, so the right-hand heading is set here,
     // before print() renders the table.
     dt.addHeadRight("(" + hiddenAppCount + " hidden)");
     dt.print();
   }
}
