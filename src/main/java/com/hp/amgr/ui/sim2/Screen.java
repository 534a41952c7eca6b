/*
 * Base class for pages rendered in response to an HTTP request. The constructor reads the shared
 * request parms (key, editable and the tear-off flags), and a subclass then writes its page
 * through printTop, its own body and printBottom. The printParm helpers re-emit chosen incoming
 * parms as hidden inputs so that they survive the next form submit. Other helpers map host, event
 * and app states to icon paths, build image tags for the dynamic-image URL when hasDynImage is
 * set, and render data-access exceptions as red error text. Tear-off window ids come from a static
 * counter that all instances share.
 */
package com.hp.amgr.ui.sim2;

import com.caucho.hessian.client.HessianRuntimeException;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThin;
import com.hp.amgr.core.Event;
import com.hp.amgr.core.EventType;
import com.hp.amgr.core.Host;
import com.hp.amgr.ui.sim2.sim.SimCommunicator;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

/**
   HTML output for one Java HTTP request.
*/

public abstract class Screen extends com.hp.amgr.ui.sim2.Html {

   /**
    * printTop writes this as the first line of every page.
    */
   static final String DOCTYPE =
        "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/2000/REC-xhtml1-20000126/DTD/xhtml1-transitional.dtd\">";

   /**
    * noneString substitutes this for a null or empty string.
    */
   public static final String NONE_STRING = "(none)";
   /**
    * anyString substitutes this for a null or empty string.
    */
   public static final String ANY_STRING = "(any)";

   static final String ROOTURL = "/amgr/main";
   /**
    * Base path of the tags built by imageLink; the type, len, key and zoom query parms are
    * appended to it.
    */
   private final String DIMGURL = "/amgr/dimg";

   // Pages are always written with no-cache meta tags.
   protected static final boolean noCache = true;
   /**
    * printTop places this in the title element.
    */
   static final String TITLE = "HP Application Discovery";

   // Counter for tear-off window ids.
   static long windowId = 0L;

   public final boolean doSubtabs = true;

   // Horiz, Vertical scroll position of the main window's content.
   private final String PARM_SCROLL_X = "scrollX";
   private final String PARM_SCROLL_Y = "scrollY";

   // Names of request parms carried from page to page.
   public static final String PARM_AD_PERMISSIONS = "adPermissions";
   public static final String PARM_TORN_OFF = "tornoff";
   public static final String PARM_TORN_OFF_GRAPH = "tornoffGraph";
   public static final String PARM_SOAP_LOGONTOKEN = "soapLogonToken";
   public static final String PARM_DEFAULT_TOOLNAME = "toolName";
   public static final String PARM_RETURNURL2 = "returnUrlField";
   public static final String PARM_SOAP_TOOLNAME = "soapToolName";
   public static final String PARM_HOST_SCOPE = "hostScope";
   public static final String PARM_SELECTED_APPS = "selectedApps";
   public static final String PARM_PASSTHROUGH = "passthrough";

   /**
    * printReturnParms forwards this parm along with the other return parms.
    */
   public static final String PARM_SELECTED_APPS_DEST = "aassvseCurrentSelectedApps";

   /**
    * Fetched once for each Screen instance, when the field is initialised during construction.
    */
   protected final DataInterfaceThin data = Data.getData();

   public static final String PARM_REFRESH_INTERVAL = "interval";
   /**
    * printTop multiplies the chosen interval by 1000 when it writes refreshInterval, so 20 becomes
    * 20000; 0 is the one value that turns refresh off.
    */
   static final int[] allowedRefreshIntervals = {0, 10, 20, 30, 60, 120, 300, 600};
   public static final int DEFAULT_REFRESH_INTERVAL = 20;

   public static final String PARM_THEME = "theme";
   /**
    * The current theme picks the stylesheet css/<theme>_theme.css, so the default loads
    * css/blue_theme.css.
    */
   static final String[] allowedThemes = {"blue", "green", "magenta", "orange"};
   public static final String DEFAULT_THEME = "blue";

   /**
    * Taken from the "key" request parm; printMinParms forwards it only when it is not null.
    */
   protected String key = null;
   /**
    * The "editable" parm makes this true whenever it is present, whatever its value.
    */
   protected boolean editable = false;
   /**
    * True only when the tornoff parm equals exactly "t"; any other value leaves it false.
    */
   protected boolean tornoff = false;
   protected String tornoffGraph = "none";

   protected String currentTheme = DEFAULT_THEME;
   protected int currentInterval = DEFAULT_REFRESH_INTERVAL;

   /**
    * While this is false, both imageLink variants return an empty string and currentNoCache
    * returns false.
    */
   protected boolean hasDynImage = false;

   public Screen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session)
         throws IOException {

      // The superclass must run first, because parmsIn is used straight after this call.
      super(out, parmsIn, parmsOut, session);

      if (parmsIn.have("key")) {
         key = parmsIn.get1("key");
      }

      if (parmsIn.have("editable")) {
         editable = true;
      }

      if (parmsIn.have(PARM_TORN_OFF)) {
         String val = parmsIn.get1(PARM_TORN_OFF);
         if (val.equals("t")) {
            tornoff = true;
         }
      }

      if (parmsIn.have(PARM_TORN_OFF_GRAPH)) {
         tornoffGraph = parmsIn.get1(PARM_TORN_OFF_GRAPH);
      }
   }

   protected void setEditable(boolean editable) {
      this.editable = editable;
   }

   protected boolean isEditable() {
      return editable;
   }

   /**
    * Gives NONE_STRING for null or "", otherwise the input unchanged; a string of spaces is
    * returned as it is.
    */
   protected String noneString(String s) {
      if ((s == null) || (s.length() < 1)) {
         return NONE_STRING;
      } else {
         return s;
      }
   }

   public void printBodyTag() {
      // The body calls pageInit on load; subclasses can override this method to change the body
      // tag.
      out.println("<body style=\"margin:10px;\" onload=\"pageInit()\">");
   }

   protected void printBodyEndTag() {
      out.println("</body>");
   }

   /**
    * Both name and value go through HtmlUtil.print, so the caller passes raw text rather than
    * pre-escaped text.
    */
   public void printParm(String name, String value) {
      out.print("<input type=hidden name=\"");
      com.hp.amgr.io.HtmlUtil.print(out, name);
      out.print("\"\n value=\"");
      com.hp.amgr.io.HtmlUtil.print(out, value);
      out.print("\">");
   }

   /**
    * Only the name goes through HtmlUtil.print; the int is written as plain digits.
    */
   public void printParm(String name, int value) {
      out.print("<input type=hidden name=\"");
      com.hp.amgr.io.HtmlUtil.print(out, name);
      out.print("\"\n value=\"" + value + "\">");
   }

   /**
    * Only the name goes through HtmlUtil.print; the boolean is written as true or false.
    */
   public void printParm(String name, boolean value) {
      out.print("<input type=hidden name=\"");
      com.hp.amgr.io.HtmlUtil.print(out, name);
      out.print("\"\n value=\"" + value + "\">");
   }

   /**
    * Echoes the raw incoming values rather than the parsed tornoff field, so a value such as "x"
    * is forwarded even though tornoff stayed false.
    */
   public void printTearOffParms() {
      if (parmsIn.have(PARM_TORN_OFF)) {
         printParm(PARM_TORN_OFF, parmsIn.get1(PARM_TORN_OFF));
      }

      if (parmsIn.have(PARM_TORN_OFF_GRAPH)) {
         printParm(PARM_TORN_OFF_GRAPH, parmsIn.get1(PARM_TORN_OFF_GRAPH));
      }
   }

   public void printValidationParms() {
      if (parmsIn.have(PARM_SOAP_LOGONTOKEN)) {
         printParm(PARM_SOAP_LOGONTOKEN, parmsIn.get1(PARM_SOAP_LOGONTOKEN));
      }

      if (parmsIn.have(PARM_DEFAULT_TOOLNAME)) {
         printParm(PARM_DEFAULT_TOOLNAME, parmsIn.get1(PARM_DEFAULT_TOOLNAME));
      }
   }

   /**
    * Any exception is caught and logged, so hidden inputs written before the failure stay in the
    * output while the rest are skipped.
    */
   public void printReturnParms() {
      try {
         if (parmsIn.have(PARM_RETURNURL2)) {
            printParm(PARM_RETURNURL2, parmsIn.get1(PARM_RETURNURL2));
         }

         if (parmsIn.have(PARM_SOAP_TOOLNAME)) {
            printParm(PARM_SOAP_TOOLNAME, parmsIn.get1(PARM_SOAP_TOOLNAME));
         }

         if (parmsIn.have(PARM_HOST_SCOPE)) {
            printParm(PARM_HOST_SCOPE, parmsIn.get1(PARM_HOST_SCOPE));
         }

         if (parmsIn.have(PARM_SELECTED_APPS)) {
            printParm(PARM_SELECTED_APPS, parmsIn.get1(PARM_SELECTED_APPS));
         }

         if (parmsIn.have(PARM_SELECTED_APPS_DEST)) {
            printParm(PARM_SELECTED_APPS_DEST, parmsIn.get1(PARM_SELECTED_APPS_DEST));
         }

         // Forward the passthrough list itself and every parm it names.
         if (parmsIn.have(PARM_PASSTHROUGH)) {
            // The list itself is forwarded so that the next request can repeat this same
            // forwarding.
            String pass_value = parmsIn.get1(PARM_PASSTHROUGH);
            printParm(PARM_PASSTHROUGH, pass_value);
            ArrayList pass_args = com.hp.amgr.io.HtmlUtil.parseCommaList(pass_value);
            // Walks the list from last to first, so "a,b" writes b's input before a's; names
            // absent from the request are skipped.
            for (int indx = pass_args.size(); --indx >= 0; ) {
               // This local shadows the key field within the loop.
               String key = (String) pass_args.get(indx);
               if (parmsIn.have(key)) {
                  printParm(key, parmsIn.get1(key));
               }
            }
         }
      } catch (Exception e) {
         logger.warning("Can not decode URL: " + e);
      }
   }

   // These are the parms that should go forward, both OSS and tear-offs.
   public void printMinParms() {
      // The "sid" input carries parmsIn.getKey(), which is a different value from the key field
      // forwarded above it.
      if (parmsIn.have("v")) {
         printParm("v", parmsIn.get1("v"));
      }

      if (key != null) {
         printParm("key", key);
      }

      if (parmsIn.getKey() != null) {
         printParm("sid", parmsIn.getKey());
      }
   }

   // Any screen that supports context-specific help should override this to reference the
   //  particular topic.
   protected abstract String getContextHelpId();

   /**
    * This could be overriden as works best for client's code.
    * It's not meant to be the ordinary or casual code pattern, hence no abstract.
    */
   public void preprint() {
   }

   /**
    * The default writes nothing; subclasses can output an iframe id here, straight after the body
    * tag.
    */
   public void printIframeID() {
      // NO OP, pass this down to the client to decide.
   }

   // Prints the document head and the opening of the body.
   public void printTop() {

      // Writes the head with its stylesheets, scripts and refresh settings, then opens the body
      // and the menu div; printBottom must follow to close the document.
      out.println(DOCTYPE);
      out.println("<html lang=\"en-us\">");
      out.println("<head>");
      out.println("<title>" + TITLE + "</title>");

      out.println("<meta http-equiv=content-type content=\"text/html; charset=iso-8859-1\">");
      out.println("<meta name=\"robots\" content=\"noindex\">");
      if (noCache) {
         out.println("<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
         out.println("<meta HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
      }

      out.println("<link rel=stylesheet type=text/css href=css/default.css>");
      // Depends on currentTheme, so a subclass must set the theme before it calls printTop.
      out.println("<link rel=stylesheet type=text/css href=css/" + currentTheme + "_theme.css>");

      out.println("<link rel=stylesheet type=text/css href=css/main.css>");

      out.println("<script language=JavaScript type=text/javascript src=js/tabManager.js></script>");
      out.println("<script language=JavaScript type=text/javascript src=js/tableManager.js></script>");

      out.println("<script language=JavaScript type=text/javascript src=js/global.js></script>");
      out.println("<script language=JavaScript type=text/javascript src=js/main.js></script>");
      out.println("<script language=JavaScript type=text/javascript src=js/buttonManager.js></script>");

      // This adds context help if it's enabled and if the screen supports context help.
      boolean doSIMContextHelp = false;
      // The portal API script and the help topic are added only when a communicator exists and
      // reports that it is inside the SIM Tomcat.
      SimCommunicator simComInstance = SimCommunicator.getSimCommunicator();
      if (simComInstance != null && simComInstance.inSimTomcat()) {
         out.println("<script language=JavaScript type=text/javascript src=\"/mxportal/js/MxPortalApi.js\"></script>");
         doSIMContextHelp = true;
      }

      out.println("<script language=javascript>");
      out.println("var refreshInterval=" + (currentInterval * 1000));
      // With an interval of 0, refreshOn is false and refreshOverride is set as well; any positive
      // interval sets only refreshOn to true.
      if (currentInterval > 0) {
         out.println("var refreshOn=true");
      } else {
         out.println("var refreshOn=false");
         out.println("var refreshOverride=true");
      }
      out.println("</script>");

      out.println("</head>");

      // getContextHelpId is called twice, so it should return the same value each time; the script
      // is written between the head and the body tag.
      if (doSIMContextHelp && getContextHelpId() != null) {
         out.println("<script language=\"JavaScript\">");
         out.println("MxPortalWorkspaceSetHelpTopicEx(\"amgr\",\"" + getContextHelpId() + "\");");
         out.println("</script>");
      }

      // Overridable, so a subclass can change the onload handler or the margin.
      printBodyTag();

      printIframeID();

      // An empty container that the page's menu scripts fill; its onclick, onmouseup and
      // mouseover/mouseout handlers call menuHide, menuExec and menuToggle.
      out.println("<div id=menu class=menu style=\"z-index:100;\" onclick=\"menuHide()\" onmouseup=\"menuExec(event)\" onmouseover=\"menuToggle(event)\" onmouseout=\"menuToggle(event)\">");
      out.println("</div>");
   } //printTop

   // Closes the body and the document opened by printTop.
   public void printBottom() {
      // reconcileEventHandlers runs only after all body content has been written, just before the
      // body closes.
      out.println("<script language=JavaScript type=text/javascript>");
      out.println("   reconcileEventHandlers();");
      out.println("</script>");
      printBodyEndTag();
      // A second head section after the body repeats the no-cache meta tags.
      out.println("<head>");
      if (noCache) {
         out.println("<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
         out.println("<meta HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
      }
      out.println("</head>");

      out.println("</html>");
   }

   /**
    * An exception handler. This is used by iterators to trap and
    * display any exception which occured during data access.
    *
    * @param e the exception
    */
   protected void printException(Exception e) {
      // Any failure while writing is swallowed, so a data-access error can never raise a second
      // exception out of this handler.
      try {
         out.println("<p>");
         out.println("<div style='color:red;font-weight:bold;'>");

         out.println("Application Discovery UI encountered an error");

         if (e instanceof ConnectException) {
            out.println(": The UI was unable to connect to the server, please check that the server is running or try to restart it");
         } else if (e instanceof HessianRuntimeException) {
            HessianRuntimeException he = (HessianRuntimeException) e;
            // The root cause decides the message; when it is null, the Hessian exception's own
            // message is shown instead.
            Throwable e2 = he.getRootCause();
            if (e2 instanceof ConnectException) {
               out.println(": The UI was unable to connect to the server, please check that the server is running or try to restart it");
            } else if (e2 instanceof SocketException) {
               out.println(": The UI was unable to connect to the server, please check that the server is running or try to restart it");
            } else if (e2 instanceof InvalidClassException) {
               out.println(": The UI and server are out of sync");
            } else {
               out.println(": Unknown protocol exception:");
               out.println(e2 != null ? e2.getMessage() : he.getMessage());
            }
         } else {
            out.println(": Unknown protocol exception:");
            out.println(e.getMessage());
         }

         out.println("</div>");
         out.println("<p>");
      } catch (Exception ignore) {
      }
   } //printException


   protected String iconForStatus(int status) {
      // Only -1 maps to the critical icon; every other value, including other negatives, shows ok.
      if (status == -1) {
         return "img/status_critical_13.gif";
      } else {
         return "img/ok.gif";
      }
   }

   protected String iconForAppState(boolean appIsDead) {
      if (appIsDead) {
         // The result carries a title attribute after the path, so it fits only where it is
         // appended unquoted after src=.
         return "img/status_app_stopped.gif title=\"Application has stopped.\"";
      } else {
         return "img/status_app_running.gif title=\"Application is running.\"";
      }
   }

   protected String iconForHostState(Host.HostState state) {
      String s = null;

      // Switching on the enum means a null state throws NullPointerException, so callers must pass
      // a non-null state.
      switch (state) {
         case OFF:
         case NOTOURAGENT:
         case NOCONNECT:

            // Off, Neg
            s = "img/status_disabled_13.gif";
            break;
         case UP:

            // Up, Pos,
            s = "img/status_normal_13.gif";
            break;
         case NOTINSTALLED:
         case WBEMWARN:

            // Trans, Warn
            s = "img/status_warning_13.gif";
            break;
         case PENDINGCERTIFY:
         case INSTALLED:
         case PENDINGSTART:
         case PENDINGUP:
         case PENDINGQUERY:
            s = "img/status_transient_13.gif";
            break;
         case TIMEDOUT:
            s = "img/status_critical_13.gif";
            break;
         case NEW:
            s = "img/status_new_13.gif";
            break;
         // Any state without a case above, such as one added to the enum later, gets the unknown
         // icon.
         default:
            s = "img/status_unknown_13.gif";
            break;
      }

      return s;
   } //iconForHostState

   protected String anyString(String s) {
      if ((s == null) || (s.length() < 1)) {
         return ANY_STRING;
      } else {
         return s;
      }
   }

   /**
    * Returns a whole img tag, unlike iconForStatus, which returns only a path; a null severity
    * throws NullPointerException in the switch.
    */
   protected String imageForEventSeverity(EventType.Severity severity) {
      switch (severity) {
         case CRITICAL:
            return "<img src=img/status_critical_13.gif>";
         case MAJOR:
            return "<img src=img/status_major_13.gif>";
         case MINOR:
            return "<img src=img/status_minor_13.gif>";
         case WARNING:
            return "<img src=img/status_warning_13.gif>";
         case NORMAL:
            return "<img src=img/status_normal_13.gif>";
         case INFO:
            return "<img src=img/status_info_13.gif>";
         default:
            return "?";
      }
   } //imageForEventSeverity

   /**
    * Despite the name, this returns short text labels rather than images; states without a case
    * give "?".
    */
   protected String imageForEventState(Event.State state) {
      switch (state) {
         case ACTIVE:
            return "Act";
         case CLEARED:
            return "Clr";
         case INPROGRESS:
            return "InP";
         default:
            return "?";
      }
   } //imageForEventState

   // Returns the OS type unchanged.
   protected String shortOstype(String s) {
      return s;
   }

   /**
    * Only the exact string "PA_RISC2.0" is shortened, to "pa"; null and every other value pass
    * through unchanged.
    */
   protected String shortArch(String s) {
      if (s == null) {
         return s;
      } else if (s.equals("PA_RISC2.0")) {
         return "pa";
      } else {
         return s;
      }
   }

   protected String imageLink(String type, String len, Ukey key) {
      return imageLink(type, len, key, 1.0, 1.0);
   }

   /**
    * Zoom parms are added only when they differ from 1.0, so type "t", len "L" and a vertical zoom
    * of 2.0 give src="/amgr/dimg?type=t&len=L&vertical=2.0" with no horizontal parm.
    */
   protected String imageLink(String type, String len, Ukey key, double verticalZoom, double horizontalZoom) {
      if (!hasDynImage) {
         return ("");
      }

      String s = "";
      s += "<img ";

      s += "src=\"" + DIMGURL;

      s += "?type=" + type;
      s += "&len=" + len;

      if (key != null) {
         s += "&key=";

         try {
            // we need to encode the url to UTF-8 first
            s += java.net.URLEncoder.encode(key.toString(), "UTF-8");
         } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this fallback to the
            // unencoded key should not be reached.
            logger.warning("can't encode url: \"" + key.toString() + "\"");
            s += key.toString();
         }
      }

      if (verticalZoom != 1.0) {
         s += "&vertical=" + verticalZoom;
      }

      if (horizontalZoom != 1.0) {
         s += "&horizontal=" + horizontalZoom;
      }

      s += "\">";
      return s;
   }

   /**
    * Produces a tag with no len and no key parm.
    */
   protected String imageLink(String type) {
      return imageLink(type, null);
   }

   /**
    * Same as the five-argument variant, except that len and the zoom parms are never added.
    */
   protected String imageLink(String type, Ukey key) {
      if (!hasDynImage) {
         return ("");
      }

      String s = "";
      s += "<img ";

      s += "src=\"" + DIMGURL;

      s += "?type=" + type;

      if (key != null) {
         s += "&key=";

         try {
            // we need to encode the url to UTF-8 first
            s += java.net.URLEncoder.encode(key.toString(), "UTF-8");
         } catch (java.io.UnsupportedEncodingException e) {
            logger.warning("can't encode url: \"" + key.toString() + "\"");
            s += key.toString();
         }
      }

      s += "\">";
      return s;
   }

   protected void separator() {
      out.println("<p>");
      // Flushing sends the page so far to the client before later, slower sections are written.
      out.flush();
   }

   public long sinceNow(long startTime) {
      // Gives elapsed milliseconds since startTime, which must come from System.currentTimeMillis.
      return System.currentTimeMillis() - startTime;
   }

   /**
    * Synchronized on the class, so concurrent requests get distinct ids: TOW_0, TOW_1 and so on,
    * restarting only when the class is loaded again.
    */
   protected static synchronized String nextTearOffId() {
      return "TOW_" + windowId++;
   }

   public boolean currentNoCache() {
      // Mirrors hasDynImage, so only pages with dynamic images report that they need no caching.
      return (hasDynImage);
   }

   /**
    * Null means no forward; subclasses can override this to return another screen.
    */
   public Screen getForward() {
      return (null);
   }
}
