/*
 * Shows a single message on an error-styled page: the constructor stores the text, and print
 * writes it, passed through HtmlUtil.transform, between printErrTop and printErrBottom. Exceptions
 * from content are shown and logged so the closing part is still printed.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/** represents a screen for intermittent messages (usually errors)
 */
public class ErrorScreen extends AmScreen {
   public static final String KEY = "ohs";
   /** the message to display. */
   String message=null;
   private static final String CONTEXTHELP_ID=null;
   public ErrorScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session, String message) throws IOException {
      super(out,parmsIn,parmsOut,session);
      this.message = message;
   }
   protected String getContextHelpId() {return CONTEXTHELP_ID;}
   private void content() {
      out.println("<p>error: "+HtmlUtil.transform(message));
   }

   public void print() {
      super.printErrTop();
      try {
         content();
      } catch (Exception e) {
         printException(e);
         logger.warning("caught "+e);
      }
      super.printErrBottom();
   }
}
