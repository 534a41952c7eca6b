package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.AbstractApplication;
import com.hp.amgr.core.Event;
import com.hp.amgr.core.EventType;
import com.hp.amgr.core.Eventable;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.InstalledApplication;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.core.Template;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** shows all eventable data
 */
public class EventScreen extends AmScreen {
   public static final String KEY = "es";
   public static final String TABTITLE = "Events";
   public static final String DESCRIPTION = "Events";
   private static final String CONTEXTHELP_ID = "AdEventView";
   
   public EventScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out,parmsIn,parmsOut,session);
   } 
   protected String getContextHelpId() {return CONTEXTHELP_ID;}
   
   /** 
    * contenthelp: AdEventView
    */
   private void content() {
      separator();
      
      // called by either the event table page, or a host related event page
      // if I'm put on an Eventable's page,
      // then I display only events for that eventable
      // else I'm on the everything event page and need to show
      // every single event
      // UNLESS the Event was generated at a location specified in the eventer.
      
      Ukey eventerKey=null;
      if (key!=null) eventerKey=Ukey.make(key);
      Eventable eventer = key==null?null:data.getEventable(eventerKey);
      Ukey events[]=null;
      if (eventer==null) {
         events=data.getEventKeys();
      } else if (eventer instanceof AbstractApplication) {
         // For apps, get them by name or version, ignoring Hosts
         events=data.getAbsAppEventKeys(eventerKey);
      } else {
         // For Hosts, or anything else (RunningApplication, InstalledApplication, ..)
         // grab those events which are parented by this, or who show events about
         // this
         events=data.getEventerLocationAndEventKeys(eventerKey);
      }
      
      EventType.Severity severities[]=data.getEventSeverities();
      int severityCounts[]=new int[severities.length];
      
      //Build a table
      DataTable dt = new DataTable(out,parmsIn,parmsOut,session, "es.e");
      dt.setCollapsable(false);
      dt.addHeadLeft("Events");
      //Add and name first row columns
      dt.addHeaderColumn("Time", "Event Time - Time event occurred");
      dt.addHeaderColumn("SIM", "HP System Insight Manager - Is event visible in HP SIM");
      dt.addHeaderColumn("Sev", "Severity - Health indicator");
      dt.addHeaderColumn("Event", "Event Type - Reason for notification");
      dt.addHeaderColumn("Object", "Object - Component affected by event");
      dt.addHeaderColumn("Location", "Location - Location of affected object");
      
      dt.setSortColumn("Time");
      dt.setSortDown();

      if (events!=null) {
         //Build a row
         for(int i=0; i < events.length; i++) {
            Event e = data.getEvent(events[i]);
            severityCounts[e.getSeverity().ordinal()]++;
            DataTable.DataTableRow row = new DataTable.DataTableRow("");
            row.addTime(e.getMtime());
      	   row.addYN(e.wasSentToSim());
      	   row.addImg(imageForEventSeverity(e.getSeverity()));
      	   row.add(e.getName());
            
            // Object
      	   
            // try to find the thing that is thought to have this event
            // so I can find its name and a page to link to in
            // this case, a turl points to a page with information about
            // that thing which is relevant to the event
            Ukey eventableKey=e.getEventableKey();
            Eventable eventable=null;
            if (eventableKey!=null) eventable=data.getEventable(eventableKey);
            String s=null;
            
            if (eventable!=null) {
               String name=eventable.getName();
               //Object name
               Href href = null;
               if (eventable instanceof Host) {
                  href = new Href("ohs", eventableKey, tornoff);
                  
               } else if (eventable instanceof RunningApplication) {
                  href = new Href("oiras", eventableKey, tornoff);
                  
               } else if (eventable instanceof InstalledApplication) {
                  href = new Href("oias", eventableKey, tornoff);
                  
               } else if (eventable instanceof AbstractApplication) {
                  name += eventable.getNameUnique();
                  href = new Href("ogas", eventableKey, tornoff);
                  
               } else if (eventable instanceof Template) {
                  name += eventable.getNameUnique();
                  href = new Href("ots", eventableKey, tornoff);
               }
               
               if (href!=null) {
                  row.addLink(name, href);
               } else row.add(name);
            } else { //null 'eventable'
               //Object name
               // perhaps there was some info which linked it to an element
               // that only has arbitrary information
               s=e.getInfo();
               if (s==null) s="";
               row.add(s);
            }
            
            //Object Location
            
            if (e.hasLocation()) {
               // might be an affected element somewhere else.
        	   Ukey locationKey=e.getLocationKey();
               Eventable location=null;
               if (locationKey!=null) location=data.getEventable(locationKey);
               if (location!=null) {
            	   String name = location.getName();
            	   
            	   Href href = null;
            	   if (location instanceof Host) href = new Href("ohs", locationKey, tornoff);
                   //TODO: add other location links
                   if(href != null) row.addLink(name, href);
                   else row.add(name);
               } else
            	   row.add("-");
            } else if (eventable instanceof Host) { //No explicit location
               Href href = new Href("ohs", eventableKey, tornoff);
               String name = eventable.getName();
               if (href != null) row.addLink(name, href);
               else row.add(name);
            } else { //No location available
            	row.add("-");
            }
            
           //Add row to table
           dt.addRow(row);
         }
      }
      
      HRow hRow = new HRow(out,parmsIn,parmsOut);
      hRow.alignBottom(true);
      String s;
      for (int i=0;i<severities.length;++i) {
         s="";
         s+=imageForEventSeverity(severities[i]);
         if (severityCounts!=null)
            s+=" "+severityCounts[i];
         else 
            s+=" 0";
         s+=" "+severities[i].getLabel();
         hRow.add(s);
      }
      int n=0;
      for (int i=0;i<severities.length;++i) {
         if (severityCounts!=null) n+=severityCounts[i];
      }
      hRow.add(" Total: " + n);
      hRow.print();
      dt.print();
   }

   public void print() {
      super.printTop();
      try {
         //The table
         content();
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printBottom();
   }
}
