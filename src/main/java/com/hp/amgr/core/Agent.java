/*
 * Tracks one host's management agent: its last known Status, the channel used to reach it, the
 * rules taught to it and the messages queued for it. The status-changing calls (collectStatus,
 * exchangeCert, start, connect and sendAgentWbem) each overwrite the shared status field and
 * return it, so getStatus reports whichever of them finished last. teachAgent records rules and
 * forwards them through sendAgent. sendAgent routes each call by the channel type chosen earlier
 * with setAgentChannelType: WBEM calls go straight out over a host connection, and BACK calls are
 * queued as Message objects.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.AgentConnection;
import com.hp.amgr.io.AgentExchangeCert;
import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.util.Ukey;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class Agent {

	static Logger logger = Logger.getLogger("am.agent");
	static final String SIMPROTOCOL = "wbem";

	/**
	 * Holds one command with parallel name and value arrays, where index i of parmNames pairs with
	 * index i of parmValues.
	 */
	class Message {
		String command = null;
		String[] parmNames = null;
		String[] parmValues = null;
		Message(String cmd, String[] pNams, String[] pVals) {
			command = cmd; parmNames = pNams; parmValues = pVals;
		}
		String getCommand() { return command; }
		String[] getParmNames() { return parmNames; }
		String[] getParmValues() { return parmValues; }
	}

	public enum ChannelType {
		UNK ("Unknown"),
		WBEM ("WBEM"),
		FRONT ("Front"),
		BACK ("Back");
		
		private String label;
		ChannelType(String l) { label = l; }
		public String getLabel() { return label; }
	}

	/**
	 * Stays UNK until setAgentChannelType matches a label; while it is UNK, sendAgent only logs a
	 * warning and sends nothing.
	 */
	ChannelType agentChannelType = ChannelType.UNK;

	public ChannelType getChannelType() { return agentChannelType; }
	
	/**
	 * Comparison is exact and case-sensitive, so "WBEM" counts as unknown. The label "*" leaves
	 * the current channel unchanged without a warning, and any other unmatched label is logged but
	 * also leaves the channel unchanged.
	 */
	public void setAgentChannelType(String type) {
		if (type.equals("wbem")) agentChannelType = ChannelType.WBEM;
		else if (type.equals("front")) agentChannelType = ChannelType.FRONT;
		else if (type.equals("back")) agentChannelType = ChannelType.BACK;
		else if (!type.equals("*"))
			logger.warning("unknown agent type "+type+" from "+getName());
	}

	public enum Status {
		Unknown,  // we've never talked to it
		Other,    // agent-defined
		NoContact,  // non-existant, deleted, inaccessible
		Timedout,  // wedged
		NotInstalled,  // host available, but package not installed
		NoCert,  // certificate needed but not available
		NotRunning,  // package exists but is not running
		NoLogin,  // credentials not available
		Disconnected,  // not able to communicate, but registered
		NoKnownConnection,  // no connectivity established yet - initial state
		Connected, // server started and connected
		Failed, // operation failed
		Exception,  // threw an exception during processing
		BadWbem, // unable to connect to wbem
		BadProvider, // mal-functioning provider
		Ok  // everything's fine
	}
	
	Status status = Status.Unknown;

	Host host = null;
	transient Vector<Message> messages = new Vector<Message>();

    // this holds the taught rules for this host
	transient Map<Ukey, MatchableRules> taughtRules = 
		new Hashtable<Ukey, MatchableRules>();

	public Agent(Host h) { host = h; }

	private String getName() { return host.getName(); }

	public Status getStatus() { return status; }
	
	public Status collectStatus() {
			AgentStatusRetriever asr = new AgentStatusRetriever(30);
		try {
			// Pauses the calling thread for two seconds before querying; an interrupted sleep
			// falls into the catch, which sets status to Exception.
			java.lang.Thread.currentThread().sleep(2000);
			logger.info("engine "+getName()+" get agent status");
			status = asr.retrieveAgentStatus(getName());
			logger.info("engine "+getName()+" got agent status "+status);
		} catch (Exception e) {
			logger.warning("engine "+getName()+" simssh failure, exception: "+e);
			status = Status.Exception;
		}
		return status;
	}

    	// exchangeCert exchanges cert with remote target
	public Status exchangeCert() { 
			AgentExchangeCert aec = new AgentExchangeCert(30);
		try {
			// Uses the same two-second pause and exception handling as collectStatus.
			java.lang.Thread.currentThread().sleep(2000);
			logger.info("engine "+getName()+" exchange");
			status = aec.exchangeCertificate(getName());
			logger.info("engine "+getName()+" exchange  got "+status);
		} catch (Exception e) {
			logger.warning("engine "+getName()+" simssh failure, exception: "+e);
			status = Status.Exception;
		}
		return status;
	}

	public Status start() { // start the remote target agent
		status = sendAgentWbem("start",null,null);
		return status;
	}

	public Status connect() {
		// The names pair by index with the values below, and both values are read from the core
		// properties.
		String[] parmNames = { "server", "port" };
		String[] parmValues = new String[2];

		// hostname
		parmValues[0] = Properties.getProperties().getProperty("core.hostname");
		// SSL port
		parmValues[1] = Properties.getProperties().getProperty("core.agent.port.ssl");

		status = sendAgentWbem("connect",parmNames,parmValues);
		return status;
	}

	public void teachAgent(MatchableRules matchableRules) {
		// Stored under the rules' ukey before encoding, replacing any earlier rules with the same
		// key; they stay stored even when the type checks below match neither subclass and nothing
		// is sent.
		taughtRules.put(matchableRules.getUkey(), matchableRules);

		String encoding = matchableRules.encode();
		logger.info("sending "+getName()+" rules "+matchableRules.getFingerprint()+" esize="+encoding.length()+" mdepth="+matchableRules.getDepth());
		String methodName = null;

		if (matchableRules instanceof PackageRules) {
			methodName = "defineMatchablePackage";
		} else if (matchableRules instanceof TemplateRules) {
			methodName = "defineMatchableTemplate";
		}
		else {
			logger.severe("unknown matchable type");
		}

		if (methodName != null) {
			sendAgent(methodName,
				new String[] { "ukey", "encoding" },
				new String[] { matchableRules.getUkey().toString(), encoding });
		}
	}

	public Status sendAgentWbem(String command, String[] parmNames, String[] parmValues) {
			AgentConnection ac = null;
		try {
			ac = host.connectWbemProvider();
			
			// The provider's reply becomes this agent's status, and it is overwritten below only
			// if closing fails or an exception is thrown.
			status = ac.invoke(command, parmNames, parmValues);
			logger.info("sendAgentWbem "+getName()+" invoke got "+status);
			// When close fails, close is tried once more and ac is then nulled so the finally
			// block skips another close. The result is reported as Failed whatever invoke
			// returned.
			if (!ac.close()) {
				// close failed: close again and drop the connection
				ac.close();
				ac = null;
				logger.info("engine "+getName()+" exit");
				status = Status.Failed;
				return status;
			}

		} catch (Exception e) {
			logger.info("sendAgentWbem "+getName()+" caught "+e);
			status = Status.Exception;
		}
		finally {
			if (ac != null)
				ac.close();
		}

		return status;
	}

	public void sendAgent(String command, String[] parmNames, String[] parmValues) {
		ChannelType channelType = getChannelType();

		// for printout
		String s = command;
		// Builds a log line such as "connect server=h port=p", so parmValues must be at least as
		// long as parmNames.
		for (int i = 0; i < parmNames.length; i++)
			s += " "+parmNames[i]+"="+parmValues[i];
		logger.info("send via "+channelType+" to "+getName()+": "+s);

		switch (channelType) {
			case WBEM:
                sendAgentWbem(command, parmNames, parmValues);
				break;
			case FRONT:
				assert false: "front channel not implemented";
				break;
			case BACK:
				// The back channel only appends the message to messages; this method sends nothing
				// for it.
				messages.add(new Message(command,parmNames,parmValues));
				break;
			default:
				logger.warning(getName()+" unknown channel type: "+channelType);
		}
	}

}
