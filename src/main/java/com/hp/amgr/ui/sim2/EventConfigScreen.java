/*
 * Lets users change the severity and action of event types through one form. Each field is named
 * by the event-type name plus "_severity" or "_action". content builds these fields in two
 * key-value tables, one for non-admin types and one for admin types. preprint reads the same names
 * back when "dosubmit" is present and the user has read-write permission. It calls the data
 * setters only for values that differ from the current ones, and then calls super.preprint.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.EventType;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** configure event behavior */
public class EventConfigScreen extends ConfigScreen {
   public static final String KEY = "ecs";
   public static final String TABTITLE = "Events";
   private static final String CONTEXTHELP_ID="AdSetEvents";
   private final String SUFFIX_SEVERITY="_severity";
   private final String SUFFIX_ACTION="_action";
   
   EventType eventTypes[] = null;
   
   public EventConfigScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out,parmsIn,parmsOut,session);
      // Loaded here because preprint iterates this array and content, which later replaces it, has
      // not run yet.
      eventTypes = data.getEventTypes();
   }
   protected String getContextHelpId() {return CONTEXTHELP_ID;}
   /**
    * Null types are skipped, and only types with both severity and action editable produce a row;
    * every other combination adds nothing to the table.
    */
   private void doET(KVTable kvTable,EventType et) {
      if (et==null) return;
      
      //only event types whose severity and action are both editable are added
      if (et.canAllowActEdit()&&et.canAllowSevEdit()) {
         kvTable.addSelect(HtmlUtil.transform(et.getName()),et.getName()+SUFFIX_SEVERITY,et.getSeverityString(),EventType.getSeverityStrings(),
                                              et.getName()+SUFFIX_ACTION,et.getActionString(),EventType.getActionStrings());
      } else if (et.canAllowActEdit()&&!et.canAllowSevEdit()) {
      } else if (!et.canAllowActEdit()&&et.canAllowSevEdit()) {
      } else if (!et.canAllowActEdit()&&!et.canAllowSevEdit()) {
      }
   } 
   
   /** contenthelp: AdSetEvents */
   private void content() {
      separator();
      HRow hRow = new HRow(out,parmsIn,parmsOut);
      hRow.setForm("/amgr/main", KEY,System.currentTimeMillis());
      hRow.setEditable(true);
      hRow.add("<table class=kvBorderTable><tr><td>");
      
      //Add eventTypes to kvTables, split into data center and administrative events.
      eventTypes = data.getSortedEventTypes();
      KVTable kvTable = new KVTable(out,parmsIn,parmsOut);
      kvTable.setEditable(screenHasRWPermission());
      kvTable.addDivider("Data center events");
      // Each type lands in exactly one of the two tables, depending on isAdmin.
      for (int i=0;i<eventTypes.length;++i) {
         //only add eventTypes in the required category
         if (!eventTypes[i].isAdmin()) doET(kvTable, eventTypes[i]);
      }
      hRow.add(kvTable);
      
      KVTable kvTable1 = new KVTable(out,parmsIn,parmsOut);
      kvTable1.setEditable(screenHasRWPermission());
      kvTable1.addDivider("Administrative events");
      for (int i=0;i<eventTypes.length;++i) {
         //only add eventTypes in the required category
         if (eventTypes[i].isAdmin()) doET(kvTable1, eventTypes[i]);
      }
      hRow.add(kvTable1);
      
      hRow.add("</td></tr></table><!-- class=kvBorderTable -->");
      if (screenHasRWPermission())
    	  hRow.addButtons();
      hRow.print();
   }
   
   public void preprint() {
      try {
         // Both conditions are required, so a submit from a user without read-write permission
         // changes nothing.
         if (parmsIn.have("dosubmit") && screenHasRWPermission()) {
            for (int i=0;i<eventTypes.length;++i) {
               //process "severity" requests
               String s=null;
               s=parmsIn.get1(eventTypes[i].getName()+SUFFIX_SEVERITY);
               // A null value means the field was not in the request, for example a type that was
               // not rendered because it is not fully editable. The equality check skips unchanged
               // values, so they are neither logged nor rewritten.
               if (s!=null&&!s.equals(eventTypes[i].getSeverityString())) {
                  logger.info("set eventType="+eventTypes[i].getName()+" severity="+s);
                  data.setSeverityString(eventTypes[i].getType(),s);
               }
               
               //process "action" requests
               s=parmsIn.get1(eventTypes[i].getName()+SUFFIX_ACTION);
               if (s!=null&&!s.equals(eventTypes[i].getAction())) {
                  logger.info("set eventType="+eventTypes[i].getName()+" action="+s);
                  data.setAction(eventTypes[i].getType(),s);
               }
            }
         }
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.preprint();
   }
   public void print() {
      super.printTop();
      try {
         content();
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printBottom();
   }
}
