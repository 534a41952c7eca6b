package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

/**
  * Login screen.
  *
  */
public class LoginScreen extends Screen
	{
	/** This screen's key. */
	public static final String KEY = "ls";

	/** The context help ID for this screen. */
	private static final String CONTEXTHELP_ID = null;


	/***************************************************************************
	 * Construct a LoginScreen instance with appropriate input/output parms.
	 **************************************************************************/
	public LoginScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, 
	      HttpSession session )
		throws IOException
	{
		super( out, parmsIn, parmsOut, session );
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
	
	
	/***************************************************************************
     * Before we print anything we should do the actual work associated with
     * this screen's hot icons, links and form submission.  We need to do it
     * here rather than in print() because the dashboard is produced in print().
	 **************************************************************************/
	public void preprint()
	{
		super.preprint();
	}


	/***************************************************************************
     * Generate the HTML for the content of this screen and send it to the user.
	 **************************************************************************/
	private void content()
   {
       out.println("<input type=\"hidden\" name=\"sid\" value=\"ls\">");
       out.println("<div class=login>");
       out.println("   <form method=get action=/amgr/main>");
       out.println("      <table>");
       out.println("         <tr>");
       out.println("            <td>");
       out.println("               user:");
       out.println("               <input type=text>");
       out.println("               <input type=hidden name=v value=ras>");
       out.println("            </td>");
       out.println("         </tr>");
       out.println("      </table>");
       out.println("   </form>");
       out.println("</div>");
   }


	public void print()
	{
		super.printTop();

		try
		{
			content();
		}
		catch( Exception e )
		{
			printException(e);
			logger.warning("caught " + e);
		}

		super.printBottom();
	}
}
