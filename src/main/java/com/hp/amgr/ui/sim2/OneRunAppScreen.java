/*
 * Base for screens that show one running application; printTabs adds a secondary tab row linking
 * the identity and behavior views, both built from the same "key" request parameter.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.Tabs;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public abstract class OneRunAppScreen extends AmScreen
{
	public static final String KEY         = "oras";
	public static final String TABTITLE    = "-none-";

	/**
	 * Null, so getContextHelpId gives these screens no context help id.
	 */
	private static final String CONTEXTHELP_ID = null; 

	public OneRunAppScreen(PrintWriter out, 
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
    
	// secondary tabs switching between the views of one running application
	public void printTabs()
	{
		// The inherited tabs print first, so the secondary row appears beneath them.
		super.printTabs();

		String key = parmsIn.get1("key");

		Tabs tabs = new Tabs(out, parmsIn, parmsOut);
		tabs.setSecondary(true);

		// Each Href pairs a screen key with the application key and tornoff flag; the third
		// argument is true only for the tab whose screen class this instance is.
		tabs.addTab(OneIdentRunAppScreen.TABTITLE,
                  new Href(OneIdentRunAppScreen.KEY, key, tornoff),
                  this instanceof OneIdentRunAppScreen);
      tabs.addTab("Behavior",
                  new Href("obras", key, tornoff),
                  this instanceof OneBehRunAppScreen);
		tabs.print();
	}
   
   public void printTop()
	{
      super.printTop();

		String key = parmsIn.get1("key");
	}
   
   public void printBottom()
	{
      super.printBottom();
	}
}
