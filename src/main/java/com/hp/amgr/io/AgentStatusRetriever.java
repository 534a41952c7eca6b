/*
 * Runs a fixed status command as root on a remote system over an SSH exec channel, and turns its
 * output and exit code into an Agent.Status value. If the connection fails, the status comes from
 * the prefix of the JSch exception message: Timedout, NoLogin or NoContact. Otherwise each output
 * line is matched by prefix, and a later match overwrites an earlier one. A "server.name=" line is
 * kept for getReportedServerName, and a nonzero exit code forces NotInstalled. The reported name
 * is instance state that each call resets, so read it after retrieveAgentStatus on the same
 * instance.
 */
package com.hp.amgr.io;

import com.hp.amgr.core.Agent;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Agent and certificate status check. This method returns a multi-state status.
 */
public class AgentStatusRetriever {
	
	static Logger logger = Logger.getLogger("am.ssh");
    /**
     * Milliseconds, used as the timeout for both the session connect and the channel connect.
     */
    protected int myTimeoutMilli = 0;
    static final String serverNamePrefix="server.name=";
    protected String reportedServerName = "";
 
    /**
     * Converts seconds to milliseconds, so 20 gives 20000; values above 2147483 seconds overflow
     * int.
     */
    public AgentStatusRetriever(int timeout_s)
    {
    	myTimeoutMilli = timeout_s * 1000;
    }

    /**
     * Empty unless the latest retrieveAgentStatus call read a "server.name=" line.
     */
    public String getReportedServerName() {
    	return reportedServerName;
    }
    
    /**
     * Returns Unknown when the command exits with 0 but prints no recognized line; a null session
     * gives NoLogin before any network attempt.
     */
    public Agent.Status retrieveAgentStatus(String system_name) throws IOException
    {
        Agent.Status status = Agent.Status.Unknown;
        String cmd = "/opt/amgr/bin/agent_config -c";
        // Cleared first so a name from an earlier call is not reported, even when this call
        // returns early on a connection failure.
        reportedServerName = "";
        final Session session = SimSshWrapper.getSshSession(system_name,"root");
        if (session == null) return Agent.Status.NoLogin;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        Channel channel = null;
        try {
            session.connect(myTimeoutMilli);
        } catch (JSchException ex) {    // JSch only throw JSchException
            String msg = ex.getMessage();
            // For example, a message beginning with "timeout:" maps to Timedout; any message
            // without either prefix maps to NoContact.
            if (msg.startsWith("timeout:")) {
            	status = Agent.Status.Timedout;
            } else if (msg.startsWith("UnknownHostKey:")) {
            	status = Agent.Status.NoLogin;
            } else {
            	status = Agent.Status.NoContact;
            }
        	logger.info(msg);
        	return status;
        }
        
        // From here on, the finally block disconnects the channel and session on every exit,
        // including the early return on a channel error.
        try
        {
            // Open channel
            try {
                channel = session.openChannel("exec");
                ((ChannelExec)channel).setCommand(cmd);

                // No data is exchanged.  Create fake endpoints
                channel.setInputStream(new NullInputStream());
                // Stdin is empty and stderr is discarded, so only standard output reaches the
                // parser below.
                channel.setExtOutputStream(new NullOutputStream());

                in  = channel.getInputStream();
                // The input stream is requested before connecting, so the command's output is
                // captured from its start.
                channel.connect(myTimeoutMilli);
            } catch (JSchException ex) {
                String msg = ex.getMessage();
                // Only a message starting with "channel is not opened." counts as Timedout here.
                if (msg.startsWith("channel is not opened.")) {
                	status = Agent.Status.Timedout;
                } else {
                	status = Agent.Status.NoContact;
                }
            	logger.info(msg);
            	return status;
            }
                                
            // Parse the status lines reported by the remote command; the last match wins.
        	isr = new InputStreamReader(in);
        	br = new BufferedReader(isr);
            int lineno = 0;
            String line = null;
            while (true) {
            	line = br.readLine();
            	if (line == null) {
            		break;
            	}
            	lineno++;
            	logger.info("["+lineno+"]"+line);
            	// Every line is tested, so output "Agent not running" followed by "Connected"
            	// yields Connected.
            	if (line.startsWith("Agent not installed")) {
            		status = Agent.Status.NotInstalled;
            	} else if (line.startsWith("Agent not running")) {
            		status = Agent.Status.NotRunning;
            	} else if (line.startsWith("No agent certificate")) {
            		status = Agent.Status.NoCert;
            	} else if (line.startsWith("No known connection")) {
            		status = Agent.Status.NoKnownConnection;
            	} else if (line.startsWith("Disconnected")) {
            		status = Agent.Status.Disconnected;
            	} else if (line.startsWith("Connected")) {
            		status = Agent.Status.Connected;
            	} else if (line.startsWith(serverNamePrefix)) {
            		// Keeps the text after the prefix, so "server.name=cms01" stores "cms01"; a
            		// later such line replaces it.
            		reportedServerName = line.substring(serverNamePrefix.length());
            	}
            }
            // Waits for the channel to close so the exit status below has arrived.
            SimSshWrapper.waitForChannelClose(channel, 0L);

            // JSch reports -1 when no exit status was received, and that also counts as nonzero
            // here.
            int code = channel.getExitStatus();
            if (code != 0) {
            	logger.info("agent status query returned code="+code);
            	status = Agent.Status.NotInstalled;
            }
        }
        catch (IOException ex) {
        	// A read failure gives NoContact; the finally block still releases the channel and
        	// session.
        	String msg = ex.getMessage();
        	logger.info(msg);
        	status = Agent.Status.NoContact;
        	return status;
        	
        }
        finally {
            if (channel != null) {
            	channel.disconnect();
            }
            if (session != null) {
            	session.disconnect();
            }
        }
        return status;
    }
    
}
