/*
 * Handles GET and POST the same way by passing both to doAny, tagged "get" or "post" for the log
 * line. doAny brackets its work between logTop and logBottom. Any exception inside the try block
 * is logged as severe, and its stack trace goes to standard error instead of being rethrown, so
 * logBottom still runs.
 */
package com.hp.amgr.ui.sim2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Handles data requests; currently only logs them. */
@SuppressWarnings("serial")
public class DataServlet extends Servlet {
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {
      doAny(request,response, "get");
   }
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {
      doAny(request,response, "post");
   }
   private void doAny(HttpServletRequest request, HttpServletResponse response, String how) throws javax.servlet.ServletException, IOException {
      logTop("DataServlet "+how, request);

      try {
         response.getWriter();
         request.getParameter("v");
      } catch (Exception e) {
         logger.severe("DataServlet.doAny() caught "+e);
         e.printStackTrace(System.err);
      }
      logBottom();
   }
}
