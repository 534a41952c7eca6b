/*
 * Renders the agent administration screen and applies changes to the global agent settings posted
 * from it. preprint runs first: for each of the three global form fields (auto-accept
 * certificates, process interval, package interval) present in the request and allowed by
 * read-write permission, it writes the value to the data store only when it differs. content then
 * builds a settings table of select boxes (plain text for read-only users), a connected-agents
 * percentage, and a host table with one row for each host key. print wraps content between the
 * inherited top and bottom so the page is closed even if content throws.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.graphics.JFCImage;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class AgentScreen extends ConfigScreen {

   public static final String KEY = "as";
   public static final String TABTITLE = "AD Agents";
   private final static String CONTEXTHELP_ID = "AdAgentView";

   /**
    * Option values for the auto-accept select; index 0, "off", is the default when no value is
    * stored.
    */
   String offon[] = { "off", "on" };
   String DEFAULT_ON_OFF = offon[0];
   /**
    * Static, so shared by every instance; content() may append a stored interval that is not
    * listed and re-sort it, so each change is synchronized on the list itself.
    */
   static ArrayList procintervals = new ArrayList();     // global host process interval (per host process interval is event interval)
   static String DEFAULT_PROCESS_INTERVAL = null;
   static ArrayList pacintervals = new ArrayList();   // global host package interval
   static String DEFAULT_PACKAGE_INTERVAL = null;

   static {
      // Entries are kept in ascending duration order, which is the order the select shows them,
      // and each default is one of the listed values so it is always found when rendered.
      procintervals.add("30s");
      procintervals.add("1m");
      DEFAULT_PROCESS_INTERVAL = "1m";
      procintervals.add("2m");
      procintervals.add("5m");
      procintervals.add("10m");
      procintervals.add("1h");

      pacintervals.add("5m");
      DEFAULT_PACKAGE_INTERVAL = "5m";
      pacintervals.add("10m");
      pacintervals.add("30m");
      pacintervals.add("1h");
      pacintervals.add("1d");
   }

   public AgentScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session)
         throws IOException{
         super( out, parmsIn, parmsOut, session );
      }

   protected String getContextHelpId() {
      return CONTEXTHELP_ID ;
   }

   /**
    * Applies posted global settings before rendering, so content() reads the updated values. Each
    * field comes from the form name prefixed with new_, only a read-write user may change it, and
    * a write happens only when the new string differs from the stored one, so resubmitting an
    * unchanged form leaves the store untouched.
    */
   public void preprint() {
      //
      //  global agent attributes
      //
      if( parmsIn.have("new_autoaccept") && screenHasRWPermission() ) {
         String form_value = parmsIn.get1("new_autoaccept");
         String value_from_cms = data.getProperty("agent.autoacceptcert");
         if( !form_value.equals(value_from_cms) ) {
            data.setPropertyString("agent.autoacceptcert", form_value);
         }
      }
      if( parmsIn.have("new_global_process_interval") && screenHasRWPermission() ) {
         String form_value = parmsIn.get1("new_global_process_interval");
         // The interval is stored as the parseLength result divided by 1000, so the 5m package
         // default corresponds to the 300 written on failure below. An unparseable value gives -1,
         // and -1/1000L truncates to 0, so that string is replaced in the next step rather than
         // stored.
         String refined_form_value = String.valueOf((JFCImage.parseLength(form_value))/1000L);
         if( JFCImage.parseLength(form_value) == -1 ) {
            logger.warning("Invalid agent process interval, resetting to 60 seconds");
            // Matches the 1m process default, which also stores as 60.
            refined_form_value = "60";
         }
         String value_from_cms = data.getProperty("agent.interval.process");
         if( !refined_form_value.equals(value_from_cms) ) {
            data.setPropertyString("agent.interval.process", refined_form_value);
         }
      }
      if( parmsIn.have("new_global_package_interval") && screenHasRWPermission() ) {
         String form_value = parmsIn.get1("new_global_package_interval");
         String refined_form_value = String.valueOf((JFCImage.parseLength(form_value))/1000L);
         if( JFCImage.parseLength(form_value) == -1 ) {
            logger.warning("Invalid agent process interval, resetting to 5 minutes");
            // Matches the 5m package default.
            refined_form_value = "300";
         }
         String value_from_cms = data.getProperty("agent.interval.package");
         if( !refined_form_value.equals(value_from_cms) ) {
            data.setPropertyString("agent.interval.package", refined_form_value);
         }
      }
      // The superclass preprint runs only after the settings have been written.
      super.preprint();
   }

   /**
    * Builds the page body: global settings and global values side by side in one bordered row,
    * then the host table. The local selected_index is reused by all three selects, so each
    * read-only branch relies on it having just been set by the loop above it.
    */
   private void content() {
      separator();

      HRow hRow = new HRow( out, parmsIn, parmsOut );

      hRow.add("<table class=kvBorderTable><tr><td>");
      
      KVTable kvTable = new KVTable( out, parmsIn, parmsOut );
      kvTable.addDivider("Global settings");
      String s = "<select style=width:60px; name=autoaccept onchange=\"setSelect(this);\">" ;
      String val = null;
      val = data.getProperty("agent.autoacceptcert");
      // A missing property falls back to off. A stored value that is neither off nor on marks no
      // option and leaves selected_index at 0, so read-only users then see off.
      if( val == null ) val = DEFAULT_ON_OFF;
      int i;
      int selected_index = 0;
      for( i=0; i<offon.length; i++ ) {
         s += "<option value=" + offon[i] ;
         if( val.equals(offon[i]) ) {
            s += " selected" ;
            selected_index = i;
         }
         s += ">" ;
         s += offon[i];
      }
      s += "</select>";
      if( screenHasRWPermission() ) {
        kvTable.add("Auto accept agent certificates", s);
      } else {
        // read-only: show the current setting as plain text
        kvTable.add("Auto accept agent certificates", offon[selected_index] );
      }
      //
      s = "<select style=width:60px; name=global_process_interval onchange=\"setSelect(this);\">" ;
      val = null;
      // When the stored interval cannot be parsed (parseLength gives -1), the default is selected
      // and its stored form, 60 for 1m, is written back to the store, even though this is only a
      // page view.
      long lval2 = JFCImage.parseLength(data.getProperty("agent.interval.process"));
      if( lval2 == -1 ) {
         val = DEFAULT_PROCESS_INTERVAL;
         data.setPropertyString("agent.interval.process", String.valueOf(JFCImage.parseLength(DEFAULT_PROCESS_INTERVAL)/1000L));
      } else {
         // A valid value is formatted as interval text and, if the list lacks it, added and
         // re-sorted, so the current setting is always one of the options and can be marked
         // selected.
         val = Format.toInterval(lval2);
         synchronized( procintervals ) {
            if( !procintervals.contains(val) ) {
               procintervals.add(val);
               JFCImage.longsSort(procintervals);
            }
         }
      }
      // Because val is in the list by now, selected_index ends at its position, which the
      // read-only branch uses to print the text.
      for( i=0; i<procintervals.size(); i++ ) {
         String value = (String)procintervals.get(i);
         s += "<option value=" + value;
         if( val.equals( value) ) {
            s += " selected";
            selected_index = i;
         }
         s += ">";
         s += value;
      }
      s += "</select>";
      if( screenHasRWPermission() ) {
        kvTable.add("Global host/process interval", s);
      } else {
        String t;
        t = ((String) procintervals.get(selected_index)) ;
        kvTable.add("Global host/process interval", t );
      }
      //
      s = "<select style=width:60px; name=global_package_interval onchange=\"setSelect(this);\">" ;
      val = null;
      // Same handling as the process interval, with the 5m default written back as 300.
      long lval3 = JFCImage.parseLength(data.getProperty("agent.interval.package"));
      if( lval3 == -1 ) {
         val = DEFAULT_PACKAGE_INTERVAL;
         data.setPropertyString("agent.interval.package", String.valueOf(JFCImage.parseLength(DEFAULT_PACKAGE_INTERVAL)/1000L));
      } else {
         val = Format.toInterval(lval3);
         synchronized( pacintervals ) {
            if( !pacintervals.contains(val) ) {
               pacintervals.add(val);
               JFCImage.longsSort(pacintervals);
            }
         }
      }
      for( i=0; i<pacintervals.size(); i++ ) {
         String value = (String)pacintervals.get(i);
         s += "<option value=" + value;
         if( val.equals( value) ) {
            s += " selected";
            selected_index = i;
         }
         s += ">";
         s += value;
      }
      s += "</select>";
      if( screenHasRWPermission() ) {
        kvTable.add("Global package interval", s);
      } else {
        String t;
        t = ((String) pacintervals.get(selected_index)) ;
        kvTable.add("Global package interval", t );
      }
      hRow.add(kvTable);
      
      KVTable kvTable1 = new KVTable( out, parmsIn, parmsOut );
      kvTable1.addDivider("Global values");
      kvTable1.addPct( "Connected agents", data.getConnectedPct() );
      hRow.add(kvTable1);
      hRow.add("</td></tr></table><!-- class=kvBorderTable -->");
      hRow.print();
      separator();

      // Sixteen header columns; every row below adds exactly sixteen cells, with nulls filling any
      // gap, so the columns stay aligned.
      DataTable dt = new DataTable( out, parmsIn, parmsOut, session, "as.h");
      dt.addTitle("Hosts/Agents");
      dt.addHeaderColumn("Stat",
                         "Status - Health indicator for host");
      dt.addHeaderColumn("Host", "Host Name");
      dt.addHeaderColumn("IP", "Internet Protocol Address");
      dt.addHeaderColumn("Host type",
                         "Host Type - Server, npar, vpar");
      dt.addHeaderColumn("Host Stat",
                         "Host State - Summary of behavior and configuration");
      dt.addHeaderColumn("WBEM Stat",
                         "WBEM State - Summary of WBEM Communication");
      dt.addHeaderColumn("Agnt Stat",
                         "Summary information on the configuration and behavior of the agent");
      dt.addHeaderColumn("Agnt Src",
                         "Agent Source - How CMS discovered agent");
      dt.addHeaderColumn("Prtcl vers",
                         "Protocol Version - Running protocol");
      dt.addHeaderColumn("Proc intrvl",
                         "Process Interval - For data collection by agent");
      dt.addHeaderColumn("Pkg intrvl",
                         "Package Interval - For data collection by agent");
      dt.addHeaderColumn("Seqno",
                         "Sequence number - last known in increasing pattern");
      dt.addHeaderColumn("Last",
                         "Last Time - Message received from agent");
      dt.addHeaderColumn("Reads",
                         "Reads - Total number messages from agent read");
      dt.addHeaderColumn("Avg msg", "Average Message Size");
      dt.addHeaderColumn("Intrvl",
                         "Interval Time - Average length between messages received"
                         + " from agent");

      Ukey hosts[] = data.getHostKeys();
      long ts1, ts2;
      // A null key array yields a table with headers only.
      if( hosts != null ) {
         for( i=0; i<hosts.length; i++ ) {
            ts1 = System.currentTimeMillis();
            Host h = data.getHost(hosts[i]);

            ts2 = System.currentTimeMillis();

            DataTable.DataTableRow row = new DataTable.DataTableRow("");
            // Status icon chosen from the host state; the host name links to the ohs view for this
            // host's key, passing the torn-off flag along.
            row.addImg("<img src="+iconForHostState(h.getHostState())+">");

            Href detailTarget = new Href( "ohs", h.getUkey(), tornoff);
            row.addLink( h.getName(), detailTarget );
            row.add( h.getIP() );
            row.add( h.getHostType() );

            String hoststate_str = h.getHostStateString();
            int my_state_reason = h.getStateReasonCode();

         // append a readable reason to the host state
         switch (my_state_reason)
         {
         // Known reason codes get a readable suffix and 0 adds nothing; any other code is appended
         // as a number, so a code of 7 appends " (7)".
         case -3:
            hoststate_str += " (WBEM exception)";
            break;
         case -4:
            hoststate_str += " (WBEM log-in)";
            break;
         case -2:
            hoststate_str += " (cert exchange exception)";
            break;
         case -5:
            hoststate_str += " (no WBEM provider)";
            break;
         case 52:
            hoststate_str += " (not authorized)";
            break;
         case 0:
            break;
         default:
            // unknown reason code, show it as a number
            hoststate_str += " ("+my_state_reason+')';
         } // switch

            row.add( hoststate_str );
            row.add( h.getWBEMStatus() );
            row.add( h.getAgentStateString() );
            row.add( h.getAgentSourceString() );
            int version = h.getAgentVersion();
            // A version of 0 is shown as an empty cell rather than as 0.
            if( version != 0 ) {
               row.add( version );
            } else {
               row.add(null);
            }
            // Collection statistics apply only once the agent has spoken; until then all seven
            // remaining cells are left empty.
            if( h.agentHasSpoken() ) {
               // Scaled by 1000, the inverse of the division preprint applies when storing
               // intervals.
               row.addInt( data.getProcessInterval(h.getUkey())*1000L);
               row.addInt( data.getPackageInterval(h.getUkey())*1000L);
               row.add( h.getSeqno() );
               row.addTime( h.getLastTime() );
               row.addSize( h.getReadCount() );
               row.addByte( h.getReadAvgSize() );
               row.addInt( h.getReadInterarrival() );
            } else {
               row.add( null );   // process interval
               row.add( null );   // package interval
               row.add( null );   // sequence number
               row.add( null );   // last time
               row.add( null );   // read count
               row.add( null );   // read avg size
               row.add( null );   // interarrival
            }
            dt.addRow( row );
         }
      }
      dt.print();
   }

   /**
    * Errors from content are rendered into the page and logged, and the bottom is still printed so
    * the page and its form are closed.
    */
   public void print() {
      super.printTop();
      try {
         content();
      } catch( Exception e ) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printBottom();
   }

}
