package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

  /**
   * A simple lamptest screen.
   *
   */
  public class LamptestScreen extends ConfigScreen {
    /** This screen's key.  */
    public static final String KEY = "lamp";
    /** Text to appear on the screen's tab.  */
    public static final String TABTITLE = "Lamptest";
	/** The context help ID for this screen.   */
	private static final String CONTEXTHELP_ID = null;

    /**
     * Create a LamptestScreen instance with appropriate input/output parms.
     */
    public LamptestScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
      super(out, parmsIn, parmsOut, session);
      hasDynImage = true;
    }

	/***************************************************************************
	 * Return the context help id for this screen.
	 *
	 * @return context help id
	 **************************************************************************/
	protected String getContextHelpId()
	{
		return CONTEXTHELP_ID;
	}

	/**
     * Generate the HTML for the content of this screen and send it to the user.
     */
    private void content() {
		HRow hRow = new HRow(out, parmsIn, parmsOut);
		hRow.add(imageLink("l"));
		hRow.print();
    }

    public void print() {
      super.printTop();

      try {
        content();
      } catch (Exception e) {
        printException(e);
        logger.warning("caught " + e);
      }

      super.printBottom();
    }
}
