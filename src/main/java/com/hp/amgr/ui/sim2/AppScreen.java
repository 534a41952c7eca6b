/*
 * Abstract base for the application screens that, after the inherited primary tabs, draws a
 * secondary tab row linking to the Running, Installed and All screens; the top and bottom of the
 * page are left to the superclass.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.Tabs;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public abstract class AppScreen extends AmScreen {

  public static final String KEY = "ras";
  public static final String TABTITLE = "Applications";

  public AppScreen( PrintWriter out, Parms parmsIn, Parms parmsOut,
                    HttpSession session)
    throws IOException{
        super( out, parmsIn, parmsOut, session);
  }

  // 2nd level tabs here.
   public void printTabs() {
      super.printTabs();
       Tabs tabs = new Tabs(out, parmsIn, parmsOut);
       tabs.setSecondary(true);
       // The highlighted tab is chosen by the runtime subclass, so any subclass other than these
       // three shows no tab as current; tornoff is carried into each link.
       tabs.addTab("Running", new Href("ras", tornoff), this instanceof RunAppScreen);
       tabs.addTab("Installed", new Href("ias", tornoff), this instanceof InstAppScreen);
       tabs.addTab("All", new Href("gas", tornoff), this instanceof GenAppScreen);
       tabs.print();
   }
     
  public void printTop() {
       super.printTop();
    }

    public void printBottom() {
       super.printBottom();
    }

}
