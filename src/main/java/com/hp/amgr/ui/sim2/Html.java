package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/***************************************************************************
 * This html generation abstract class is the parent class for many others,
 * including widgets and screens.
 * <p>
 * It contains methods that many subclasses would find useful.
 * <p>
 **************************************************************************/

public abstract class Html
{
	/** Delimiter used when compacting a vector of strings into one string. */
	final String COMPACT_DELIMITER = "\177"; // delete

	/** Logger for the UI. */
	Logger logger;

	/***********************************************************************
	 * Debug flags.
	 **********************************************************************/
	protected final boolean debug  = false;
	protected final boolean debug2 = false;

	/** Output writer for the text produced by the servlet. */
	protected PrintWriter out = null;

	/** The parameters that came in. */
	protected Parms parmsIn = null;

	/** The parameters needed to send the *next* URL. */
	protected Parms parmsOut = null;

	/** Collection of attributes passed along in the user session. */
	protected HttpSession session = null;

	/***************************************************************************
	 * Constructor saves the output PrintWriter, input parms and session
	 * into members for use throughout.  The output parms start out empty.
	 **************************************************************************/
	public Html( PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session )
	{
		// Every Html subclass logs to the shared "am.ui" logger.
		this.logger = Logger.getLogger("am.ui");

		this.out = out;
		this.parmsIn  = parmsIn;
		// The parmsOut argument is not kept. Each instance starts with its own empty output Parms.
		this.parmsOut = new Parms();
		this.session = session;
	}

	/***************************************************************************
	 * Looks for named parameters first in parmsIn, then in the Session object,
	 * and finally returns the deflt parm value.
	 * The intent is that the parmsIn is populated from within an anchor in some
	 * other screen, and that the session object contains the same attribute
	 * from an earlier screen interaction.  In this fashion, the parm can be
	 * alternately specified via button presses (parmsIn) and previous selection
	 * (session), depending on screen navigation strategy.
	 *<p>
	 * This method is used by tables to retrieve static paging, sorting,
	 * selection, and other parameters.
	 * @param name indicates the name of a parm
	 * @param deflt indicates the default value to return if parm not found
	 * @param trimmed if true, the string value is trimmed of leading and trailing spaces
	 **************************************************************************/
	protected String getParm( String name, String deflt, boolean trimmed )
	{
		// A request value wins over the session, even when it is empty. Trimming applies only to
		// request values, not to session values or deflt.
		if( parmsIn.have(name) )
			if( trimmed )
				return parmsIn.getTrimmedValue(name);
			else
				return parmsIn.get1(name);

		// Falls back to a value stored by saveParm in an earlier request of the same session.
		Object attribute = session.getAttribute(name);
		if( attribute != null)
		{
			try
			{
				// A non-String attribute makes the cast throw ClassCastException. That case
				// returns null, not deflt.
				return (String) attribute;
			}
			catch( Exception e )
			{
				logger.warning("session attribute " + name + " not a string");
				return null;
			}
		}

		// deflt is returned only when neither the request nor the session holds the name.
		return deflt;
	}



	/***************************************************************************
	 * overloaded version
	 **************************************************************************/
	protected String getParm( String name, String deflt )
	{
		return getParm( name, deflt, false );
	}


	/***************************************************************************
	 * save a parameter with value in the session for future requests.
	 **************************************************************************/
	protected void saveParm( String name, String value )
	{
		session.setAttribute(name, value);
	}


	/***************************************************************************
	 * Looks for named parameters first in parmsIn, then in the Session object,
	 * and finally returns the deflt parm value.
	 * The intent is that the parmsIn is populated from within an anchor in some
	 * other screen, and that the session object contains the same attribute
	 * from an earlier screen interaction.  In this fashion, the parm can be
	 * alternately specified via button presses (parmsIn) and previous selection
	 * (session), depending on screen navigation strategy.
	 *<p>
	 * This method is used by tables to retrieve static paging, sorting,
	 * selection, and other parameters.
	 * @param name indicates the name of a parm
	 * @param deflt indicates the default value to return if parm not found
	 **************************************************************************/
	protected int getParm(String name, int deflt)
	{
	    // Stored as a String, but returning as an int so exceptions are transparent.
	    String s = getParm(name, null);

	    // Null covers both an absent parm and a session attribute that is not a String.
	    if(s == null)
	        return deflt;
	    else
	        try
	        {
	            // parseInt does not trim, so " 5" falls back to deflt. Non-numeric or
	            // out-of-int-range text also gives deflt.
	            return Integer.parseInt(s);
	        }
	        catch(Exception e)
	        {
	        	logger.warning("session attribute " + name + " not an integer");
	            return deflt;
	        }
	}


	/***************************************************************************
	 * save a parameter with value in the session for future requests.
	 **************************************************************************/
	protected void saveParm( String name, int value )
	{
	    // Stored as a String so that both the String and the int getParm can read it back.
	    session.setAttribute(name, Integer.toString(value));
	}


	/***************************************************************************
	 * Looks for named parameters first in parmsIn, then in the Session object,
	 * and finally returns the deflt parm value.
	 * The intent is that the parmsIn is populated from within an anchor in some
	 * other screen, and that the session object contains the same attribute
	 * from an earlier screen interaction.  In this fashion, the parm can be
	 * alternately specified via button presses (parmsIn) and previous selection
	 * (session), depending on screen navigation strategy.
	 *<p>
	 * This method is used by tables to retrieve static paging, sorting,
	 * selection, and other parameters.
	 * @param name indicates the name of a parm
	 * @param deflt indicates the default value to return if parm not found
	 **************************************************************************/
	protected boolean getParm(String name, boolean deflt)
	{
	    // Stored as a String, but returning as a boolean so exceptions are transparent.
	    String s = getParm(name, null);

	    // Only "true"/"yes" and "false"/"no" are recognised, in any case. Anything else, such as
	    // "1", logs a warning and gives deflt.
	    if(s == null)
	        return deflt;
	    else if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
	        return true;
	    else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
	        return false;
	    else
	    {
	        logger.warning("session attribute " + name + " not true or false");
            return deflt;
	    }
	}


	/***************************************************************************
	 * save a parameter with value in the session for future requests.
	 **************************************************************************/
	protected void saveParm( String name, boolean value )
	{
	    // Written as "true" or "false" so that the boolean getParm reads it back.
	    if (value)
	        session.setAttribute( name, "true" );
	    else
	        session.setAttribute( name, "false" );
	}


	/***************************************************************************
	 * Print the HTML for this object.  This will appear in the browser.
	 * Format and contents depend on the subclass.
	 **************************************************************************/
	public abstract void print();


	/***************************************************************************
	 * Give it one, even if empty, to get a copy (or null) back.
	 * Strings can't have a compact delimiter character in them.
	 **************************************************************************/
	protected String reStringify( Vector<String> v )
	{
		// A null vector gives null and an empty vector gives "", so the two stay distinguishable.
		if( v == null )
			return null;

		if( v.size() < 1 )
			return "";

		String ret = "";
		for( int i = 0; i < v.size(); i++)
		{
			if( i > 0 )
				ret += COMPACT_DELIMITER;
			// Asserts run only when enabled. Otherwise an element holding the delimiter is joined
			// as is and splits into extra elements when read back.
			assert v.get(i).indexOf(COMPACT_DELIMITER) < 0 : "delimiter character in string: " + v.get(i);
			ret += v.get(i);
		}
		return ret;
	}


	/***************************************************************************
	 * Give it one, even if empty, to get a copy (or null) back.
	 **************************************************************************/
	protected Vector<String> deStringify( String s )
	{
		Vector<String> v = new Vector<String>();

		if( s != null )
		{
			// StringTokenizer drops empty tokens, so ["a", "", "b"] comes back as ["a", "b"]. Both
			// null and "" give an empty vector, never null.
			StringTokenizer tokenizer = new StringTokenizer( s, COMPACT_DELIMITER );
			while( tokenizer.hasMoreTokens() )
				v.add( tokenizer.nextToken() );
		}

		return v;
	}


	/***************************************************************************
	 * Give it one, even if empty, to get a copy (or null) back.
	 * Strings can't have a compact delimiter character in them.
	 **************************************************************************/
	protected String reStringify( Vector<String> v, String compactDelimiter)
	{
		if( v == null )
			return null;

		if( v.size() < 1 )
			return "";

		String ret = "";
		for( int i = 0; i < v.size(); i++)
		{
			if( i > 0 )
				ret += compactDelimiter;
			// This checks only for the whole delimiter string, not for its individual characters.
			assert v.get(i).indexOf(compactDelimiter) < 0 : "delimiter character in string: " + v.get(i);
			ret += v.get(i);
		}
		return ret;
	}


	/***************************************************************************
	 * Give it one, even if empty, to get a copy (or null) back.
	 **************************************************************************/
	protected Vector<String> deStringify( String s, String compactDelimiter )
	{
		Vector<String> v = new Vector<String>();

		if( s != null )
		{
			// StringTokenizer treats each character of compactDelimiter as a separate delimiter,
			// while reStringify joins with the whole string. A delimiter like "::" only
			// round-trips if no element contains ':'.
			StringTokenizer tokenizer = new StringTokenizer( s, compactDelimiter );
			while( tokenizer.hasMoreTokens() )
				v.add( tokenizer.nextToken() );
		}

		return v;
	}
}
