package com.hp.amgr.ui.sim2.sim;

import com.hp.amgr.util.Hostname;
import com.hp.mx.soap.v5_0.server.MxpiLogonSession;
import com.hp.mx.soap.v5_0.server.MxpiLogonSessionStore;
import com.hp.mx.soap.v5_0.server.MxpiMain;

import java.net.InetAddress;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class
SimComImpl
{
    static Logger logger = Logger.getLogger("am.ui");
    MxpiMain mxpiMain = null;
    String CMS = null;
    String[] CMSArr = new String[1];
    boolean emittedError = false;

    /**
     * create a new SimComImpl object
     */
    public
    SimComImpl()
    {
        startSimSession();
    }

    private void
    startSimSession()
    {
        try
        {
            CMS = InetAddress.getLocalHost().getHostName();
            CMSArr[0] = CMS;
            mxpiMain = new MxpiMain();
        }
        catch (Exception e)
        {
            if (!emittedError)
            {
                logger.warning("Can not connetct to SIM." +e.getMessage());
                emittedError = true;
            }
        }
        if (mxpiMain != null)
        {
            emittedError = false;
        }
    }

    /**
     * check if connected to sim, starting a new session if needed
     * @return true if connected to sim
     */
    public boolean
    isSimConnected()
    {
        if (mxpiMain == null)
        {
            startSimSession();
        }
        return (mxpiMain != null);
    }

    /**
     * Check if the URL is valid
     * @param logonToken
     * @param request
     * @return true if the logon session is validated or the URL is valid
     */
    public boolean
    isValidURL(String logonToken, HttpServletRequest request)
    {
        try
        {
            MxpiLogonSession logonSession = MxpiLogonSessionStore.getStore().getLogonSession(logonToken);
            // disable Mutual SSL Authentication
            logonSession.setSSLMutualAuthenticationRequired(false);
            if (logonSession.getValidated())
            {
                return true;
            }
            String url = request.getRequestURL().toString() + "?" + request.getQueryString();
            return mxpiMain.isValidURL(logonToken, url);
        }
        catch (Exception e)
        {
            logger.warning("SIM logonToken/URL validation fails. " + e.getMessage());
            return false;
        }
    }

    /**
     * check if application manager is authorized in sim
     * @param logonToken
     * @param toolName
     * @param request
     * @return true if sim is authorized
     */
    public boolean
    isSimAuthorized(String logonToken, String toolName, HttpServletRequest request)
    {
        boolean authorized = false;
        try
        {
            if (isValidURL(logonToken, request))
            {
                if (mxpiMain.isValidLogonToken(logonToken))
                {
                    if ( mxpiMain.isAuthorizedForTool(logonToken, toolName, CMSArr))
                    {
                        authorized = true;
                    }
                    else
                    {
                        if ( mxpiMain.isAuthorizedForTool(logonToken, toolName, Hostname.getShortName(CMSArr)))
                        {
                            authorized = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.warning("Can not check SIM authorization." + e.getMessage());
        }
        return authorized;
    }
}
