package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;

public class Text extends Component {

  String text = null;

  /**
   * @param out the sink for our output
   * @param parmsIn the url args
   * @param parmsOut the args to be put into any generated urls, including the args in parmsIn
   */
  public Text(PrintWriter out, Parms parmsIn, Parms parmsOut, String text) {
    super(out, parmsIn, parmsOut);
    this.text = text;
  }

  @Override
  public void print() {
    if (text != null && text.length() > 0) {
      out.println(text);
    }
  }
}
