package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class HelpScreen extends AmScreen
{
    /** This screen's key. */
    public static final String KEY = "help";
    /** Text to appear on the screen's tab. */
    public static final String TABTITLE = "Help"; //Tab Space Constraint
    /** The context help ID for this screen. */
    private static final String CONTEXTHELP_ID = null;


    /****************************************************************************
     * Constructs an HelpScreen instance.
     ***************************************************************************/
    public HelpScreen( PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session )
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
     * Inserts the dashboard box, plus the screen specific stuff.
     **************************************************************************/
    public void print()
    {
        super.printTop();

        try
        {
            content();
        }
        catch( Exception exception )
        {
            printException(exception);
            logger.warning("caught " + exception);
        }

        super.printBottom();
    }


    /***************************************************************************
     * The big show.
     **************************************************************************/
    private void content()
    {
        // no help for now
    }
}
