/*
 * Renders a read-only HTML page for one installed application. print() wraps content() between the
 * shared page top and bottom and reports any exception on the page and in the log. content()
 * resolves the application from the inherited key, then resolves its host, and prints a title
 * followed by one row of two key-value tables: an application summary and a host summary.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.InstalledApplication;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class OneInstAppScreen extends AmScreen
{
	public static final String KEY         = "oias";
	public static final String TABTITLE    = "-none-";

	/**
	 * With a null help id, this screen supplies no context help topic through getContextHelpId().
	 */
	private static final String CONTEXTHELP_ID = null; 

	public OneInstAppScreen(PrintWriter out, 
                           Parms parmsIn, 
                           Parms parmsOut, 
                           HttpSession session)
		throws IOException
	{
		super(out, parmsIn, parmsOut, session);
	}

    protected String getContextHelpId()
    {
    	return CONTEXTHELP_ID;
    }
    
	public void print()
	{
		super.printTop();
		try {
			content();
		} catch (Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}

	private void content()
	{
		Ukey ukey = Ukey.make(key);
      InstalledApplication a = data.getInstalledApplication(ukey);
      // An unknown key produces only an escaped error paragraph, and nothing else is printed.
      if (a == null) 
		{
			out.println("<p>error: object not found: key: \""+ HtmlUtil.transform(key) +"\"");
         return;
		}
      
      Ukey hostUkey = a.getHostKey();
      
		Host h = data.getHost(hostUkey);
      
      Title title = new Title(out, parmsIn, parmsOut, 
	                     		  "Installed Application: " 
                            + a.getName()
                            + " on " + h.getName());
      title.print();
      
		separator();
		HRow hRow = new HRow(out, parmsIn, parmsOut);
	
		KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
		kvTable.addDivider("Application Summary");
		kvTable.add("Name", HtmlUtil.transform(a.getName()));
		kvTable.add("Verstion", HtmlUtil.transform(a.getVersion()));
      // The install time is first formatted by Format.toTime, and the resulting string is then
      // escaped for HTML.
      kvTable.add("Install time",  HtmlUtil.transform(Format.toTime(a.getInstallTime())));
		hRow.add(kvTable);

		KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);
		kvTable1.addDivider("Host Summary");
		// The host is shown as plain escaped text here, not as a link.
		kvTable1.add("Host", HtmlUtil.transform(h.getName()));
		kvTable1.add("OS", HtmlUtil.transform(h.getOstype()));
		kvTable1.add("OSver", HtmlUtil.transform(h.getOsversion()));
		kvTable1.add("Arch", HtmlUtil.transform(h.getArch()));
		hRow.add(kvTable1);
		hRow.print();
	}
}
