/*
 * Sends the user back along the same self-submitting return-URL path as VseOkScreen, but for a
 * cancel. It reuses the inherited popOffReturnUrlField and isOwnUrl checks, and never forwards
 * selected applications. The "aassvseCurrentSelectedApps" session attribute is cleared as soon as
 * the screen is constructed.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class VseUndoScreen extends VseOkScreen {

	public static final String KEY = "vseundo";
	public static final String TABTITLE = "Cancel to VSE";

	//----------------------------------------------------
	public VseUndoScreen(
		PrintWriter newOut,
		Parms newParmsIn,
		Parms newParmsOut,
		HttpSession newSession
		) throws IOException {
		super(newOut, newParmsIn, newParmsOut, newSession);
		// Clearing in the constructor means the attribute is already gone when print later reads
		// parameters.
		session.removeAttribute("aassvseCurrentSelectedApps");
	}

	//----------------------------------------------------
	protected String getContextHelpId() {
		return null; // null = no context help
	}

	//----------------------------------------------------
	public void print() {

		String return_url = getParm("returnUrlField",null);

		String return_url_target = (return_url == null ?
			null : popOffReturnUrlField(return_url));

		getParm("hostScope",null);

		// This uses the same conditions as the parent: a non-empty field whose first target is
		// relative or points at this machine.
		if (return_url != null && return_url.length() > 0 && isOwnUrl(return_url_target)) {
			// Unlike the parent, no selectedApps value is set, so the cancelled selection is not
			// posted on.
			parmsIn.set("soapToolName","VSE Management View");

			String parsed_url		= HtmlUtil.parseUrlPath(return_url_target);
			@SuppressWarnings("unchecked")
			ArrayList ext_parms	= HtmlUtil.parseUrlParms(return_url_target);

					out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/2000/REC-xhtml1-20000126/DTD/xhtml1-transitional.dtd\">");
					out.println("<html lang=\"en-us\">");
					out.println("<head>");
					out.println(		"<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
					out.println(		"<meta HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
					out.println(		"<title>HP Application Discovery</title></head>");
					out.println(	"<body");
					out.print(			" onload='document.cform.submit();'>");

					out.println(	"<form name='cform'");
					out.print(		" action=\"");
									HtmlUtil.print(out,parsed_url);
					out.print(		"\" method=post>");

				// Validation and return parameters are printed before the target's own query
				// parameters.
				printValidationParms();
				printReturnParms();
				// Pairs are taken two at a time; an odd trailing entry is skipped.
				for (int indx = 0; indx < ext_parms.size()-1; indx += 2) {
					String k = (String)ext_parms.get(indx);
					String v = (String)ext_parms.get(indx+1);
					printParm(k,v);
				}

					out.println("</body></html>");
		} else {

			// Any exception from the error screen is ignored.
			String msg = "Missing returnUrlField, or one not on this server";
			try {
				AmScreen screen = new ErrorScreen(out, parmsIn, parmsOut, session,
						 msg);
				screen.print();
			} catch(Exception e) {
			}

		} // if (return_url != null && return_url.length() > 0)

	} // public void print()

} // end of class VseUndoScreen
