package com.hp.amgr.io;

import com.hp.amgr.core.Agent;

import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;
import org.snia.wbemcfg.GlobalConfig;

/**
 * Direct connection to agent's web service using web service client.
 * Timeout may be set.
 */
public class AgentConnection
{
    static Logger logger = Logger.getLogger("am.wbem");
    public static final String agentNameSpace = "root/cimv2";
    public static final String agentClassName = "AmgrAgentProviderClass";

    private static final int PORT = 5988;
    private static final int PORT_SSL = 5989;
    CIMClient myAgent;
    String wbemHostName = null;
    int timeoutMilli;
    /**
     * This is a compile-time reference to the trust manager class that the static block below
     * names only by string.
     */
    static Class dependClass = SimWbemTrustManager.class;
	static {
		// The static block runs once when the class loads. A failure is only logged, so later SSL
		// connections may fail instead of this class failing to load.
		GlobalConfig.setTrustManager( "com.hp.amgr.io.SimWbemTrustManager" ) ;
		try {
			SimSslUtil.setUpGlobalSslProperties();
    		// Load the SSL socket provider class used by the WBEM client.
    		Class.forName ("org.snia.wbemcmd.xml.JSSESocketProvider");
		} catch (Exception e) {
			logger.warning(e.toString());
			logger.warning("Cannot create WBEM SSL context for WBEM user logon.");
		}
	}

    /**
     * Initiates connection to CIM server
     * @param timeout_milli   AMGR should never wait more than this many milliseconds for WBEM response
     */
    public AgentConnection(int timeout_milli)
    {
        myAgent = null;
        // A value of zero or less leaves the client's own timeout in place.
        this.timeoutMilli = timeout_milli;
    }

    /** tells if there is no active connection */
    public boolean isClosed() { return myAgent == null; }

    /**
     * User name is part of wbem error message.  Return the user name if
     * the exception indicates that the wbem connection was rejected by
     * the agent.  Otherwise return null.
     */
    public String getNotAuthorizedUserName(Exception input_exception) {
    
    	// Only CIM_ERR_FAILED and CIM_ERR_ACCESS_DENIED are searched for the user name. For
    	// example, a message "Rejected user operator from host" yields "operator". If no space
    	// follows the name, the rest of the message is returned.
    	if (input_exception instanceof CIMException) {
    		String pattern = "Rejected user ";
    		int pat_len = pattern.length();
    		CIMException e = (CIMException)input_exception;
    		String id = e.getID();
    		if (id.compareTo("CIM_ERR_FAILED") == 0
    			|| id.compareTo("CIM_ERR_ACCESS_DENIED") == 0) {
    			
    			String msg = e.getMessage();
    			int start_pos = msg.indexOf(pattern);
    			if (start_pos >= 0) {
    				// user name must be first word after 'pattern'
   					String user_name_and_more = msg.substring(start_pos + pat_len);
   					int end_pos = user_name_and_more.indexOf(' ');
   					return (end_pos < 0) ? user_name_and_more :
   											user_name_and_more.substring(0, end_pos);
    			}
    		} 
    	}
    	return null;
    }
    
    /**
     * Only CIM_ERR_FAILED, CIM_ERR_ACCESS_DENIED and FileNotFoundException count as not permanent.
     * Every other exception, including non-CIM ones, is treated as permanent.
     */
    public boolean isPermanentFailure(Exception input_exception) {
    
    	if (input_exception instanceof CIMException) {    		
    		CIMException e = (CIMException)input_exception;
    		String id = e.getID();
    		if (id.compareTo("CIM_ERR_FAILED") == 0
    			|| id.compareTo("CIM_ERR_ACCESS_DENIED") == 0) {
    			return false;
    		} 
    	}
        if (input_exception instanceof FileNotFoundException) {
            return false;
        }
        return true;
    }
    
    /**
     * Connects and performs a minimal test to make sure that
     * the connection path is working
     * @param host_name  name of the host to which to connect
     * @param ctx SSL context used for the connection
     */
    public void connect(String host_name, SSLContext ctx) throws Exception
    {
        wbemHostName = host_name;
        // This overload always uses HTTPS on port 5989.
        String host_url = "https://" + host_name + ":" + PORT_SSL;
        CIMNameSpace cl_ns = new CIMNameSpace(host_url, agentNameSpace);
        logger.info("WBEM connection to " + host_name + " with SSL context");
        try {
            CIMClient my_agent = new CIMClient(cl_ns, ctx);
            if (timeoutMilli > 0)
                my_agent.setTimeout(timeoutMilli);
            // myAgent must be set before the test call, because invokeWithObjectResult calls
            // through it. On failure, close() resets it so that isClosed() reports true.
            myAgent = my_agent;     // set to connected state
            // Try out the connection, by calling a simple method
			String[] k = new String[0];
			String[] v = new String[0]; 
            invokeWithObjectResult("wbemAlive", k, v);
        } catch (Exception e) {
            logger.info("WBEM SSL context logon failed " + e);
            close();   // a failed connection exception must be closed!
            throw e;
        }
    }


    /** Form SSL context & connect client */
    public void connect(String host_name) throws Exception {
    	SSLContext ctx = SimSslUtil.getWbemAltSslContext();
    	connect(host_name, ctx);
    }
    
    /**
     * Connects and performs a minimal test to make sure that
     * the connection path is working.<p>
     * Tries the WBEM user logons in order until one works without
     * exception; each login_names[i] uses the corresponding
     * login_passwords[i].
     * @param host_name  name of the host to which to connect
     * @param use_ssl whether to use https
     * @param login_names user login names
     * @param login_passwords user passwords for those logins (for same indexes)
     */
    public void connect(String host_name, boolean use_ssl, String[] login_names, String[] login_passwords) throws Exception
    {
        // Clear the global SSL key and trust store properties.
        Properties props = System.getProperties();
        // These are JVM-wide system properties, so removing them affects every SSL user in the
        // process, not only this connection.
        props.remove ("javax.net.ssl.keyStore");
        props.remove ("javax.net.ssl.keyStorePassword");
        props.remove ("javax.net.ssl.trustStore");
        props.remove ("javax.net.ssl.trustStorePassword");
        
        wbemHostName = host_name;
        String host_url = (use_ssl ? "https://" : "http://") + host_name + ":" + (use_ssl ? PORT_SSL : PORT);
        CIMNameSpace cl_ns = new CIMNameSpace(host_url, agentNameSpace);
        logger.info("WBEM connection to " + host_name + " usessl=" + use_ssl);
        
        Exception saved_ex = null;
        
        // Logons are tried in array order, and the first one whose test call succeeds stays
        // connected. login_passwords must be at least as long as login_names. Only the last
        // failure is rethrown. An empty login_names array ends in IllegalArgumentException.
        for (int i=0; i<login_names.length; i++) {
            // Try WBEM user logon.
            try {
                CIMClient my_agent = new CIMClient(cl_ns, login_names[i], login_passwords[i], 2);
                if (timeoutMilli > 0)
                    my_agent.setTimeout(timeoutMilli);
                myAgent = my_agent;     // set to connected state
                // Try out the connection, by calling a simple method
				String[] k = new String[0];
				String[] v = new String[0]; 
                invokeWithObjectResult("wbemAlive", k, v);
                return;
            } catch (Exception e) {
                saved_ex = e;
                logger.info("WBEM user logon " + login_names[i] + " failed " + e);
                close();   // a failed connection exception must be closed!
            }
        }

        if (saved_ex != null) 
        	throw saved_ex;
        throw new IllegalArgumentException ("no logon users specified");
    }

    /** Obtain the return value from WBEM method invocation; throws exceptions */
    public Object invokeWithObjectResult(String command, String[] in_names, String[] in_values) throws Exception
    {
        // CmsHostName is always appended after the caller's parameters. in_values must be at least
        // as long as in_names. If in_names is null, only CmsHostName is sent. The connection must
        // be open, since myAgent is used without a check.
        String cms_host_name = AgentExchangeCert.getCmsName();
        // create invocation parameters; all are string-typed
        Vector inCIMparms = new Vector();
        Vector outCIMparms = new Vector();
        CIMObjectPath current_path = new CIMObjectPath(agentClassName);
        current_path.setNameSpace(agentNameSpace);

        CIMDataType type = CIMDataType.getPredefinedType(9);
        if (in_names != null) {
            for (int i = 0; i < in_names.length; i++)
            {
                CIMValue value = new CIMValue(in_values[i], type);
                CIMProperty prop = new CIMProperty(in_names[i], value);
                inCIMparms.addElement(prop);
            }
        }
        inCIMparms.addElement(new CIMProperty("CmsHostName", new CIMValue(cms_host_name, type)));

        // this throws exceptions on errors
        CIMValue ret_value = myAgent.invokeMethod(current_path, command, inCIMparms, outCIMparms);
        return ret_value.getValue();
    }
    
    /**
     * Guess as to the final status from this operation.
     */
    public Agent.Status invoke(String command, String[] inNames, String[] inValues)
    {
        // This method never throws; every failure maps to a status. The ids are tested by prefix
        // in the order shown. A CIM_ERR_FAILED whose message contains "No trusted certificate
        // found" therefore reports NoCert, not Failed. Non-CIM exceptions become Exception without
        // logging.
        Agent.Status status = Agent.Status.Unknown;
        AgentExchangeCert.getCmsName();
        String ret = null;
	    try {
		    ret = (String) invokeWithObjectResult(command, inNames, inValues);
		    status = Agent.Status.Ok;
        } catch (CIMException e) {
	      	if (e.getID().startsWith("CIMCLIENT_ERR_TIMED_OUT")) {
		    	logger.info("WBEM TIMEOUT exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		    	status = Agent.Status.Timedout;
		    } else if (e.getID().startsWith("CIM_ERR_NOT_SUPPORTED")) {
		        logger.info("WBEM BADWBEM exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		        status = Agent.Status.BadWbem;
		    } else if (e.getID().startsWith("CIMCLIENT_ERR_CONNECTION_FAILED")) {
		        logger.info("WBEM BADWBEM exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		        status = Agent.Status.BadWbem;
		    } else if (e.getID().startsWith("CIM_ERR_INVALID_NAMESPACE")
		    	|| e.getID().startsWith("CIM_ERR_INVALID_PARAMETER")
		    	|| e.getID().startsWith("CIM_ERR_NOT_FOUND")
		    	|| e.getID().startsWith("CIM_ERR_METHOD_NOT_FOUND")
		    	|| e.getID().startsWith("CIM_ERR_METHOD_NOT_AVAILABLE")) {
		    	logger.info("WBEM BADPROVIDER exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		    	status = Agent.Status.BadProvider;
		    } else if (e.getID().startsWith("CIM_ERR_ACCESS_DENIED"))  {
		    	logger.info("WBEM NOLOGIN exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		    	status = Agent.Status.NoLogin;
		    } else if (e.getID().startsWith("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED") 
		    			|| e.getID().startsWith("CIMCLIENT_ERR_HTTP_ERROR")
		    			|| (e.getMessage().indexOf("No trusted certificate found") >= 0) ) {
		    	logger.info("WBEM NOCERT exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		    	status = Agent.Status.NoCert;
		    } else if (e.getID().startsWith("CIM_ERR_FAILED")) {
		        logger.info("WBEM FAILED exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage());
		        status = Agent.Status.Failed;
		    } else {
                logger.warning("WBEM unknown exception " + e + ", hostname=" + wbemHostName + " message=" + e.getMessage() + " return=" + ret);
		    	status = Agent.Status.Other;
		    }	    	    	
        } catch (Exception e) {
            status = Agent.Status.Exception;                    
        }
        return status;
    }

	/**
	 * Call after invocation is over; closes the open connection.
	 * @return success. If connection was already closed, return false.
	 */
	public boolean close() 
	{
	    try {
	        // myAgent is cleared only when agent.close() succeeds. If close throws, the connection
	        // still counts as open.
	        CIMClient agent = myAgent;
	        if (agent == null) 
	            return false;
	        agent.close();
	        myAgent = null;  // mark as closed
	        return true;
	    } catch(Exception e) {
	        logger.info("WBEM closing connection failed with " + e);
	        return false;
	    }
	}
}
