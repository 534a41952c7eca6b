/*
 * Command-line tool and helper that runs fixed agent commands as root on a remote host over an SSH
 * exec channel, and prints a message picked from the exit code and the captured stderr. start
 * reads the action from args[0] and the host from args[1]. Most actions go through
 * invokeRemoteSsh, which connects, attaches the caller's streams, lets doAction interact, waits
 * for the channel to close and returns the exit code. Connection failures become IOExceptions with
 * readable text, and a missing session becomes a GeneralSecurityException. Failing CLI actions end
 * in System.exit: the remote code, 2 for a local exception, 3 for bad usage.
 */
package com.hp.amgr.io;

import com.hp.amgr.core.Host;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Agent management client module.
 * Use SSH to work like mxagentconfig
 */
public class AmgrRemoteExec
{
    static Logger logger = Logger.getLogger("SshExec");
    /**
     * Milliseconds, applied to both the session connect and the channel connect.
     */
    int myTimeoutMilli = 0;

    /**
     * start uses 20 seconds, which gives 20000 here.
     */
    public AmgrRemoteExec(int timeout_s)
    {
        myTimeoutMilli = timeout_s * 1000;
    }

    /**
     * Any IOException from the lookup is replaced by a fixed message that does not keep the
     * original text; a null session becomes a GeneralSecurityException naming the system.
     */
    public static Session getSshSession(String system_name, String user_name) throws IOException, GeneralSecurityException {
        Session result = null;
        try {
        	result = SimSshWrapper.getSshSession(system_name, user_name);
        } catch (IOException ex) {
        	throw new IOException ("Cannot obtain HP SIM CMS root credential");
        }
        if (result == null) {
        	throw new GeneralSecurityException("mxagentconfig has not yet been run against system "+system_name+".");
        }
        return result;
    }
    
    /**
     * Returns the localized message of the throwable, or its string form when there is no message
     */
    public static String getDetailMsg(Throwable th)
    {
        // For example, an exception with a null or empty message yields its toString text instead.
        String msg = th.getLocalizedMessage();
        if (msg==null || msg.length()==0) msg = th.toString();
        return msg;
    }
    
    /**
     * Interactive I/O hook; the returned exception is thrown if the command exits with code 0
     */
    RuntimeException doAction(String system_name, Channel ch, InputStream in, OutputStream out, OutputStream err) throws IOException,GeneralSecurityException
    {
    	// This base version does no I/O and returns null, so invokeRemoteSsh only reports the exit
    	// code; the channel is already connected on entry and is closed only after this returns.
    	return null;
    }
    
    /**
     * Sends the users as the command's stdin, one per line; for ["a","bc"] the bytes are
     * "a\nbc\n". Output and stderr are discarded, and the remote exit code is returned.
     */
    public int pushWbemAccessList(Host target_host,
    		ArrayList<String> users) throws IOException,GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Iterator<String> itr = users.iterator();
        while (itr.hasNext()) {
            String s = itr.next();
            int len = s.length();
            // ByteArrayOutputStream.write keeps only the low eight bits of each char, so
            // characters above U+00FF are not sent intact.
            for (int indx = 0; indx < len; indx++) bytes.write(s.charAt(indx));
            // 10 is the newline byte that ends each user name.
            bytes.write(10);
        }
        ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
        String system_name = target_host.getName();
        String cmd = "/opt/amgr/bin/agent_config -pushWbemAccessList";
        return invokeRemoteSsh(system_name, cmd, input,new NullOutputStream(),new NullOutputStream());
    }

    /**
     * Handle the interactive I/O with the host 
     * @param system_name    the target system
     * @param cmd    SSH command to issue
     * @throws IOException
     */
    int invokeRemoteSsh(String system_name, String cmd, InputStream in, OutputStream out, OutputStream err) throws IOException,GeneralSecurityException
    {
        // This throws before any network activity if no session can be obtained.
        Session session = getSshSession(system_name,"root");
        Channel channel = null;
        String msg;
        
        // Handshake with the remote host
        try {
            session.connect(myTimeoutMilli);
        } catch (JSchException ex) {    // JSch only throw JSchException
            msg = ex.getMessage();
            // A message beginning with "timeout:" gets the timeout text; every other failure gets
            // the generic log-in text.
            if (msg.startsWith("timeout:")) {
                throw new IOException ("Remote log-in request timed out.");
            } else {
                throw new IOException ("Cannot log in system "+system_name+" remotely.");
            }
        }
        
        try
        {
            // Open channel
            try {
                channel = session.openChannel("exec");
                ((ChannelExec)channel).setCommand(cmd);

                // A null argument leaves that channel stream unset.
                if (in!=null) channel.setInputStream(in);
                if (out!=null) channel.setOutputStream(out);
                if (err!=null) channel.setExtOutputStream(err);

                // Connecting the channel starts the remote command.
                channel.connect(myTimeoutMilli);
            } catch (JSchException ex) {
                msg = ex.getMessage();
                // Only "channel is not opened." is reported as a command timeout.
                if (msg.startsWith("channel is not opened.")) {
                    throw new IOException ("Remote command timed out.");
                } else {
                    throw new IOException ("Cannot log in system "+system_name+" remotely.");
                }
            }
                                
            // doAction runs while the command is live; any exception it returns is held until the
            // exit code is known.
            RuntimeException deferred_exception = doAction(system_name,channel,in,out,err);

            // The exit status is read only after the channel has closed.
            SimSshWrapper.waitForChannelClose(channel, 0L);

            int code = channel.getExitStatus();
           
            // The deferred exception is thrown only on exit code 0; with a nonzero code the code
            // is returned and the exception is dropped.
            if (code == 0 && deferred_exception != null) {
                throw deferred_exception;
            } else {
                return code;
            }
        }
        finally {
            // Runs on every path after the channel block is entered, whether the method returns or
            // throws.
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }
    }

    /**
     * Code 0 prints nothing; codes 2, 3, 4 and the default first echo any captured stderr, then
     * print a one-line summary.
     */
    public void printResult(String action_name, ByteArrayOutputStream stderr_rec, int code, String hostname)
    {
        String err_str = stderr_rec.toString();
        switch (code)
        {
            case 0:
                break;
            case 4:
                if (err_str.length() > 0) {
                    System.out.print(err_str);
                }
                System.out.println("Agent certificate is missing on "+hostname+".");
                break;
            case 3:
                if (err_str.length() > 0) {
                    System.out.print(err_str);
                }
                System.out.println(action_name+" command was not recognized on "+hostname+".");
                break;
            case 2:
                if (err_str.length() > 0) {
                    System.out.print(err_str);
                }
                System.out.println(action_name+" failed on "+hostname+".");
                break;
            case 1:
                // The expired-password text is checked before "not found."; other code-1 errors
                // print only the raw stderr, with no summary line.
                if (err_str.indexOf("Your password has expired") >= 0) {
                    System.out.println("The password for User \"root\" has expired on "+hostname+".");
                } else if (err_str.indexOf("not found.") >= 0) {
                    System.out.println("Application Discovery agent is not installed on "+hostname+".");
                } else if (err_str.length() > 0) {
                    System.out.print(err_str);
                }
                break;
            // Without "not found." this case falls through to default, so 127 with empty stderr
            // prints "<action> failed with status code 127 on <host>."
            case 127:
                if (err_str.indexOf("not found.") >= 0) {
                    System.out.println("Application Discovery agent is not installed on "+hostname+".");
                    break;
                }
            default:
                if (err_str.length() > 0) {
                    System.out.print(err_str);
                }
                System.out.println(action_name+" failed with status code "+code+" on "+hostname+".");
                break;
        }
    }
    
    public static void start(String [] args)
    {
        int code = 0;
        // DecoupledOutputStream only flushes on close, so if the channel closes this stream,
        // System.out stays open.
        OutputStream console_out = new DecoupledOutputStream(System.out);
        // Remote stderr is collected in memory so printResult can search and echo it.
        ByteArrayOutputStream stderr_rec = new ByteArrayOutputStream();
        // Exits with 3 before args[1] is read, so a short argument list never reaches the index.
        if (args.length < 2) {
            System.exit(3);
        }
        String hostname = args[1];
        
        // Each branch needs an exact argument count; for example, "add host extra" falls to the
        // final else and exits with 3.
        if ("add".compareTo(args[0])==0 && args.length==2) {

            AgentExchangeCert my_exch = new AgentExchangeCert(20);
            try {
                code = my_exch.exchangeCertificateIntCode(hostname, stderr_rec);
                my_exch.printResult("Certificate exchange",stderr_rec, code, hostname);
                if (code != 0) System.exit(code);
            } catch (Exception ex) {
                System.out.println("Certificate exchange failed with message: "+ex.toString());
                System.exit(2);
            }
        } else if ("exchangefile".compareTo(args[0])==0 && args.length==3) {

            FileInputStream certfd = null;
            try {
                // Only "exchangefile" takes a third argument: a local certificate file path.
                certfd = new FileInputStream(args[2]);
            } catch (Exception ex) {
                System.out.println("Cannot read certificate file "+args[2]);
                System.exit(2);
            }
            // Call the shared code to extract and import the certificate to the data store
            try {
                // The open file stream is closed in the finally block below whether the import
                // succeeds or throws.
                SecureSocketLayerUtil.addStreamCertToAgentTrustStore(hostname, certfd);
            } catch (Exception ex) {
                System.out.println(getDetailMsg(ex));
                System.exit(2);
            } finally {
                if (certfd != null) {
                    try { certfd.close(); } catch (Exception ex2) {};
                }
            }
        } else if ("check".compareTo(args[0])==0 && args.length==2) {

            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                // Remote stdout goes straight to the console; stderr is recorded for the checks
                // below.
                code = exec.invokeRemoteSsh(hostname,"/opt/amgr/bin/agent_config -c", new NullInputStream(), console_out, stderr_rec);
                // Exit 1 or 127 with "not found." in stderr prints "Agent not installed" and
                // returns normally, skipping printResult and System.exit.
                if (code==1 || code==127) {
                    String err_str = stderr_rec.toString();
                    int pos;
                    if ((pos=err_str.indexOf("not found.")) >= 0) {
                        System.out.println("Agent not installed");
                        return;
                    }
                }
                exec.printResult("Agent status check",stderr_rec, code, hostname);
                if (code != 0) System.exit(code);
            } catch (Exception ex) {
                System.out.println("Agent status check failed with message: "+getDetailMsg(ex));
            System.exit(2);
            }
        } else if ("remove".compareTo(args[0])==0 && args.length==2) {

            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                // Same flow as "check", without the special not-found case.
                code = exec.invokeRemoteSsh(hostname,"/opt/amgr/bin/agent_config -r", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent trusted certificate removal",stderr_rec, code, hostname);
                if (code != 0) System.exit(code);
            } catch (Exception ex) {
                System.out.println("Agent status check failed with message: "+getDetailMsg(ex));
                System.exit(2);
            }
        } else if ("start".compareTo(args[0])==0 && args.length==2) {

            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname,"/opt/amgr/bin/agent_config -start", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent start",stderr_rec, code, hostname);
                if (code != 0) System.exit(code);
            } catch (Exception ex) {
                System.out.println("Agent start command failed with message: "+getDetailMsg(ex));
                System.exit(2);
            }
        } else if ("stop".compareTo(args[0])==0 && args.length==2) {

            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname,"/opt/amgr/bin/agent_config -stop", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent stop",stderr_rec, code, hostname);
                if (code != 0) System.exit(code);
            } catch (Exception ex) {
                System.out.println("Agent stop command failed with message: "+getDetailMsg(ex));
                System.exit(2);
            }
        } else {
            // An unknown action, or a known action with the wrong argument count, exits with 3.
            System.exit(3);
        }
    }

    public static void main(String [] args)
    {
        start(args);
    }


}
