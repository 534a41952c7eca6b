/*
 * Serves as the shared base for the admin screens. It adds a secondary tab row below the inherited
 * main tabs. The selected tab is chosen by testing which screen class the current instance is.
 * printTop and printBottom only delegate to the parent.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.Tabs;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** represents the "admin" screen :
 * Allows basic configuration of overall settings.
 */
public abstract class ConfigScreen extends AmScreen {
   public static final String KEY = "ucs";
   public static final String TABTITLE = "Admin/Config";
   
   public ConfigScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out,parmsIn,parmsOut,session);
   }
   
   
   public void printTabs() {
      // The parent's main tabs are printed first, so the secondary row appears beneath them.
      super.printTabs();
      Tabs tabs = new Tabs(out,parmsIn,parmsOut);
      tabs.setSecondary(true);
      // The literal key "ucs" equals this class's KEY.
      tabs.addTab("UI",new Href("ucs", tornoff), this instanceof UiConfigScreen);
      tabs.addTab("Events",new Href(EventConfigScreen.KEY, tornoff), this instanceof EventConfigScreen);
      tabs.addTab("Packages",new Href("pcs", tornoff), this instanceof PackageConfigScreen);
      // This tab is marked selected for two screen classes, TemplateScreen and OneTemplScreen.
      tabs.addTab("AD Templates",new Href("tes", tornoff), this instanceof TemplateScreen || this instanceof OneTemplScreen);
      tabs.addTab("Discovery",new Href(DiscoveryScreen.KEY, tornoff), this instanceof DiscoveryScreen);
      tabs.addTab("AD Agents",new Href("as", tornoff), this instanceof AgentScreen);
      tabs.addTab("AD Server",new Href("secs", tornoff), this instanceof ServerConfigScreen);
      tabs.print();
   }
   
   public void printTop() {
      super.printTop();
   }
   public void printBottom() {
      super.printBottom();
   }
}
