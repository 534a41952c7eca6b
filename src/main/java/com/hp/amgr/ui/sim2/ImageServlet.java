/*
 * Serves dynamically drawn images: GET and POST both go through doAny, which reads the "type"
 * request parameter and hands the request and response to one of two image producers created once
 * in the constructor. "asc" goes to SimpleImage, while "ab", "l" and "s" go to JFCImage, and any
 * other type is only logged.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.graphics.JFCImage;
import com.hp.amgr.ui.sim2.graphics.SimpleImage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServlet extends Servlet
{

	/**
	 * Both producers live as long as this servlet instance, so every request it serves shares
	 * them.
	 */
	SimpleImage simpleImage = null;
	JFCImage jfcImage = null;

	/** Image type keys, passed in the "type" request parameter. */
	public static final String KEY_SPRITE_APP_CPU      = "asc";
	public static final String KEY_BIG_APP             = "ab";
	public static final String KEY_LAMPTEST            = "l";
	public static final String KEY_SERVER              = "s";
	public static final String KEY_ENERGYBAR           = "e";

	/**
	 * Creates the image producers.
	 */
	public ImageServlet()
	{
		super();

		simpleImage = new SimpleImage();
		jfcImage = new JFCImage();
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	    doAny( request, response, "get" );
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	    doAny( request, response, "post" );
	}



	private void doAny( HttpServletRequest request, HttpServletResponse response, String how)
	throws ServletException, IOException
	{
		logTop("ImageServlet " + how, request);

		// A request without "type" makes type.equals throw a NullPointerException, which the catch
		// below turns into a 500 response.
		try
		{
			// find type of image we're supposed to produce.
			String type = request.getParameter("type");

            // asc = sprite for application cpu
            if( type.equals(KEY_SPRITE_APP_CPU) )
            {
                simpleImage.doImage( request, response );
            }

            // ab = big app, l = lamptest, s = server
            else if( type.equals(KEY_BIG_APP) || type.equals(KEY_LAMPTEST)  || type.equals(KEY_SERVER) )
                jfcImage.doImage(request, response);

            else
                logger.severe("unknown type=" + type);
        }
        catch(Exception e)
        {
			System.err.println("ImageServlet.doGet() caught " + e);
			e.printStackTrace(System.err);
			// Once the producer has begun writing, the response may be committed and its status
			// can no longer be changed, so sendError is only attempted before that.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

		// Runs after the catch, so it is reached both on success and after a caught failure.
		logBottom();
    }

}
