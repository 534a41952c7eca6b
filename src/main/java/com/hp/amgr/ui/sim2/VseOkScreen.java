/*
 * Renders a page whose form posts itself back, on load, to the return URL carried in the
 * "returnUrlField" parameter, or shows an error screen when that URL is missing or not on this
 * server. The field may chain several targets separated by a 0x7f character. popOffReturnUrlField
 * takes the first as this page's target and writes the remainder back into parmsIn, before the
 * inherited parameter printers run. The target's query parameters are reposted as form fields. The
 * "aassvseCurrentSelectedApps" session attribute is removed on every call to print.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class VseOkScreen extends AmScreen {

	public static final String KEY = "vseok";
	public static final String TABTITLE = "Continue to VSE";

	//----------------------------------------------------
	public VseOkScreen(
		PrintWriter newOut,
		Parms newParmsIn,
		Parms newParmsOut,
		HttpSession newSession
		) throws IOException {
		super(newOut, newParmsIn, newParmsOut, newSession);
	}

	//----------------------------------------------------
	protected String getContextHelpId() {
		return null; // null = no context help
	}

	//----------------------------------------------------
	// Splits the field at the first 0x7f character: returns the part before it
	// and stores the rest back as "returnUrlField" (empty if there is no separator).
	protected String popOffReturnUrlField(String field_val) {
		char vse_sep_char = (char)0x7f;
		int pos = field_val.indexOf(vse_sep_char);
		// With no separator the whole field is the target, and returnUrlField is reset to empty so
		// no further hop is passed on.
		if (pos < 0) {
			parmsIn.set("returnUrlField", "");
			return field_val;
		}

		// For example, "a?x=1" + 0x7f + "b" returns "a?x=1" and leaves "b" as the new
		// returnUrlField; the separator itself is dropped.
		String first_part = field_val.substring(0,pos);
		String second_part = field_val.substring(pos+1);
		parmsIn.set("returnUrlField", second_part);
		return first_part;
	}

	//----------------------------------------------------
	// True for a URL on this server: relative, or http(s) to a host that is
	// this machine (VSE runs in the same HP SIM).
	protected boolean isOwnUrl(String url) {
		try {
			// Only the part returned by HtmlUtil.parseUrlPath is judged, so query parameters play
			// no part in the decision.
			URI uri = new URI(HtmlUtil.parseUrlPath(url));
			// No scheme and no authority means a relative URL, which resolves against this server
			// and is accepted.
			if (uri.getScheme() == null && uri.getAuthority() == null)
				return true;
			// Only http or https with a host name get past this check.
			if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null)
				return false;
			// The host is resolved, and it is accepted if it is a loopback address or is bound to
			// one of this machine's network interfaces; getByInetAddress returns null otherwise.
			InetAddress addr = InetAddress.getByName(uri.getHost());
			return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
		} catch (Exception e) {
			return false;
		}
	}

	//----------------------------------------------------
	public void print() {

		String return_url = getParm("returnUrlField",null);

		// Popping here changes returnUrlField in parmsIn before any parameters are printed below.
		String return_url_target = (return_url == null ?
			null : popOffReturnUrlField(return_url));

		String host_scope = getParm("hostScope",null);

		// Selected applications are only carried forward when a hostScope parameter is present.
		String selected_apps = null;
		if (host_scope != null) {
			selected_apps = getParm("aassvseCurrentSelectedApps","");
		}
		session.removeAttribute("aassvseCurrentSelectedApps");

		// The emptiness test uses the whole field, while the locality test uses only the popped
		// first target.
		if (return_url != null && return_url.length() > 0 && isOwnUrl(return_url_target)) {
			// These values are set in parmsIn before printing, so they go out with the posted
			// form.
			parmsIn.set("soapToolName","VSE Management View");
			if (selected_apps != null) {
				parmsIn.set("selectedApps",selected_apps);
			}

			String parsed_url		= HtmlUtil.parseUrlPath(return_url_target);
			// ext_parms is read as a flat list of alternating key and value strings.
			@SuppressWarnings("unchecked")
			ArrayList ext_parms	= HtmlUtil.parseUrlParms(return_url_target);

					out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/2000/REC-xhtml1-20000126/DTD/xhtml1-transitional.dtd\">");
					out.println("<html lang=\"en-us\">");
					out.println("<head>");
					out.println(		"<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
					out.println(		"<meta HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
					out.println(		"<title>HP Application Discovery</title></head>");
					// The onload handler submits the form as soon as the page loads, so the user
					// moves on without clicking.
					out.println(	"<body");
					out.print(			" onload='document.cform.submit();'>");

					out.println(	"<form name='cform'");
					out.print(		" action=\"");
									HtmlUtil.print(out,parsed_url);
					out.print(		"\" method=post>");

								printValidationParms();
								printReturnParms();
				// The bound size()-1 stops before a trailing key that has no value. For example, a
				// size of 5 prints the pairs at 0/1 and 2/3 and skips index 4.
				for (int indx = 0; indx < ext_parms.size()-1; indx += 2) {
					String k = (String)ext_parms.get(indx);
					String v = (String)ext_parms.get(indx+1);
					printParm(k,v);
				}

					out.println("</body></html>");
		} else {

			// Any exception from building or printing the error screen is discarded, so print
			// returns normally either way.
			String msg = "Missing return URL, or one not on this server";
			try {
				AmScreen screen = new ErrorScreen(out, parmsIn, parmsOut, session,
						 msg);
				screen.print();
			} catch(Exception e) {
			}

		} // if (return_url != null && return_url.length() > 0)

	} // public void print()

} // end of class VseOkScreen
