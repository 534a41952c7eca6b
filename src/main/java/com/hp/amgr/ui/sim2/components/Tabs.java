/*
 * Builds a row of HTML tabs and writes it to the component's writer. Tabs are printed in the order
 * they were added. Each becomes an 80-pixel div, styled tabOn or tabOff, holding the link its Href
 * renders for the title, and it floats right when added through addTabRight. Secondary mode wraps
 * the row in a grey panel and ends it with a float-clearing div; otherwise the row ends with a
 * bottom-line div. Set the mode and add the tabs before calling print, which reads them at that
 * point.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.Vector;

public class Tabs extends Component {

  boolean secondary = false;
  Vector<Tab> tabs = new Vector<Tab>();

  private class Tab {
    String title;
    Href href;
    boolean isOn;
    boolean isRight;

    Tab(String title, Href href, boolean isOn, boolean isRight) {
      this.title = title;
      this.href = href;
      this.isOn = isOn;
      this.isRight = isRight;
    }
  }

  /**
   * @param out the sink for our output
   * @param parmsIn the url args
   * @param parmsOut the args to be put into any generated urls, including the args in parmsIn
   */
  public Tabs(PrintWriter out, Parms parmsIn, Parms parmsOut) {
    super(out, parmsIn, parmsOut);
  }

  public void setSecondary(boolean secondary) {
    this.secondary = secondary;
  }

  public void addTab(String title, Href href, boolean isOn) {
    tabs.add(new Tab(title, href, isOn, false));
  }

  public void addTabRight(String title, Href href, boolean isOn) {
    tabs.add(new Tab(title, href, isOn, true));
  }

  @Override
  public void print() {
    printTop();
    printBottom();
  }

  public void printTop() {
    if (secondary) {
      // Secondary mode opens two nested divs here, matching the two closing tags written after the
      // loop.
      out.println("<div class=greyPanel style=\"padding-left:7px;\">");
      out.println("<br>");
      out.println("<div class=secondaryTabSet>");
    } else {
      out.println("<div class=tabSet>");
    }
    for (int i=0; i<tabs.size(); i++) {
      Tab tab = tabs.get(i);
      String s = "";
      String klass = "tabOff";
      if (tab.isOn) klass = "tabOn";
      s += "   <div class="+klass+" style=\"width:80px;" + (tab.isRight ? "float:right;" : "") + "\">";
      s += tab.href.getLinkHtml(tab.title);
      s += "</div>";
      out.println(s);
    }
    if (secondary) {
      out.println("   <div class=clearFloats></div>");
      out.println("</div>");
      out.println("</div>");
    } else {
      out.println("   <div class=tabBottomLine></div>");
      out.println("</div>");
    }
  }

  public void printBottom() {
    // Writes nothing in either mode, so printTop closes every div it opens.
    if (secondary) {
    }
  }
}
