/*
 * Renders an HTML page for one host that lists its running applications in a table sorted by
 * application name. print() wraps content() between the inherited top and bottom output, so any
 * exception raised while building the table is reported inside the page and the bottom is still
 * printed. content() looks up the host from the screen key, prints a title and a horizontal rule,
 * then fills a DataTable with one row per running application that resolves for that host. The
 * table is printed even when the host is unknown, in which case it has headers but no rows.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.Resources;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** Show all running applications for one host */
public class ApptabOneHostScreen extends SimScreen {
   public static final String KEY = "aohs";
   public static final String UKEY = "uaohs";
   public static final String TABTITLE = "-none-";
   private static final String CONTEXTHELP_ID = null;
   
   public ApptabOneHostScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out,parmsIn,parmsOut,session);
      // Both constructors set this flag, whether or not a host key is passed in.
      hasDynImage = true;
   }
   public ApptabOneHostScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session, Ukey hostKey) throws IOException {
      super(out,parmsIn,parmsOut,session,hostKey);
      hasDynImage = true;
   }
   protected String getContextHelpId() {return CONTEXTHELP_ID;}
   public void printBodyTag() {
      // The onload handler name must match a script function available to the rendered page.
      out.println("<body style=\"margin:10px;\" onload=\"setIframeHeight()\">");
   }
   public void printIframeID() {
      out.println("<div id=APPIFRAME>");
   }
   
   private void content() {
      Title ttle=null;
      Host h=data.getHost(Ukey.make(key));
      // An unknown host still gets a title, with no name after the label.
      if (h==null)
         ttle = new Title(out,parmsIn,parmsOut, "Host: ");
      else 
        ttle = new Title(out,parmsIn,parmsOut, "Host: " + h.getName());
      ttle.print();
      new HRow(out,parmsIn,parmsOut);
      
      // running applications
      DataTable dt = new DataTable(out,parmsIn,parmsOut,session,KEY+".ra");
      dt.addTitle("Running applications");
      
      // Eight columns are declared here, and each row below adds its values in this same order.
      dt.addHeaderColumn("Ev", "Number of events for the application");
      dt.addHeaderColumn("Application");
      dt.addHeaderColumn("Version");
      dt.addHeaderColumn("Usr");
      dt.addHeaderColumn("Proc");
      dt.addHeaderColumn("%CPU");
      dt.addHeaderColumn("pMem");
      dt.addHeaderColumn("vMem");
      dt.setSortColumn("Application");
      
      // With no host, the loop is skipped and the table prints with headers only.
      if (h!=null) {
         Ukey[] applications=data.getRunningApplicationKeys(h.getUkey());
         if (applications!=null) {
            for (int i=0;i<applications.length;++i) {
               RunningApplication a = data.getRunningApplication(applications[i]);
               if (a!=null) {
                  Resources r = a.getResources();
                  Ukey hostKey=a.getHostKey();
                  h=data.getHost(hostKey);
                  String version = a.getVersion();
                  // A missing version becomes an empty string, so the Version cell never receives
                  // null.
                  if (version==null) version="";
                  DataTable.DataTableRow row = new DataTable.DataTableRow("");
                  row.add(data.getEventerEventCount(a.getUkey()));
            	   row.add(a.getName());
            	   row.add(version);
                  row.add(a.getUserCount());
                  row.add(a.getProcessCount());
                  
                  // The CPU cell's text is the image link followed by the formatted percentage,
                  // and the raw double is passed to the row separately from that HTML text.
                  double cpu=r.getCpu();
                  row.add(imageLink("asc",a.getUkey())+Format.toPct(cpu), cpu);
                  // Both memory columns go through addByte instead of plain add.
                  row.addByte(r.getPmem());
                  row.addByte(r.getVmem());
                  dt.addRow(row);
               }
            }
         }
      }
      
      dt.print();
   }
   
   public void print() {
      super.printTop();
      // The page top is already written, so errors are caught here to keep the page closed by
      // printBottom.
      try {
         content();
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printBottom();
   }
}
