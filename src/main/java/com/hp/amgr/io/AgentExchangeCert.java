package com.hp.amgr.io;

import com.hp.amgr.core.Agent;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

/**
 * Exchange agent certificate with server over SSH.
 */
public class AgentExchangeCert extends AmgrRemoteExec {
    static Logger logger = Logger.getLogger("exch");
    /**
     * Read once when the class loads. An empty value makes getCertInput throw.
     */
    static String cmsName = SimSslUtil.getCmsName();
    public static String getCmsName() { return cmsName; }
    
    public AgentExchangeCert(int timeout_s) {
    	super(timeout_s);
    }
    
    /**
     * The stream must support mark/reset, as the BufferedInputStream wrappers here do. One byte is
     * peeked and pushed back, and the call blocks until a byte or end of stream arrives.
     */
    protected boolean isEOF (InputStream in) throws IOException {
    	
		in.mark(2);
    	int v = in.read();
    	if ( v == -1 )
    		return true;
    	else {
    		in.reset();
    		return false;
    	}
    }	
    
    /**
     * Certificate exchange; also adds the received agent certificate to the trust store.
     * <p>
     * Return types:
     * <li> Ok = certificate was received and exit code is 0.
     * <li> NotInstalled = 1 or 127 returned from channel status.
     * <li> Failed = other non-zero channel status.
     * <li> Failed = exit code 0 but no content from agent_config.
     * <li> Failed = channel error or security exception.
     * <li> Timedout = "timeout:" at connect time, or channel not opened.
     * <li> NoLogin = no session, or other exception at connect time.
     */
    public Agent.Status exchangeCertificate(String system_name) throws IOException {
    
		Agent.Status status = Agent.Status.Unknown;
        String cmd = "/opt/amgr/bin/agent_config -a";
        // A missing session is reported as NoLogin before anything is connected.
        Session session = SimSshWrapper.getSshSession(system_name, "root");        
        if (session == null ) {
        	return Agent.Status.NoLogin;
        }
        ByteArrayInputStream bin = getCertInput();	
                
        Channel channel = null; 
        InputStream channelIn;
        try {
        	session.connect(myTimeoutMilli);
        	channelIn = null;
        } catch (JSchException connectEx) {
            String msg = connectEx.getMessage();
        	logger.info(msg);
        	// A connect failure is classified only by its message prefix: "timeout:" is Timedout,
        	// and anything else is NoLogin.
        	if ( msg.startsWith("timeout:") ) {
        		status = Agent.Status.Timedout;
        	} else {
	        	status = Agent.Status.NoLogin;
        	}
        	return status;
		}
        
        try {
        	try {
        		channel = session.openChannel("exec");
        		((ChannelExec) channel).setCommand(cmd);
        		// Both streams are attached before channel.connect(), which starts the remote
        		// command.
        		channel.setInputStream(bin);             
        		// discard stderr
        		channel.setExtOutputStream(new NullOutputStream());
        		channelIn = channel.getInputStream();
        		channelIn = new BufferedInputStream(channelIn, 1024);
        		channel.connect(myTimeoutMilli);
        	} catch (JSchException channelEx) {
                String msg = channelEx.getMessage();
	        	logger.info(msg);
	        	if ( msg.startsWith("channel is not opened.") ) {
	        		status = Agent.Status.Timedout;
	        	} else {
		        	status = Agent.Status.Failed;
	        	}
	        	return status;
	        }
        	
			// The EOF result is kept, because exit code 0 with no output still counts as Failed.
			boolean is_eof = isEOF(channelIn);
    		if (!is_eof) {
    		
    			// Store the received agent certificate, then drain the rest of the output.
    			SecureSocketLayerUtil.addStreamCertToAgentTrustStore(system_name, channelIn);
    			// The output is drained so the command can finish and the channel can close before
    			// its exit status is read.
    			while (channelIn.read() >= 0)
    				;
			}

	        // Obtain completion value, and draw conclusions.
	        SimSshWrapper.waitForChannelClose(channel, 0);
	        int code = channel.getExitStatus();
    		if (code != 0) {
	            logger.info("agent exchange returned code=" + code);
	            // Codes 1 and 127 both mean NotInstalled. 127 is the shell's command-not-found
	            // code.
	            if ( code == 1 ) {
	            	status = Agent.Status.NotInstalled;
	            } else if ( code == 127 ) {
	            	status = Agent.Status.NotInstalled;
	            } else {
	            	status = Agent.Status.Failed;
	            }
        	} else {
        		// code is 0
	            status = is_eof? Agent.Status.Failed: Agent.Status.Ok;
        	}
                
		} catch (GeneralSecurityException securityEx) {
            logger.info(securityEx.getClass().getName() + ": " + securityEx.toString());
        	status = Agent.Status.Failed;
        	return status;
        } finally {
			// The finally block also runs for the early returns above, releasing stream, channel
			// and session in that order.
			if ( channelIn != null )
				channelIn.close();
        	if ( channel != null ) 
        		channel.disconnect();
        	if ( session != null ) 
        		session.disconnect();
        } 
        return status;
	}
      
	/** Follows contract of invokeRemoteSsh */
	RuntimeException doAction (String system_name, Channel ch, InputStream in, OutputStream out, OutputStream err) throws IOException, GeneralSecurityException {
		 
		 InputStream channelIn = ch.getInputStream();
		 channelIn = new BufferedInputStream(channelIn, 1024);
    		
			boolean is_eof;
			is_eof = isEOF (channelIn);
    		if (!is_eof) {
    		
    			// Store the received agent certificate, then drain the rest of the output.
    			SecureSocketLayerUtil.addStreamCertToAgentTrustStore(system_name, channelIn);
    			while (channelIn.read() >= 0)
    				;
    			return null;
			} else
				return new RuntimeException("Did not receive an agent certificate.");
	}
    
    /**
     * Call the agent_config command over SSH, passing the CMS host name
     * and certificate on its input.
     * @return the exit code of the remote invocation.
     */
    public int exchangeCertificateIntCode(String system_name, OutputStream stderr_rec) 
							throws IOException, GeneralSecurityException {
	    String cmd = "/opt/amgr/bin/agent_config -a";
	    ByteArrayInputStream bin = getCertInput();					
	    return invokeRemoteSsh(system_name, cmd, bin, null, stderr_rec);
    }
	
	/**
	 * Shared routine.
	 * @return Throws an IO exception if cannot construct a readable input stream.
	 */
    ByteArrayInputStream getCertInput() throws IOException {
        // This is what we will pass into command
        if ( cmsName.length() == 0) {
        	throw new IOException("CMS host name file "
        							+ SimSslUtil.getCmsNamePath()
        							+ " is not readable or does not contain a host name.");
        }
        
        // The input layout is the CMS host name in ISO-8859-1, a newline, then the raw bytes of
        // cms_cert.pem. For example, the name "cms1" gives a 5-byte header before the certificate.
        // The 2048-byte initial buffer grows as needed.
        ByteArrayOutputStream joined_stream = new ByteArrayOutputStream(2048);
        joined_stream.write(cmsName.getBytes("ISO-8859-1"));
        joined_stream.write('\n');

        String cms_cert_path;
        FileInputStream in = null;
        // The directory path is joined without a separator, so it must already end with one.
        cms_cert_path = SimSslUtil.getAdSslDirectoryPath().concat("cms_cert.pem");
        
        try {
        	in = new FileInputStream(cms_cert_path);
		    while (true) {
		        int r = in.read();
		        if (r == -1)
		            break;
		        joined_stream.write(r);
		    }
		} catch (IOException e) {
			// The original exception is replaced, and only the path is reported.
			throw new IOException("CMS certificate at path "
									+ cms_cert_path
									+ " is not readable.");
		} finally {
			if (in != null) 
				in.close();
		}

        return new ByteArrayInputStream(joined_stream.toByteArray());
	}
}
