/*
 * Renders a page listing the hosts whose keys are passed to the constructor, as a table of name,
 * IP, OS, OS version, architecture and type, where each host name links to the "uaohs" screen for
 * that host's key. The body tag calls setIframeHeight when loaded, and print wraps the table
 * between the inherited page top and bottom.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class ApptabHostScreen extends SimScreen {

  public static final String KEY = "ahs";
  public static final String TABTITLE = "Hosts";
  public static final String DESCRIPTION = "To view applications, click on one of the Hosts";
  private final static String CONTEXTHELP_ID = null;

  Ukey hosts[] = null;

  public ApptabHostScreen( PrintWriter out, Parms parmsIn, Parms parmsOut,
                    HttpSession session, Ukey hosts[])
    throws IOException{
        super( out, parmsIn, parmsOut, session);
        this.hosts = hosts;
  }

  protected String getContextHelpId() {
      return CONTEXTHELP_ID;
  }

  public void printBodyTag()
  {
   out.println("<body style=\"margin:10px;\" onload=\"setIframeHeight()\">");
  }

 public void printIframeID()
 {
  out.println("<div id=APPIFRAME>");
 } 
  
  private void content() {
      DataTable dt = new DataTable( out, parmsIn, parmsOut, session, "ahs.h");
      dt.setCollapsable(false);
      dt.addHeadLeft( "To view applications, click on one of the Hosts" );

      dt.addHeaderColumn("Host");
      dt.addHeaderColumn("IP");
      dt.addHeaderColumn("OS");
      dt.addHeaderColumn("OSver");
      dt.addHeaderColumn("Arch");
      dt.addHeaderColumn("Type");
      dt.setSortColumn( "Host" );

      // hosts must be non-null and each lookup must yield a host; otherwise an exception escapes
      // here before dt.print, so no partial table is written and print reports the error instead.
      for( int i=0; i<hosts.length; i++) {
          Host h = data.getHost(hosts[i]);
          DataTable.DataTableRow row = new DataTable.DataTableRow("");

          row.addLink( h.getName(), new Href( "uaohs", h.getUkey(), tornoff) );
          row.add( h.getIP() );
          row.add( shortOstype(h.getOstype()) );
          row.add( h.getOsversion() );
          row.add( shortArch(h.getArch()) );
          row.add( h.getHostType() );
          dt.addRow( row );
      }
      dt.print();
    }

  public void print() {
    super.printTop();
    // Catching everything here keeps printBottom running, so the page is closed even when the
    // table fails; the error is both shown in the page and logged.
    try {
        content();
    } catch( Exception e ) {
	printException(e);
	logger.warning("caught "+e);
    }
    super.printBottom();
  }
}
