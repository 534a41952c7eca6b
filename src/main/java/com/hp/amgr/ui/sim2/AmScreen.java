/*
 * Base for the application-manager screens, supplying the shared page frame that subclasses fill
 * in through print. The constructor reads view options (hidden apps, running-only instances,
 * theme, refresh interval) from the request and decides whether the current view can be torn off.
 * printTop emits a navigation form, then the tab bar and a tear-off box unless torn off, and
 * leaves the cform form open; printBottom must follow it, closing the tabs, cform and tear-off box
 * and re-emitting scroll position and changed parameters. Subclasses also get a read-write
 * permission check and two application visibility selects.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.Constants;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThin;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Tabs;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

public abstract class AmScreen extends Screen {

  public final String VSEWLLABEL = "VseWL";
  public final static String LABEL_RETURNURL = "Return";

  public final boolean doSubtabs = true;
   
  /**
   * Scroll position parameters that printBottom carries into the next request.
   */
  private static final String PARM_SCROLL_X = "scrollX";
  private static final String PARM_SCROLL_Y = "scrollY";

// begin global parms  
  protected final DataInterfaceThin data = Data.getData();

   /*------------------------------
     flags controlling whether the
     application tables show hidden
     applications and only running
     instances
     ----------------------------*/
  protected static final boolean DEFAULT_APPVISIBILITY = false;
  protected static final boolean DEFAULT_SHOWONLYRUNAPPS = false;
 protected static final String PARM_APPVISIBILITY = "appvis";
 protected static final String PARM_SHOWONLYRUNAPPS = "rappvis";
  /**
   * Created by printTabs during printTop and used again by printBottom; it stays null on screens
   * that have not printed the tab bar.
   */
  Tabs tabs=null;
  protected boolean            showHiddenApps = false;
  protected boolean            showOnlyRunApps = false;
  
  /**
   * False when the view key v is in notTearoffableViews; decides whether the tear-off box
   * surrounds the screen.
   */
  protected boolean            isTearoffable;
  
  /**
   * View keys whose screens never get a tear-off box; the check uses the request's v parameter,
   * and a missing v is not in the list, so such a view counts as tear-offable.
   */
  public static List notTearoffableViews = new ArrayList();
  static {
    notTearoffableViews.add("ucs");
    notTearoffableViews.add("ecs");
    notTearoffableViews.add("pcs");
    notTearoffableViews.add("ops");
    notTearoffableViews.add("tes");
    notTearoffableViews.add("ots");
    notTearoffableViews.add("wls");
  }
  
  public AmScreen( PrintWriter out, Parms parmsIn, Parms parmsOut,
      HttpSession session)
    throws IOException{
        super( out, parmsIn, parmsOut, session);
    // Each visibility flag is false when the request lacks it.
    showHiddenApps = getParm( PARM_APPVISIBILITY, false);
    showOnlyRunApps = getParm( PARM_SHOWONLYRUNAPPS, false);
    currentTheme = getParm("theme", DEFAULT_THEME);     
    currentInterval = getParm("interval", DEFAULT_REFRESH_INTERVAL);
    isTearoffable = !notTearoffableViews.contains(parmsIn.get1("v"));
  } 
   
   /**
    * Prints the return link script when a return URL is supplied
    * and the screen is not torn off.
    */
   public void printBodyTag() {
    boolean isPrintReturnLink = parmsIn.have("returnUrlField");
    if ( isPrintReturnLink  && !tornoff) {
      out.println("<script>");
      out.println("   printReturnLink (\"vseundo\");");
      out.println("</script>");
    }
     
     super.printBodyTag();
   }
    
  /**
   * Adds a key-value table holding a two-option select bound to the appvis parameter; exactly one
   * option is marked selected from the current value, and setSelect is called on change. Returns
   * the same row it was given, so calls can be chained.
   */
  public HRow getAppTableVisibilityController(HRow hr) {
    KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
    boolean current = getParm(PARM_APPVISIBILITY , false);
    String s = "<select name="+PARM_APPVISIBILITY+" onchange=\"setSelect(this);\">"; 
    String yessel = "";
    String nosel = "";
    if( current) {
      yessel = "selected";
    }else {
      nosel = "selected";
    }
    s += "<option value=true "+yessel+">Show hidden apps";
    s += "<option value=false "+nosel+">Don't show hidden apps";
    s += "</select>";
    kvTable.add("Application visibility", s);
    hr.add(kvTable);
    return hr;
  }  

    /**
     * Same structure as the hidden-apps control, but bound to rappvis and choosing between
     * running-only and all application instances.
     */
    public HRow getRunAppTableVisibilityController(HRow hr) {
    KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
    boolean current = getParm(PARM_SHOWONLYRUNAPPS , false);
    String s = "<select name="+PARM_SHOWONLYRUNAPPS+" onchange=\"setSelect(this);\">"; 
    String yessel = "";
    String nosel = "";
    if( current) {
      yessel = "selected";
    }else {
      nosel = "selected";
    }
    s += "<option value=true "+yessel+">Show only currently running application instances";
    s += "<option value=false "+nosel+">Show all application instances";
    s += "</select>";
    kvTable.add("Application instances visibility", s);
    hr.add(kvTable);
    return hr;
  }  

  
   /**
    * Writes the view key, the screen key and the session key (as sid) into the current form, each
    * only when present.
    */
   public void printMinParms() {
      if( parmsIn.have( "v" ) ) {
         printParm("v", parmsIn.get1("v") );
      }
      if( key != null ) {
         printParm("key", key );
      }
    if( parmsIn.getKey() != null ) {
      printParm("sid", parmsIn.getKey() );
    }
   }

   public void preprint() {
      super.preprint();
   }

   /**
    * Returns the opening of a bordered div plus a right-aligned tear-off link; the caller must
    * close it with getTearOffBottom. For graph none the div id is tearoffbox_none and the link
    * reads Tear Off Screen, while any other graph name gives Tear Off Graph. Hovering calls
    * showBorder with t or f, and each call takes a fresh id from nextTearOffId.
    */
   public String getTearOffTop( String graph ) {
      String linkText = "Tear Off Screen";
      if( !graph.equals("none") ) {
         linkText = "Tear Off Graph";
      }

      String dottedBox = "tearoffbox_" + graph;
      StringBuffer s = new StringBuffer();
      s.append( "<div id=" );
      s.append( dottedBox );
      s.append( " class=tearoffBorderInactive>" );
      s.append( "<div style=\"text-align:right;\"><a " );
      s.append( "href=\"" );
      s.append( "javascript:tearOff( '" );
      s.append( nextTearOffId() );
      s.append( "', '" );
      s.append( graph );
      s.append( "' );" );
      s.append( '"' );
      s.append( " onmouseover=\"showBorder( '" );
      s.append( dottedBox );
      s.append( "', 't' );" );
      s.append( '"' );
      s.append( " onmouseout=\"showBorder( '" );
      s.append( dottedBox );
      s.append( "', 'f' );" );
      s.append( '"' );
      s.append( ">" );
      s.append( linkText );
      s.append( "</a></div>" );
      return s.toString();
   }

   public String getTearOffBottom() {
      return "</div>";
   }

   private void printTearOffTop() {
      out.println( getTearOffTop( "none" ) );
   }

   private void printTearOffBottom() {
      out.println( getTearOffBottom() );
   }
   
  public void printTabs() {
        tabs = new Tabs(out, parmsIn, parmsOut);
        // Each tab is marked active when this screen is one of the listed screen classes;
        // Admin/Config is placed on the right.
        tabs.addTab("Applications", new Href("ras", tornoff), this instanceof AppScreen || this instanceof OneBehRunAppScreen|| this instanceof OneIdentRunAppScreen);
        tabs.addTab("Hosts", new Href("hs", tornoff), this instanceof HostScreen || this instanceof OneHostScreen );
        tabs.addTab("Events", new Href("es", tornoff), this instanceof EventScreen);
        tabs.addTabRight("Admin/Config", new Href("ucs", tornoff), this instanceof ConfigScreen || this instanceof OneTemplScreen);
        tabs.printTop();
    }
  
/**
 * Order matters: the navigation form nform is closed here, while cform is left open for the
 * subclass content and closed by printBottom. Tabs and the tear-off box are printed only when not
 * torn off, and printBottom mirrors the same conditions.
 */
public void printTop() {
       super.printTop();
       out.println("<p><form name='nform'" );
       out.print(" action='/amgr/main' method=post>" );

       printTearOffParms();
       printValidationParms();
       
       // for navigate parms, add return url
       printReturnParms();
       out.print("</form></p>");

       if( !tornoff ) {
         printTabs() ;
         if( isTearoffable ) {
            printTearOffTop();
         }
       }
      out.println("<form name=cform action=/amgr/main method=post>");
      printTearOffParms();
      printValidationParms();
      printReturnParms();
      printMinParms();
    }

    /**
     * Error pages use only the base top and bottom, with no forms, tabs or tear-off box, so they
     * pair with printErrBottom rather than printBottom.
     */
    public void printErrTop() {
        super.printTop();
    }

    public void printErrBottom() {
        printDateAndVersion();
        super.printBottom();
    }

    /**
     * Prints the content of this screen.
     */
  public abstract void print();

   /**
    * True only when the adPermissions parameter is exactly rw; any other value means read-only.
    */
   public final boolean screenHasRWPermission() {
        boolean result = false ;
        String rw_permissions = parmsIn.get1("adPermissions");
        if ("rw".compareTo(rw_permissions) == 0) {
            result = true;
        }
        return result;
    }

   public void printBottom() {
      if( !tornoffGraph.equals("none") ) {
         // a graph has been torn off, so none of the
         // screen bottom is printed
         return;
      }
      // Relies on printTop having created tabs whenever the screen is not torn off.
      if( !tornoff ) {
        tabs.printBottom();
      }

      // keep the saved scroll position
      if( parmsIn.have(PARM_SCROLL_X) && parmsIn.have(PARM_SCROLL_Y) ) {
         printParm( PARM_SCROLL_X, parmsIn.get1(PARM_SCROLL_X) );
         printParm( PARM_SCROLL_Y, parmsIn.get1(PARM_SCROLL_Y) );
      }
      // print all the parms from the output set
      // that is the parms changed before the submit
     Map map = parmsOut.getMap();
      Set keySet = map.keySet();
      Iterator iter = keySet.iterator();
      while( iter.hasNext() ) {
         String key = (String) iter.next();
     String[] values = (String[]) map.get(key);
         String value = values[0];
         printParm(key, value);
      }
      out.println("</form> <!-- name=cform -->");
        if( !tornoff ) {
          if( isTearoffable ) {
             printTearOffBottom();
          }
        }
      printDateAndVersion();

      super.printBottom();
    }

    /**
     * Footer with the current server date and the application version.
     */
    private void printDateAndVersion() {
        Date date = new Date();
       out.println( "<div class=screenBottom>" );
       out.println( "   <div class=screenBottomLeft>" );
       out.println( "      " + Format.toDate(date) );
       out.println( "   </div>" );
       out.println( "   <div class=screenBottomRight>" );
       out.println( "Application Discovery " + Constants.AMVERSION );
       out.println( "   </div>" );
       out.println( "</div> <!-- screenBottom -->" );
    }

}
