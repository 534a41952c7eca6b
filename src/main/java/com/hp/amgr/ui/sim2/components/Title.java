package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;

public class Title extends Component {

  String title = null;
  String subtitle = null;

  /**
   * @param title the page title, printed as HTML
   */
  public Title(PrintWriter out, Parms parmsIn, Parms parmsOut, String title) {
    this(out, parmsIn, parmsOut, title, null);
  }

  /**
   * @param subtitle a line printed under the title, as HTML
   */
  public Title(PrintWriter out, Parms parmsIn, Parms parmsOut, String title, String subtitle) {
    super(out, parmsIn, parmsOut);
    this.title = title;
    this.subtitle = subtitle;
  }

  @Override
  public void print() {
    out.println("<div class=pageTitle>" + title + "</div>");
    if (subtitle != null) {
      out.println("<div class=pageSubtitle>" + subtitle + "</div>");
    }
  }
}
