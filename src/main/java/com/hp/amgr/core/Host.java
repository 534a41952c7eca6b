package com.hp.amgr.core;

import com.hp.amgr.io.AgentConnection;
import com.hp.amgr.io.AgentExchangeCert;
import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.io.AmgrRemoteExec;
import com.hp.amgr.io.SimPasswordRetriever;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

////
//// Class Host
////
//// The Host represents an instrumented host system.
////
//// The Host is updated as follows:
//// 1.)  The Host is created (and associated with the Data)
//// 2.)  The Host.messageStart is called before calling each of the
////      Host.addProcess or Host.addPackage.
//// 3.)  The Host.messageEnd is called when no more of the messages
////      are provided.
////
public class Host extends Entity
	implements Eventable, Remotable 
{
	//////////////
	// CONSTANTS
	//////////////

	// the prefix of host ukeys
	private final static String UKEYPREFIX = "ho:";

	// WBEM protocol
    final static String PROTOCOL = "wbem";

	// logging facility
	static Logger logger = Logger.getLogger("am.host");

	//////////////
	// VARIABLES
	//////////////

	// host
	transient Agent agent = null;
	// packages and processes of the previous, current and new message
	transient List<Package> packagesOld = new Vector<Package>();
	transient List<Package> packagesSame = new Vector<Package>();
	transient List<Package> packagesNew = new Vector<Package>();
	transient Map<Package,Long> packagesNewInstallTime = new Hashtable<Package,Long>();
	transient List<Process> processesOld = new Vector<Process>();
	transient List<Process> processesSame = new Vector<Process>();
	transient List<Process> processesNew = new Vector<Process>();
	// installed applications
	transient Map<Ukey,Ukey> iApps = new Hashtable<Ukey,Ukey>();
	/**
	 * -1 means not counted yet. The same holds for the other counts initialised to -1.
	 */
	int installedApplicationCount = -1;
	// running applications
	transient Map<Ukey,Ukey> rApps = new Hashtable<Ukey,Ukey>();
	int runningApplicationCount = -1;
	transient RunningApplication debrisApp = null;
	transient RunningApplication systemApp = null;
	transient Hashtable<String,String> users = new Hashtable<String,String>();
	int userCount = -1;
	int processCount = 0;
	int debrisCount = 0;
	int systemCount = 0;
	static transient CandidateComparator candidateComparator = new CandidateComparator();
	
	// host lifetime states
	public static enum HostState {
		WBEMWARN("Wbem Warning"), UNK("Unknown"), NEW("New"),
		INSTALLED("Installed"), PENDINGUP("Pending up"),
		UP("Up"), NOTOURAGENT("Not our agent"), OFF("Off"), PENDINGQUERY( "Pending agent query"),
		PENDINGCERTIFY( "Pending certificates"), PENDINGSTART( "Pending startup"),
		NOCONNECT( "No connection"), NOTINSTALLED( "Not installed"), TIMEDOUT("Timedout");
		private String label;
		HostState(String text) { label = text; }
		public String getLabel() { return label; }
	}

	// WBEM state
	public static enum WbemState {
		UNK("Unknown"), OK("OK"), ABN("Abnormal");
		private String label;
		WbemState(String text) { label = text; }
		public String getLabel() { return label; }
	}
	
	// the host lifetime state
	HostState hostState = HostState.UNK;
	WbemState wbemState = WbemState.UNK;
	boolean enableVisible = true;
	
	//
	// Connect to the WBEM provider of the host.  We return the
	// connection to the caller so that they can shut it down
	// themselves.
	//
	public AgentConnection connectWbemProvider() throws IOException {
		Exception saved_exception = null;
		try {
			// read properties
			Properties properties = Properties.getProperties();
			// get data
			int wbem_timeout_milli = properties.getPropertyInt( "core.WbemReadTimeoutMilli" );
			// get the SIM password retriever
			String host_name = getName();
            SimPasswordRetriever spr =  new SimPasswordRetriever( PROTOCOL, host_name);
			// run it
			spr.performRetrieval();
			// pick up the user and passwords returned
			String[] user_list = spr.getUsername();
			String[] pass_list = spr.getPassword();
			// all done
			spr.destroyHandler();
			// one user and one password at a time
			String[] one_user = new String[1];
			String[] one_pass = new String[1];
			// get two connections
			AgentConnection ac_user = new AgentConnection( wbem_timeout_milli );
			AgentConnection ac_cert = new AgentConnection( wbem_timeout_milli );
			// we give one try, and one more after an ACL push
			int recovery = 1;
			// This loop runs at most twice. The first pass runs with recovery 1. Only a successful
			// ACL push decrements recovery and continues, so the second pass runs with 0 and can
			// only fall through to the final break.
			while (recovery >= 0) {
				// list of logons
				ArrayList<String> logon_users = new ArrayList<String>();
				// try the certificate first
				try {
					// do it, both warnings and hard failures throw exceptions
					ac_cert.connect( host_name );
					// synchronized?
					wbemState = WbemState.OK;
					// all done, good
					return ac_cert;
				}
				catch (Exception e1) {
					saved_exception = e1;
					// no go, if we failed for hard reason stop the
					// loop right here, otherwise continue
					if (ac_cert.isPermanentFailure(e1)) {
						// bad!
						recovery = 0;
						// This break leaves the outer while loop, skipping the user/password
						// logons and the ACL push.
						break;
					}
					// add in a possible legit user name
					String username = ac_cert.getNotAuthorizedUserName(e1);
					if (username != null) {
						logon_users.add( username );
					}
				}
				// loop over all usernames and passwords
				int indx = 0;
				// The break at the top handles an empty user list. pass_list is read at the same
				// index, so it must be at least as long as user_list.
				do {
					// any more data?
					if (indx >= user_list.length) {
						break;
					}
					// set them in the lists
					one_user[0] = user_list[indx];
					one_pass[0] = pass_list[indx];
					// try it
					try {
						// do it, permanent failures throw exceptions
						ac_user.connect( host_name, true, one_user, one_pass );
						// synchronized?
						wbemState = WbemState.OK;
						// all done, good
						return ac_user;
					}
					catch (Exception e2) {
						// no go, if we failed for hard reason stop the
						// loop right here, otherwise we move on
						if (ac_user.isPermanentFailure(e2)) {
							recovery = 0;
							// This break leaves only the inner loop. With recovery at 0 there is
							// no push, and the outer loop ends at the final break.
							break;
						}
						// add in a possible legit user name
						String username = ac_user.getNotAuthorizedUserName(e2);
						if (username != null) {
							logon_users.add( username );
						}
					}
					// next please
					indx++;
				} while (true);
				// if it did not fail hard on the last pass, push the
				// WBEM access list for the refused users to the host
				// and try again
				if (recovery == 1) {
					long curtime = System.currentTimeMillis();
					boolean perform_push = false;
					synchronized(this) {
						// A push is allowed at most once per PUSHADIDINTERVAL (180000 ms). The
						// field starts at 0, so the first push is always allowed.
						perform_push = (curtime >= (lastWbemAclPushMilli + PUSHADIDINTERVAL));
					}
					// only every three minutes, to limit the number of
					// ACL pushes to the host
					if (perform_push && logon_users.size() > 0) {
						lastWbemAclPushMilli = curtime;
						// do the push now
						int code = 0;
						try {
							// get a channel, 1/4 minute wait is plenty
							// for the tasks we're doing
							AmgrRemoteExec ssh_exec = new AmgrRemoteExec( 15 );
                            code = ssh_exec.pushWbemAccessList(this, logon_users);
						}
						catch (Exception e2) {
							// log the failure
							String message = "WBEM acl push fails for system " +
								host_name + " : " + e2.toString();
							logger.info( message );
							// A failed or refused push ends the logon attempt with an IOException.
							// The catch below then marks WBEM as abnormal.
							throw new IOException(message);
						}
						if (code != 0) {
							// log the failure
							String message = "WBEM acl push for system " +
								host_name + "failed with status code " + code;
							logger.info( message );
							throw new IOException(message);
						}
						//
						// looping again will re-try the certificate login
						// and all user/password pairs
						//
						recovery--;
						continue;
					}
				}
				// we're done
				break;
			}
			// At least do not wipe out the initial error message
			String message = "WBEM logon fails for system " + host_name +
				" with " + user_list.length + " HPSIM recorded users";
			// Only the certificate failure is saved. Failures of the user/password logons are not
			// chained. The RuntimeException reaches the caller unchecked, and both catch blocks
			// below set ABN.
			if (saved_exception != null) {
				logger.warning( "WBEM exception:" + saved_exception.toString() );
				throw new RuntimeException( message, saved_exception );
			}
			// no exception to add on
			throw new IOException( message );
		}
		catch (IOException e) {
			// synchronized?
			wbemState = WbemState.ABN;
			// refuse the communication
			throw e;
		}
		catch (RuntimeException e) {
			// synchronized?
			wbemState = WbemState.ABN;
			// refuse the communication
			throw e;
		}
	}

	/**
	 * Values of the host data attribute kept in SIM.
	 */
    public static enum SimHostDataAttr {
		IGNORE(""), TRUE("true"), FALSE("false");
		private String value = null;
		SimHostDataAttr(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * The host data attribute currently set on this host in SIM.
	 */
	SimHostDataAttr simHostDataAttr = SimHostDataAttr.IGNORE;
	/** the reason code representing error to be shown for this host,
	 * 0 means no error. */
	int myStateReasonCode = 0;
	
    /**
     * Report the SIM host data attribute.
     * @return  The SIM host data attribute.
     */
    public SimHostDataAttr getSimHostDataAttr() {
    	return simHostDataAttr;
    }
    
    /**
     * Derive the SIM host data attribute from the host state.
     * @return  The SIM host data attribute.
     */
    public SimHostDataAttr getNewSimHostDataAttr() {
        // UNK and NEW map to IGNORE, UP maps to TRUE, and every other state, including TIMEDOUT,
        // maps to FALSE.
        switch(hostState) {
        case UNK:
        case NEW:
			return SimHostDataAttr.IGNORE;
        case UP:
			return SimHostDataAttr.TRUE;
        }
        return SimHostDataAttr.FALSE;
    }
    
    /**
     * Sets the SIM host data attribute to the value for the current
     * state and sends it to SIM.
     */
    public void updateSimHostDataAttr() {
    	// get the old value
    	SimHostDataAttr oldSimHostDataAttr = simHostDataAttr;
    	// get the new value and confirm I want to do anything
    	SimHostDataAttr newSimHostDataAttr = getNewSimHostDataAttr();
    	// Changes between IGNORE and FALSE are only recorded locally. SIM is contacted only when
    	// TRUE is the old or new value.
    	if (newSimHostDataAttr != oldSimHostDataAttr) {
	    	if (oldSimHostDataAttr == SimHostDataAttr.IGNORE &&
	    		newSimHostDataAttr == SimHostDataAttr.FALSE) {
    			// no need to talk to SIM when defaults are
    			// unset, and defaults are default
	    		simHostDataAttr = newSimHostDataAttr;
	    		return;
	    	}
	    	if (oldSimHostDataAttr == SimHostDataAttr.FALSE &&
	    		newSimHostDataAttr == SimHostDataAttr.IGNORE) {
    			// no need to state defaults again when they
    			// are in fact defaulted
	    		simHostDataAttr = newSimHostDataAttr;
	    		return;
	    	}
	    	// tell SIM
	    	SimCommunicator simComInstance = SimCommunicator.getSimCommunicator();
	    	if (simComInstance != null) {
    			// try to do it
		    	simHostDataAttr = newSimHostDataAttr;
	    		boolean result = simComInstance.updateHostDataAttr( this );
	    		if (!result) {
		    		// restore the old value
			    	simHostDataAttr = oldSimHostDataAttr;
                    logger.warning("SIM node marking failed for " + getName());
	    		}
	    	}
	    	else {
                // Without a communicator the attribute is left unchanged, so the next call tries
                // again.
                logger.warning("no SimCommunicator");
	    	}
    	}
    }
    
	public long getLastTime() {
		return messageStartTime;
	}
	
    public boolean belongs(Ukey uk) {
        assert false : "implement me";
        return false;
    }
	
	///////////////////
	// private methods
	///////////////////

	static class Candidate {
		Process process;
		Matchable matchable;
		long binding;
		Candidate(Process process, Matchable matchable, long binding) {
			this.process = process;
			this.matchable = matchable;
			this.binding = binding;
		}
		public String getFingerprint() {
			return "{candidate binding=" + binding +
				" process=" + process.getFingerprint() +
				" matchable=" + matchable.getFingerprint() + "}";
		}
	}

	/**
	 * This sorts by binding in descending order. Equal bindings compare as 0, and Collections.sort
	 * is stable, so ties keep insertion order: running applications first, then templates, then
	 * old, same and new packages.
	 */
	static class CandidateComparator implements Comparator {
		CandidateComparator() { }
		public int compare(Object o1, Object o2) {
			Candidate c1 = (Candidate) o1;
			Candidate c2 = (Candidate) o2;
			// most binding is better, very simple
			if (c1.binding > c2.binding) { return -1; }
			if (c1.binding < c2.binding) { return 1; } 
			return 0;
		}
	}

	private Candidate findaddCandidate(Process proc, Matchable m, long binding) {
		return null;
	}

	//////////////////////
	// public inner types
	//////////////////////

	// The possible states of the agent
	public static enum AgentState {
		UNK("Unknown"), OFF("Off"), KNOWN("Known"), OPEN("Open"), CONNECTED("Connected");
		private String label;
		AgentState(String text) { label = text; }
		public  String getLabel() { return label; }
	}

	// The possible sources of the agent form of input
	public static enum AgentSource {
		UNK("Unknown"), SIM("SIM"), AGENT("Agent"), MANUAL("Manual");
		private String label;
		AgentSource(String text) { label = text; }
		public  String getLabel() { return label; }
	}

	///////////////////
	// public methods
	///////////////////

	// Exposes states of host for UI
	public synchronized HostState getHostState() { 
		// The UI sees WBEMWARN whenever WBEM is not OK, including the initial UNK, until
		// connectWbemProvider succeeds. getHostStateString still reports the raw state.
		if (wbemState == WbemState.OK) {
			return hostState;
		}
		return HostState.WBEMWARN;
	}

    public synchronized String getHostStateString() { return hostState.getLabel(); }

    // Check if Host is connected to agent
    public synchronized boolean isConnected() {
    	return hostState == HostState.UP;
    }

	/**
	 * Retrieve the reason code of a failed connection.
	 * @return  The reason code, 0 unless the host has no connection.
	 */
	public synchronized int getStateReasonCode() {
		int resultReasonCode = 0;
		// The reason code is reported only while the host has no connection.
		if (hostState == HostState.NOCONNECT) {
			resultReasonCode = myStateReasonCode;
		}
		return resultReasonCode;
	}

	// return if this host should be visible
	public synchronized boolean isVisible() {
		// if visible has been disabled, then this is not visible
		if (!enableVisible) {
			return false;
		}
		// host is shown only when up or timed out
		switch(hostState) {
			case UP:
			case TIMEDOUT:
				return true;
		}
		return false;
	}

	public void setEnableVisible(boolean enableVisible) {
		this.enableVisible = enableVisible;
	}
	
	public boolean isEnableVisible() { return enableVisible; }

	private enum Context { open, closed }

	Context context = Context.closed;

	// the state of the agent
	private AgentState agentState = AgentState.UNK;
	// the source of the agent update
	private AgentSource agentSource = AgentSource.UNK;

	private boolean inMessage = false;
	private boolean processSeen = false;
	private boolean packageSeen = false;
	long messageStartTime = 0;
	long matchTime = 0;
	long packageModTime = 0;
	int agentVersion = 0;
	String ip = null;
	String hostType = "Server";
	String model = null;
	// number of processors
	int nProcessors = -1;
	// processor frequencies
	List processorFreqs = null;
	double cpuPct = -1.0;
	double cpuUserPct = -1.0;
	double cpuSysPct = -1.0;
	double cpuNicePct = -1.0;
	long totalVirtMem = -1;
	long totalRealMem = -1;
	long activeVirtMem = -1;
	long activeRealMem = -1;
	long physMem = -1;
	long ratePageIn = -1;
	long ratePageOut = -1;
	long ratePgSwapIn = -1;
	long ratePgSwapOut = -1;
	long rateSysCalls = -1;
	// platform
	Platform platform = null;
	// icap info
	Icap icap = null;
	// reads since construction
	transient RealInterval readInterval = new RealInterval();
	long readCount = 0;
	long readProcCount = 0;
	long readPackCount = 0;
	long readTotalSize = 0;
	long readAvgSize = 0;
	long readInterarrival = 0;
	// sequence number of the last agent message
	long seqno = 0;
	boolean packageWarmup = false;
	// package counts
	int pendingCount = 0;
	int completeCount = 0;
	int packageCount = 0;

	// procmap interval
	int procmapInterval = 0;
	
	// time of the last WBEM ACL push to this host
	transient long lastWbemAclPushMilli = 0;
	final static long PUSHADIDINTERVAL = 180000L;

	boolean detect = true;
	public boolean detect() { return detect; }
	public void setDetect(boolean detect) { this.detect = detect; }

	public AgentState getAgentState() { return agentState; }
	public String getAgentStateString() { return agentState.getLabel(); }

	public AgentSource getAgentSource() { return agentSource; }
	public void setAgentSource(AgentSource source) { agentSource = source; }
	public String getAgentSourceString() { return agentSource.getLabel(); }

	public boolean isInMessage() { return inMessage; }

	// all packages currently known on this host
	public Vector<Package> getPackages() {
		Vector<Package> all = new Vector<Package>();
		all.addAll(packagesOld);
		all.addAll(packagesSame);
		all.addAll(packagesNew);
		return all;
	}

	////////////////////
	// message handling
	////////////////////

	// open a message from the agent
	public void messageStart() {
		assert !inMessage : "trying to double enter a message from " + getName();
		inMessage = true;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: msgs top" + counts());
		}
		// what was seen last time becomes old until seen again
		packagesOld.addAll(packagesSame);
		packagesSame.clear();
		packageSeen = false;
		// The process lists are guarded by the processesOld monitor. The package lists have no
		// lock here.
		synchronized(processesOld) {
			processesOld.addAll(processesSame);
			processesSame.clear();
			processesNew.clear();
			processSeen = false;
			// processCount is provisional during a message. messageEnd recomputes it from
			// processesSame.
			processCount = processesOld.size();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: msgs bot" + counts());
		}
		messageStartTime = System.currentTimeMillis();
	}

	// add a process of the current message, "*" means not matched by the agent
	Process addProcess(int pid, String rAppUkey) {
		assert Data.isServer() : "addProcess called from outside of sever";
		processSeen = true;
		synchronized(processesOld) {
			for (int i = 0; i < processesOld.size(); i++) {
				Process process = processesOld.get(i);
				if (process.hasPid(pid)) {
					// the agent moved the process to another application
					if (!rAppUkey.equals("*") && !process.sameApplication(rAppUkey)) {
						process.unassociateApp();
						process.associateAppUkey(rAppUkey);
						process.setMatchedByAgent();
						logger.info("process " + pid + " was matched by agent to rApp " + rAppUkey);
						processesNew.add(process);
						return process;
					}
					processesOld.remove(i);
					processesSame.add(process);
					return process;
				}
			}
			// a new process
			Process process = new Process(pid, this);
			if (!rAppUkey.equals("*")) {
				process.associateAppUkey(rAppUkey);
				process.setMatchedByAgent();
				logger.info("process " + pid + " was matched by agent to rApp " + rAppUkey);
			}
			// The new process stays unmatched until messageEnd runs matchProcess on processesNew.
			processesNew.add(process);
			processCount++;
			return process;
		}
	}

	// add a package of the current message
	public void addPackage(Package p, long installTime) {
		packageSeen = true;
		for (int i = 0; i < packagesOld.size(); i++) {
			Package pkg = packagesOld.get(i);
			// Packages are compared by identity. A distinct but equal Package object is treated as
			// new.
			if (pkg == p) {
				packagesOld.remove(i);
				packagesSame.add(pkg);
				return;
			}
		}
		packagesNew.add(p);
		// Install times are kept only for new packages, until messageEnd clears them.
		packagesNewInstallTime.put(p, Long.valueOf(installTime));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: add pkg " + p.getName() + " to host " + getName());
		}
	}

	// close a message from the agent and update applications from what changed
	public void messageEnd(long messageTime) {
		DataInterfaceThick data = Data.getData();
		try {
			assert inMessage : "trying to double enter a message";
			long messageEndTime = System.currentTimeMillis();
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("match: host: msge top" + counts() + " took "
						+ (messageEndTime - messageStartTime) + "ms");
			}
			// Packages are reconciled only if addPackage was called during this message. A message
			// without packages therefore never uninstalls the known ones. The same holds for
			// processes below.
			if (packageSeen) {
				// packages no longer present uninstall their applications
				for (int i = 0; i < packagesOld.size(); i++) {
					Package pkg = packagesOld.get(i);
					if (pkg.isApplication()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("match: host: del package " + pkg.getName() + " isapp");
						}
						AbstractApplication aApp = data.findAbstractApplication(pkg);
						if (aApp != null) {
							InstalledApplication iApp = aApp.findInstalledApplication(pkg, this);
							if (iApp != null) {
								data.delInstalledApplication(iApp);
								aApp.delInstalledApplication(iApp);
								delInstalledApplication(iApp);
								Event.create(EventType.Type.APPLICATION_UNINSTALL, aApp, this);
								packageModTime = messageEndTime;
							} else {
								logger.warning("missing iapp for deleted package " + pkg.getName());
							}
						} else {
							logger.warning("missing aapp for deleted package " + pkg.getName());
						}
					}
				}
				// new packages install their applications
				for (int i = 0; i < packagesNew.size(); i++) {
					Package pkg = packagesNew.get(i);
					Long itime = packagesNewInstallTime.get(pkg);
					if (pkg.isApplication()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("match: host: new pkg " + pkg.getName() + " isapp");
						}
						AbstractApplication aApp = data.findaddAbstractApplication(pkg);
						InstalledApplication iApp = aApp.findaddInstalledApplication(pkg, this, itime);
						addInstalledApplication(iApp);
						// only report installs after the server started
						if (iApp.getInstallTime() > Data.getData().getStartTime()) {
							Event.create(EventType.Type.APPLICATION_INSTALL, aApp, this);
						}
						packageModTime = messageEndTime;
					}
				}
				// Afterwards packagesSame holds every package present, and the old and new lists
				// are empty.
				packagesOld.clear();
				packagesSame.addAll(packagesNew);
				packagesNew.clear();
				packagesNewInstallTime.clear();
				accumulatePackages();
			}
			if (processSeen) {
				synchronized(processesOld) {
					// The process lists are locked first, then the templates. Any code that takes
					// both locks must keep this order to avoid deadlock.
					synchronized(data.getSyncTemplates()) {
						boolean matchablesModified = false;
						if (data.templatesModified(matchTime)) {
							matchablesModified = true;
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("template change has modified matchables");
							}
						}
						// A package installed or removed since the last match changes the
						// matchables, so every known process is matched again.
						if (packageModTime > matchTime) {
							matchablesModified = true;
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("new package has modified matchables");
							}
						}
						// processes gone since the last message
						for (int i = 0; i < processesOld.size(); i++) {
							Process proc = processesOld.get(i);
							proc.unassociateApp();
							processCount--;
						}
						Template[] templates = data.getTemplates();
						// rematch known processes only if the matchables changed
						for (int i = 0; i < processesSame.size(); i++) {
							Process proc = processesSame.get(i);
							if (matchablesModified) {
								proc.unassociateApp();
								matchProcess(proc, templates);
							}
						}
						for (int i = 0; i < processesNew.size(); i++) {
							Process proc = processesNew.get(i);
							matchProcess(proc, templates);
						}
					}
					accumulateApps(messageTime);
					processesOld.clear();
					processesSame.addAll(processesNew);
					processesNew.clear();
					processCount = processesSame.size();
					// recount the users
					users.clear();
					userCount = users.size();
					for (int i = 0; i < processesSame.size(); i++) {
						Process proc = processesSame.get(i);
						users.put(proc.getUser(), proc.getUser());
						userCount = users.size();
					}
					// matchTime advances only when processes were seen. This is what
					// templatesModified and packageModTime are compared against.
					matchTime = messageEndTime;
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("match: host: msge bot" + counts());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "message end of " + getName() + " caught " + e, e);
		}
		messageTerminate();
	}

	public void messageTerminate() {
		inMessage = false;
	}

	private String counts() {
		return countsPr() + countsPa();
	}

	private String countsPr() {
		String s = "";
		s = s + " pr=" + processSeen;
		synchronized(processesOld) {
			s = s + " oldPr=" + processesOld.size();
			s = s + " samePr=" + processesSame.size();
			s = s + " newPr=" + processesNew.size();
		}
		return s;
	}

	private String countsPa() {
		String s = "";
		s = s + " pa=" + packageSeen;
		s = s + " oldPa=" + packagesOld.size();
		s = s + " samePa=" + packagesSame.size();
		s = s + " newPa=" + packagesNew.size();
		return s;
	}

	// synchronized
	public int getProcessCount() {
		int n;
		synchronized(this) {
			n = processCount;
		}
		return n;
	}

	public int getMatchedCount() {
		return getProcessCount() - getSystemCount() - getDebrisCount();
	}

	public int getAgentVersion() {
		return agentVersion;
	}

	////////////////////
	// protected methods
	////////////////////

    @SuppressWarnings("unchecked")
	private Map getIApps() { return iApps; }
    @SuppressWarnings("unchecked")
	private void setIApps(Map m) { iApps = m; }

	// synchronized
	public int getInstalledApplicationCount() {
		int n;
		synchronized(this) {
			n = installedApplicationCount;
		}
		return n;
	}

	public Ukey[] getInstalledApplicationKeys() {
		assert Data.isServer(): "getInstalledApplicationKeys not running in server";
		Ukey[] ukeys;
		synchronized(iApps) {
			ukeys = Ukey.toArray(iApps);
		}
		return ukeys;
	}

	// synchronized
	public void addInstalledApplication(InstalledApplication iApp) {
		synchronized(iApps) {
			// A duplicate add is ignored. The count always equals the map size.
			if (iApps.containsKey(iApp.getUkey())) {
				return;
			}
			// make the association
			iApps.put(iApp.getUkey(), iApp.getUkey());
			installedApplicationCount = iApps.size();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: add iapp " + iApp.getName() +
				" from host " + getName());
		}
	}

	// synchronized
	public void delInstalledApplication(InstalledApplication iApp) {
		synchronized(iApps) {
			if (iApps.containsKey(iApp.getUkey())) {
				iApps.remove(iApp.getUkey());
				installedApplicationCount = iApps.size();
			} else {
				logger.warning("match: host: delete missing iapp " +
						iApp.getName() + " from host " + getName());
			}
		}
	}

    @SuppressWarnings("unchecked")
	private Map getRApps() { return rApps; }
    @SuppressWarnings("unchecked")
	private void setRApps(Map m) { rApps = m; }

	// synchronized
	public int getRunningApplicationCount() {
		int n;
		synchronized(this) {
			n = runningApplicationCount;
		}
		return n;
	}

	public RunningApplication[] getRunningApplications() {
		DataInterfaceThick data = Data.getData();
		RunningApplication[] apps;
		synchronized(rApps) {
			apps = new RunningApplication[rApps.size()];
			int n = 0;
			Iterator iter = rApps.keySet().iterator();
			while (iter.hasNext()) {
				Ukey rAppKey = (Ukey) iter.next();
				apps[n++] = data.getRunningApplication(rAppKey);
			}
		}
		return apps;
	}

    @SuppressWarnings("unchecked")
	public Ukey[] getRunningApplicationKeys() {
		assert Data.isServer(): "getRunningApplicationKeys not running in server";
		Ukey[] ukeys;
		synchronized(rApps) {
			ukeys = Ukey.toArray(rApps);
		}
		return ukeys;
	}

	// synchronized
    @SuppressWarnings("unchecked")
	public void addRunningApplication(RunningApplication rApp) {
		synchronized(rApps) {
			if (rApps.containsKey(rApp.getUkey())) {
				return;
			}
			rApps.put(rApp.getUkey(), rApp.getUkey());
			runningApplicationCount = rApps.size();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: add rapp " + rApp.getFingerprint() +
				" from host " + getFingerprint());
		}
	}

	// synchronized
    @SuppressWarnings("unchecked")
	public void delRunningApplication(RunningApplication rApp) {
		synchronized(rApps) {
			if (rApps.containsKey(rApp.getUkey())) {
				rApps.remove(rApp.getUkey());
				runningApplicationCount = rApps.size();
			} else {
				logger.warning("match: host: delete missing rapp " +
						rApp.getFingerprint() + " from host " + getFingerprint());
			}
		}
	}

	public int getDebrisCount() {
		return debrisCount;
	}

	public int getSystemCount() {
		return systemCount;
	}

	public Ukey[] getDebrisKeys() {
		assert Data.isServer(): "Host.getDebrisKeys not in server";
		return debrisApp.getProcessKeys();
	}

	public Process getDebris(Ukey debrisKey) {
		assert Data.isServer(): "Host.getDebris not in server";
		return debrisApp.getProcess(debrisKey);
	}

	public void setHostType(String hostType) { this.hostType = hostType; }
	public String getHostType() { return hostType; }

	public void setPackageWarmup(boolean done) {
		packageWarmup = done;
	}

	public boolean isPackageWarmedUp() {
		return packageWarmup;
	}

	// not synchronized
	public long getSeqno() { return seqno; }
	public void setSeqno(long s) { seqno = s; }

	public int getUserCount() {
		return userCount;
	}

	// record a read from the agent
	public void addRead(long time, int size, long newseqno, int version) {
		assert Data.isServer(): "host addRead called outside of server";
		boolean resendWorkload = false;

		// always capture this
		synchronized(this) {
			// The current wall-clock time is recorded, not the time argument.
			readInterval.addTime(System.currentTimeMillis());
			readInterval.addMeasurement(Metric.Type.Incoming, size);
			readCount = readInterval.size();
			// The order matters here: calcReadAvgSize divides the readTotalSize just stored. For
			// reads of 100, 200 and 300 bytes, the total is 600 and the average is 200.
			readTotalSize = calcReadTotalSize();
			readAvgSize = calcReadAvgSize();
			readInterarrival = calcReadInterarrival();
		}

		// state update
        agentState = AgentState.CONNECTED;

		// HOST_UP fires on every read that finds the host in any state other than UP.
		if (hostState != HostState.UP) {
			Event.create(EventType.Type.HOST_UP, this);
		}

		// A version change is reported only once a previous nonzero version is known.
		if (agentVersion != 0 && version != agentVersion) {
			Event.create(EventType.Type.AGENT_CHANGE, this);
		}

        agentVersion = version;
		hostState = HostState.UP;

		//
		//  check the seqno and resynch with the agent when
		//  a) the seqno went backwards
		//  b) no seqno was seen yet
		//  A gap in the seqno is only reported.
		//
		if (newseqno > 0) {
			if (seqno > 0) {
				if (newseqno < seqno) {
					String s = "expecting " + (seqno+1) + ", got " + newseqno;
					Event.create(EventType.Type.AGENT_BACK, this, s);
					logger.warning(s + " from " + getName());
					resendWorkload = true;
				} else if (newseqno != seqno + 1) {
					String s = "expecting " + (seqno+1) + ", got " + newseqno;
					Event.create(EventType.Type.AGENT_DROP, this, s);
					logger.warning(s + " from " + getName());
				}
			} else if (seqno == 0) {
				// server never seen processes from this agent yet
				resendWorkload = true;
			}
			if (resendWorkload) {
				// A resend also re-projects every workload that contains this host.
				agent.sendAgent( "resendProcesses", new String[0], new String[0] );

				// re-project the VseWorkloads onto this host
				VseWorkload workloads[] = Data.getData().getVseWorkloads();
				if (workloads != null) {
					for (int i = 0; i < workloads.length; i++) {
			    		if (workloads[i].hasHost(this)) {
			    			workloads[i].project(this);
			    		}
			    	}
				}
			}
			// now accept the new number -> update
			seqno = newseqno;
		}
	}

	public long getReadCount() {
		return readCount;
	}

	// synchronized
	public synchronized boolean agentHasSpoken() {
		return (readCount > 0);
	}

	// synchronized
	public synchronized long getReadTotalSize() {
		return readTotalSize;
	}

	// called from addRead
	private synchronized long calcReadTotalSize() {
		long sum = 0;
		for (int i=0; i<readInterval.size(); i++) {
			sum += readInterval.getMeasurement(Metric.Type.Incoming, i);
		}
		return sum;
	}

	// not synchronized
	public long getReadAvgSize() {
		return readAvgSize;
	}

	// not synchronized, only called from addRead
	private long calcReadAvgSize() {
		if (readInterval.size() > 0) {
			return readTotalSize / readInterval.size();
		}
		return 0;
	}

	// not synchronized, computed in addRead
	public long getReadInterarrival() {
		return readInterarrival;
	}

	// not synchronized, only called from addRead
	private long calcReadInterarrival() {
		// At least two reads are needed. Times 0, 1000 and 3000 give deltas of 1000 and 2000, so
		// the interarrival is 1500.
		if (readInterval.size() > 1) {
			long deltaSum = 0;
			long deltaCount = 0;
			for (int i=1; i<readInterval.size(); i++) {
				deltaCount++;
				deltaSum += readInterval.getTime(i) - readInterval.getTime(i-1);
			}
			if (deltaCount > 0) {
				return deltaSum / deltaCount;
			}
			return 0;
		}
		return 0;
	}

	public long getFrequency() {
		assert Data.isServer(): "host addRead called outside of server";
		long n = 0;
		long max = 0;

		// package
		n = getPackageInterval();
		if (n > max) {
			max = n;
		}

		// process
		n = getProcessInterval();
		if (n > max) {
			max = n;
		}

		return n;
	}

	// not synchronized
	public void addFreq(String freq) {
		processorFreqs.add(freq);
	}

	// not synchronized
    @SuppressWarnings("unchecked")
	private void setProcessorFreqs(List f) {
		processorFreqs = f;
	}

	// not synchronized
	private List getProcessorFreqs() {
		return processorFreqs;
	}

	///////////////////
	// initialization
	///////////////////
	private void init() {
		// get icap info
		icap = new Icap();
		// get procesor frequencies
		processorFreqs = new Vector();
		platform = Platform.getNullPlatform();
	}

	public Host(String hostName, Platform hostPlatform, AgentSource source) {
		this.init();

        assert hostName != null : "name is null in constructor";
        this.name = hostName;

		if (hostPlatform != null) {
			platform = hostPlatform;
		}

		// get an agent
		this.agent = new Agent(this);

		// the initial state follows the source of the host
		agentSource = source;
		// A SIM host starts as NEW and an agent host starts as UP. Any other source leaves UNK.
		if (agentSource == AgentSource.SIM) {
			hostState = HostState.NEW;
		} else if (agentSource == AgentSource.AGENT) {
			hostState = HostState.UP;
		}

		// Debris holds processes with no candidate, and system holds system processes. Both must
		// exist before matchProcess or getDebrisKeys run.
		debrisApp = new RunningApplication("debris", this, ctime);
        systemApp = new RunningApplication("system", this, ctime);

		// make sure this host is added to the data
		Data.getData().addHost(this);
		Data.getData().addEventable(this);
		Event.create( EventType.Type.HOST_NEW, this);
		if (agentSource == AgentSource.AGENT) {
			Event.create(EventType.Type.HOST_UP, this);
		}
		Data.getData().completeWorkloadAssociations();
	}

    // only provide the agent here
	protected Host() {
		// This constructor skips init(), so platform, icap, processorFreqs, debrisApp and
		// systemApp stay null until they are set elsewhere.
		this.agent = new Agent( this );
	}

	//////////////////
	// static methods
	//////////////////

	// constructs from vector
	public static Host[] toArray(Vector vector) {
		Host[] a = new Host[vector.size()];
		for (int i=0; i<vector.size(); i++) {
			a[i] = (Host) vector.get(i);
		}
		return a;
	}

	// constructs directly from hashtable
	public static Host[] toArray(Hashtable table) {
		Host[] a = new Host[table.size()];
		int i=0;
		Enumeration elements = table.elements();
		while (elements.hasMoreElements()) {
			a[i++] = (Host) elements.nextElement();
		}
		return a;
	}

    /**
     * Match one of the addresses for this object.
     * This is an attempt to match a pre-created host to a partial
     * data structure from an inbound agent.
     *
     * @param addrs an array of resolved address to which I will match
	 * one of them.
     * @return      true if one of the addresses is the IP address of this host
     */
    public boolean matchInetAddresses( InetAddress[] addrs) {
    	// a null list or an empty list gets a non-matching result
    	if (addrs == null || addrs.length == 0) {
    		return false;
    	}
    	// pick up my one IP address
    	String ip_name = getIP();
    	if (ip_name != null) {
    		// I have an ip address -- try to match it
    		int indx = addrs.length;
    		// The search runs backwards over the addresses. The order does not affect the result,
    		// which compares textual addresses from getHostAddress.
    		while (--indx >= 0) {
    			// pick one
    			InetAddress cur_addr = addrs[indx];
    			// try for a match
    			if (ip_name.equals(cur_addr.getHostAddress())) {
    				// same.
    				return true;
    			}
    		}
    	}
    	// no IP address or it did not match
    	return false;
    }
    
    /**
     * See if this object has a names that matches the incoming
     * partial host name.  This will be the default case, e.g.
     * an Agent is labeled as just "host" as the host name, and
     * we will find an entry in Data that claims to be "host.yyy.aaa".
     *
     * @param shortname the partial host name arriving from some
     * Agent embedded object.
     * @return true, the name matches, false nothing matches
     */
	public boolean sameShortName(String shortname) {
		// get the name
		String my_name = getName();
		// identity case
		if (my_name == shortname) {
			return true;
		}
		// sorry, one of them was null and the other is not
		if (shortname == null || my_name == null) {
			return false;
		}
		int dot_pos = my_name.indexOf( '.' );
		// my full name must begin with the partial name
		if (my_name.startsWith( shortname )) {
			// the partial name must end where my domain
			// part begins, or at the end of my name
			int shortlen = shortname.length();
			// Example: for the name host.yyy.aaa, "host" matches because the dot is at index 4,
			// while "ho" and "host.yyy" do not. A name without a dot matches only itself.
			if (dot_pos == shortlen || shortlen == my_name.length()) {
				return true;
			}
		}
		// no match!
		return false;
	}

	// compare
	public boolean sameAs(Host h) {
		// checks
		assert name != null: "name is null in sameAs";
		assert h != null: "host argument is null";
		// compare
		if (name.equals(h.name)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String s = super.toString();
		s = s + " ip=" + ip;
		s = s + " " + platform.toString();
		s = s + " type=" + hostType;
		return s;
	}

	// return the IP address
    public String getIP() { return ip; }

	public String getModel() { return model; }

	// return the CPU usage as a percent
	public double getCpuPct() {
		return cpuPct;
	}
	public double getCpuUserPct() {
		return cpuUserPct;
	}
	public double getCpuSysPct() {
		return cpuSysPct;
	}
	public double getCpuNicePct() {
		return cpuNicePct;
	}
	public void setCpuPct(double pct) {
		cpuPct = pct;
	}
	public void setCpuUserPct(double pct) {
		cpuUserPct = pct;
	}
	public void setCpuSysPct(double pct) {
		cpuSysPct = pct;
	}
	public void setCpuNicePct(double pct) {
		cpuNicePct = pct;
	}
	// calculate realmem %
	public double getRealMemPct() {
		// check to see if these have been set
		if (totalRealMem <= 0 || activeRealMem <= 0) {
			return 0.0;
		}
		// get the values
		double trm = totalRealMem * 1.0;
		double arm = activeRealMem * 1.0;
		// Example: active 2048 over total 8192 gives 25.0. A non-positive value on either side
		// gives 0.0.
		return (arm / trm) * 100.0;
	}
	// calculate virtmem %
	public double getVirtMemPct() {
		// check to see if these have been set
		if (totalVirtMem <= 0 || activeVirtMem <= 0) {
			return 0.0;
		}
		// get the values
		double tvm = totalVirtMem * 1.0;
		double avm = activeVirtMem * 1.0;
		return (avm / tvm) * 100.0;
	}
	public double getClock() {
		// it is stored as a string of Hz/1000000 e.g. a 550MHz processor 
		double freq=0;
		for (int i=0; i<processorFreqs.size(); i++) {
			try {
				// The value is stored in MHz, so "550" gives 5.5e8 Hz. Each entry overwrites freq,
				// so the result is that of the last entry. An unparsable last entry or an empty
				// list gives 0.
				freq = (Double.parseDouble( (String)processorFreqs.get(i)) 
						* 1000.0 * 1000.0);
				
			} catch (Exception e) {				
				freq = 0;
				logger.warning("Problem parsing processor frequency, setting to zero in getClock");
			}
		}
		return freq;
	}
	public void clearFreq() {
		// blast them all
		processorFreqs.clear();
	}
	public int getProcessors() {
		return nProcessors;
	}
	public long getRealMem() { return totalRealMem; }
	public long getPhysMem() { return physMem; }
	public long getActiveRealMem() { return activeRealMem; }
	public long getVirtMem() { return totalVirtMem; }
	public long getActiveVirtMem() { return activeVirtMem; }
	public void setRatePageIn( long rate ) {
		ratePageIn = rate;
	}
	public void setRatePageOut( long rate ) {
		ratePageOut = rate;
	}
	public void setRatePgSwapIn( long rate ) {
		ratePgSwapIn = rate;
	}
	public void setRatePgSwapOut( long rate ) {
		ratePgSwapOut = rate;
	}
	public long getRatePageIn() {
		return ratePageIn;
	}
	public long getRatePageOut() {
		return ratePageOut;
	}
	public long getRatePgSwapIn() {
		return ratePgSwapIn;
	}
	public long getRatePgSwapOut() {
		return ratePgSwapOut;
	}
	public void setRateSysCalls( long rate ) {
		rateSysCalls = rate;
	}
	public long getRateSysCalls() {
		return rateSysCalls;
	}

	// helper methods for various descriptor fields
	public String getOstype() {
		return platform.getOstype();
	}
	public String getOsversion() {
		return platform.getOsversion();
	}
	public String getArch() {
		return platform.getArch();
	}
	public Platform getPlatform() {
		return platform;
	}

    public String getNameUnique() {
		// Example: linux, 5.4 and x86_64 give " for linux, 5.4, x86_64". A null ostype with a
		// version present gives a string starting with a comma.
		String unique = "";
		if (getOstype() != null) {
			unique = " for " + getOstype();
		}
		if (getOsversion() != null) {
			unique = unique + ", " + getOsversion();
		}
		if (getArch() != null) {
			unique = unique + ", " + getArch();
		}
		return unique;
	}

	// get icap
	public Icap getIcap() { return icap; }
    @SuppressWarnings("unchecked")
	private void setIcap(Icap ic) { icap = ic; }

    // set the platform, refusing a change of identity
	public void setPlatform(Platform p) throws AmExceptionIdentityChange {
		// check for platform change
		if (platform != null &&
			platform != Platform.getNullPlatform() &&
			!platform.sameAs(p)) {
			throw new AmExceptionIdentityChange(this);
		}
		platform = p;
	}

	// no clock delta is kept
	public long getDelta() { return 0; }

	// set the ip address
	public void setIp(String s) { ip = s; }

	// set the model name
	public void setModel(String s) throws AmExceptionIdentityChange {
		// this field comes up empty after a restore, better check for null
		if (model != null && !model.equals(s)) {
			throw new AmExceptionIdentityChange(this);
		}
		model = s;
	}

	// set the number of processors
	public void setNprocessors(int num) throws AmExceptionIdentityChange {
		nProcessors = num;
	}

	// set the total virtual memory
	public void setTotalVirtMem(long mem) throws AmExceptionIdentityChange {
		totalVirtMem = mem;
	}

	// set the total real memory
	public void setTotalRealMem(long mem) throws AmExceptionIdentityChange {
		totalRealMem = mem;
	}

	// set the active virtual memory
	public void setActiveVirtMem(long mem) throws AmExceptionIdentityChange {
		activeVirtMem = mem;
	}

	// set the active real memory
	public void setActiveRealMem(long mem) throws AmExceptionIdentityChange {
		activeRealMem = mem;
	}

    // total physical memory
    public void setPhysMem( long mem ) throws AmExceptionIdentityChange {
        physMem = mem;
    }

	// compare the name of the host
	public boolean sameName(String name) {
		if (this.name.equals(name)) {
			return true;
		}
		return false;
	}

	// For debugging
	@Override
	public synchronized void dump() {
		logger.info("host " + toString());
	}

	///////////////////
	// eventable stuff
	///////////////////

	@Override
	public Ukey getUkey() {
		// The key is built once from the name and cached. A later change of name is not reflected.
		// makeUkey builds the same form for a given name.
		if (ukey == null) {
			ukey = new Ukey(UKEYPREFIX + name);
		}
		return ukey;
	}

	// the ukey of a host with the given name
	public static Ukey makeUkey( String dns_name ) {
		return new Ukey(UKEYPREFIX + dns_name);
	}

	public long getProcessInterval() {
		return Properties.getProperties().getPropertyInt("agent.interval.process");
	}

	public void setProcessInterval(long l) {
	}

	public long getPackageInterval() {
		return Properties.getProperties().getPropertyInt("agent.interval.package");
	}

	public void setPackageInterval(long l) {
	}

	public long getDiscInterval() {
		return 0;
	}

	public long getNetInterval() {
		return 0;
	}

	public boolean isWarm() {
		// check data
		if (!Data.getData().isWarm()) {
			return false;
		}
		return true;
	}

	// sleep, then tell whether the state is still the old one
	protected boolean doSleep( long pause_milli, HostState old_st ) {
		// This returns true only if the state is unchanged after the pause. An interrupt ends the
		// sleep early and is swallowed, which clears the thread's interrupt status.
		try {
			Thread.sleep( pause_milli );
		}
		catch (InterruptedException e) {
		}
		// did it work?
		return (old_st == hostState);
	}

	// move to the pending query state
	public synchronized void setQueryPendingState() {
		hostState = HostState.PENDINGQUERY;
	}

	// the certificate exchange method
	protected HostState doAgentExchangeCert() {
		// the proposed state handling
		HostState proposed_state;
		// get the host name for tracing
		String host_name = getName();
		Agent.Status status = Agent.Status.Unknown;
		// 1/4 minute wait is plenty for the tasks we're doing
		AgentExchangeCert aec = new AgentExchangeCert(15);
		try {
            status = aec.exchangeCertificate(getName());
			logger.info( "engine " + host_name + " exchange got " + status );
		}
		// treat a failure as no connection
		catch (Exception e) {
			logger.warning( "engine " + host_name + " simssh failure, exception: " + e );
		}
		// If the exchange threw, status is still Unknown and maps to NOCONNECT.
		switch (status) {
			case Ok:
				// go to the pending up state
				proposed_state = HostState.PENDINGUP;
				break;
			case NotInstalled:
				// give up
				proposed_state = HostState.NOTINSTALLED;
				break;
			case Timedout:
			case NoLogin:
			case Failed:
			case Unknown:
			case Exception:
				proposed_state = HostState.NOCONNECT;
				break;
			default:
				logger.severe( "unknown AgentExchangeCert status " + status );
				assert(false): "unknown AgentExchangeCert status " + status;
				proposed_state = HostState.NOCONNECT;
				break;
		}
		// return result
		return proposed_state;
	}

	// the discovery method
	protected HostState doAgentStatusQuery() {
		// the proposed state handling
		HostState proposed_state;
		Agent.Status status = Agent.Status.Unknown;
		// this cms name
		String cms_name = AgentExchangeCert.getCmsName();
		// keep it
		String system_name = getName();
		try {
			// 1/4 minute wait is plenty for the tasks we're doing
			AgentStatusRetriever asr = new AgentStatusRetriever(15);
			status = asr.retrieveAgentStatus(system_name);
			logger.info( "engine " + system_name + " got agent status " + status );
			// the server the agent reports to
			String agent_cms_name = asr.getReportedServerName();
			switch (status) {
				case NotInstalled:
					// ok, done, the agent is not installed
					proposed_state = HostState.NOTINSTALLED;
					break;
				case Timedout:
				case NoLogin:
				case Unknown:
				case NoContact:
					proposed_state = HostState.NOCONNECT;
					break;
				case Disconnected:
					proposed_state = HostState.OFF;
					break;
				case NoCert:
				case NotRunning:
				case NoKnownConnection:
				case Connected:
					// certify the agent if it reports to us or to no server
					if (agent_cms_name.compareTo( cms_name ) == 0 || agent_cms_name.length() == 0) {
						// certify an agent
						proposed_state = doAgentExchangeCert();
						break;
					}
					// the agent reports to another server
					proposed_state = HostState.NOTOURAGENT;
					break;
				default:
					assert(false): "unknown AgentStatusRetriever status " + status;
					proposed_state = HostState.NOCONNECT;
			}
		}
		// treat a failure as no connection
		catch (Exception e) {
			logger.warning( "engine " + system_name + " simssh failure, exception: " + e );
			proposed_state = HostState.NOCONNECT;
		}
		// return result
		return proposed_state;
	}

	// the agent start method
	protected HostState doAgentStart() {
		// the proposed state handling
		HostState proposed_state;
		// connect the agent
		AgentConnection ac = null;
		// get the host name for tracing
		String host_name = getName();
		try {
			// fire the connection to the agent here
			ac = connectWbemProvider();
			// names for stuff
			String[] parmNames = new String[] {"server", "port"};
			String[] parmValues = new String[2];

			Properties properties = Properties.getProperties();
			String cms = properties.getProperty("core.hostname");
			String cmsPort = properties.getProperty("core.agent.port.ssl");
			parmValues[0] = cms;
			parmValues[1] = cmsPort;
			// start it first
			Agent.Status status = ac.invoke( "start", null, null );	
			// and connect it to this server
			if (status == Agent.Status.Ok) {
				status = ac.invoke( "connect", parmNames, parmValues );
			}
			// did it work?
			logger.info( " engine " + host_name + " invoke got " + status );
			// set the proposed state
			switch (status) {
				case Ok:
					proposed_state = HostState.PENDINGUP;
					break;
				case Timedout:
				case Unknown:
				case Exception:
				case NoCert:
				case Other:
				case BadWbem:
				case BadProvider:
					proposed_state = HostState.NOCONNECT;
					break;
				default:
					logger.severe( "unknown AgentConnection " + host_name + " status " + status );
					assert(false): "unknown AgentConnection status " + status;
					proposed_state = HostState.NOCONNECT;
					break;
			}
		}
		// treat a failure as no connection
		catch (Exception e) {
			logger.warning( "WBEM communication problem, caught " + e );
			proposed_state = HostState.NOCONNECT;
		}
		// always close the connection
		finally {
			// This method owns the connection from connectWbemProvider and always closes it,
			// ignoring close failures.
			if (ac != null && !ac.isClosed()) {
				// ignore an exception thrown while closing
				try {
					ac.close();
					ac = null;
				} catch (Exception e2 ) {
				}
			}
		}
		// return result
		return proposed_state;
	}

	// see if a state transition is possible
	protected boolean tryStateTransition( HostState old_st, HostState new_st ) {
		// the states must not be equal
		if (old_st == new_st) {
			return false;
		}
		// try the synchronized set
		synchronized(this) {
			// pick it up
			HostState current_st = hostState;
			// see that it matches
			if (current_st != old_st) {
				return false;
			}
			// do the transition
			hostState = new_st;
		}
		// reset the mtime if we moved to pending up
		if (new_st == HostState.PENDINGUP) {
			// Moving to PENDINGUP restarts the mtime, so the timeout check measures from the
			// transition.
			setMtime( System.currentTimeMillis() );
		}
		// return for the caller
		return true;
	}

	// the state engine
	public void stateEngine( boolean fast ) {
		HostState proposed_state = HostState.UNK;
		// get the host name for tracing
		String host_name = getName();
		// number of iterations
		int n = 0;
		// run the state machine until there is nothing more to do
		try {
			// the loop body
			Properties properties = Properties.getProperties();
			do {
				// safety limit on iterations
				if (++n >= 8) {
					logger.warning("engine " + host_name + " hit loop limit; exiting");
					break;
				}
				HostState old_state = hostState;
				// log the state
				logger.info( Thread.currentThread().getName() + " engine " + host_name + " [" + n + "] hostState " + old_state );
				switch(old_state) {
					// enabled on existence of property
					case NEW:
					case UNK:
						// check to see if discovery is on
						if (properties.isOn( "core.DynamicDiscovery" )) {
							if (!doSleep(1000, old_state )) {
								// can't initiate state change, other context did it
								return;
							}
							// go for it again
							proposed_state = doAgentStatusQuery();
							// try to move the state here
							if (tryStateTransition( old_state, proposed_state )) {
								continue;
							}
							// other context moved the state
							return;
						}
						// nothing to be done at this level
						return;
					case UP:
					case PENDINGUP:
					  {
						// check to see if one of these has timed out
						long freqsec = 0;
						long lastmsg = 0;
						synchronized(this) {
							freqsec = getFrequency();
							lastmsg = getMtime();
						}
						long curtime = System.currentTimeMillis();
						// if frequency is zero, then we're not yet configured
						if (freqsec == 0) {
							return;
						}
						// pick up timeout margin
						long factor = properties.getPropertyInt( "agent.timeout.factor" );
						// Example: with freqsec 60 and factor 3, a last message 200 seconds ago
						// gives left = 180 - 200 = -20, which means timed out. If any seconds are
						// left, the engine returns without changing the state.
						long deltasec = (curtime - lastmsg)/1000;
						long leftsec = ((factor * freqsec) - deltasec);
						if (leftsec > 0) {
							// normal
							logger.info( "engine " + host_name + " delta=" + deltasec + " factor=" + factor + " left=" + leftsec );
							return;
						}
						// we have timed out
						proposed_state = HostState.TIMEDOUT;
						if (tryStateTransition( old_state, proposed_state )) {
							// on entry into timedout fire on UP
							if (old_state == HostState.UP) {
								// The timeout event fires only when leaving UP, not when leaving
								// PENDINGUP.
								Event.create(EventType.Type.AGENT_TIMEOUT, this);
							}
							// log state change
							logger.warning( "engine " + host_name + " timed out with leftSec = " + leftsec + ", freqSec = " + freqsec );
							continue;
						}
						// other context moved the state
						return;
					  }
					case TIMEDOUT:
						// give up after a few rounds
						if (n > 2) {
							return;
						}
						// we are retrying, so sleep for a bit
						if (!doSleep(5000, old_state)) {
							// can't initiate state change, other context did it
							return;
						}
						// go for it again
						proposed_state = doAgentStatusQuery();
						// stay timed out if there is no connection
						if (proposed_state == HostState.NOCONNECT) {
							return;
						}
						// try to move the state here
						if (tryStateTransition( old_state, proposed_state )) {
							continue;
						}
						// other context moved the state
						return;
					case NOTINSTALLED:
					case NOTOURAGENT:
					case OFF:
						// nothing to do
						return;
					case NOCONNECT:
						// only retry on the first round
						if (n > 1) {
							return;
						}
						// retry only if configured
						if (!properties.isOn( "core.RetryDiscovery" )) {
							return;
						}
						// we are retrying, so sleep for a bit
						if (!doSleep(1000, old_state)) {
							// can't initiate state change, other context did it
							return;
						}
						// go for it again
						proposed_state = doAgentStatusQuery();
						// try to move the state here
						if (tryStateTransition( old_state, proposed_state )) {
							continue;
						}
						// other context moved the state
						return;
					case INSTALLED:
					case PENDINGQUERY:
						if (!doSleep(1000, old_state)) {
							// can't initiate state change, other context did it
							return;
						}
						proposed_state = doAgentStatusQuery();
						// try to move the state here
						if (tryStateTransition( old_state, proposed_state )) {
							continue;
						}
						// other context moved the state
						return;
					case PENDINGCERTIFY:
						if (!doSleep(1000, old_state)) {
							// can't initiate state change, other context did it
							return;
						}
						// certify an agent
						proposed_state = doAgentExchangeCert();
						// try to move the state here
						if (tryStateTransition( old_state, proposed_state )) {
							continue;
						}
						// other context moved the state
						return;
					case PENDINGSTART:
						// start the agent
						proposed_state = doAgentStart();
						// try to move the state here
						if (tryStateTransition( old_state, proposed_state )) {
							continue;
						}
						// other context moved the state
						return;
					default:
						assert(false): "unknown HostState state " + hostState;
						return;
				}
			} while (true);
		}
		// always trace the exit state
		finally {
			logger.info( "engine " + host_name + " exit state=" + getHostState() );
		}
	}

	// show the current state
	public void stat() {
		String s = "";
		s = s + " hst=" + hostState;
		s = s + " aso=" + agentSource;
        s = s + " ach=" + agent.getChannelType();
        synchronized (processesOld) {
			s = s + " prO=" + processesOld.size();
			s = s + " prS=" + processesSame.size();
			s = s + " prN=" + processesNew.size();
		}
		s = s + " paO=" + packagesOld.size();
		s = s + " paS=" + packagesSame.size();
		s = s + " paN=" + packagesNew.size();
		s = s + " apI=" + iApps.size();
		s = s + " apR=" + rApps.size();
		s = s + " de=" + debrisApp.getProcessCount();
		s = s + " sy=" + systemApp.getProcessCount();
		logger.info(getName() + s);
	}

	////////////////////
	// matching machine
	////////////////////

	public void matchProcess(Process proc, Template[] templates) {
		DataInterfaceThick data = Data.getData();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: match " + proc.getFingerprint());
		}
		// a process matched by the agent must find its rApp in the data
		if (proc.wasMatchedByAgent()) {
			// key points to data
			Ukey rAppKey = proc.getRAppKey();
			assert rAppKey != null: "logic error. " + proc.getFingerprint() + " has matchedByAgent but contains null rAppKey.";
			// pick up the ukey
			RunningApplication rApp = data.getRunningApplication(rAppKey);
			// not found, data prob.
			assert rApp != null: "Unable to find Running Application for process "
					+ proc.getFingerprint() + " in Data. " +
					"Server is out of sync with agent " + getName();
			// associate
			proc.associateApp(rApp);
			rApp.associateProcess(proc);
			return;
		}

		// system processes
		if (proc.isSystem()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("match: host: sysproc " + proc.getFingerprint());
			}
			proc.associateApp(systemApp);
			systemApp.associateProcess(proc);
			return;
		}

		// make list of candidate rApps and templates
		Hashtable<Matchable,Matchable> seen = new Hashtable<Matchable,Matchable>();
		Vector<Candidate> candidates = new Vector<Candidate>();

		// known running applications
		Iterator iter = rApps.keySet().iterator();
		while (iter.hasNext()) {
			Ukey rAppKey = (Ukey) iter.next();
			RunningApplication rApp = data.getRunningApplication(rAppKey);
            long binding = rApp.calcBinding(proc);
			if (binding > 0) {
				candidates.add(new Candidate(proc, rApp, binding));
				seen.put(rApp.getMatchable(), rApp.getMatchable());
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("match: host: candidate rApp="
							+ rApp.getFingerprint());
				}
			}
		}

		// known templates
		for (int i = 0; i < templates.length; i++) {
			if (!seen.containsKey(templates[i])) {
                long binding = templates[i].calcBinding(proc);
				if (binding > 0) {
					candidates.add(new Candidate(proc, templates[i], binding));
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("match: host: candidate templ="
								+ templates[i].getName());
					}
				}
			}
		}

		// old packages
		for (int i = 0; i < packagesOld.size(); i++) {
            Package pkg = packagesOld.get(i);
			// check for exclusion
			if (pkg.isMatchable() && !seen.containsKey(pkg)) {
                long binding = pkg.calcBinding(proc);
				if (binding > 0) {
					candidates.add(new Candidate(proc, pkg, binding));
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("match: host: candidate old pkg="
								+ pkg.getName());
					}
				}
			}
		}

		// same packages
		for (int i = 0; i < packagesSame.size(); i++) {
            Package pkg = packagesSame.get(i);
			// check for exclusion
			if (pkg.isMatchable() && !seen.containsKey(pkg)) {
                long binding = pkg.calcBinding(proc);
				if (binding > 0) {
					candidates.add(new Candidate(proc, pkg, binding));
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("match: host: candidate same pkg="
								+ pkg.getName());
					}
				}
			}
		}

		// new packages
		for (int i = 0; i < packagesNew.size(); i++) {
			Package pkg = packagesNew.get(i);
			// check for exclusion
			if (pkg.isMatchable() && !seen.containsKey(pkg)) {
                long binding = pkg.calcBinding(proc);
				if (binding > 0) {
					candidates.add(new Candidate(proc, pkg, binding));
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("match: host: candidate new pkg="
								+ pkg.getName());
					}
				}
			}
		}

		// decide
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidates: " + candidates.size());
		}

		if (candidates.size() == 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger
				.fine("match: host: debris " +
					proc.getFingerprint());
			}
			proc.associateApp(debrisApp);
			debrisApp.associateProcess(proc);
		}

		else {
			if (candidates.size() > 1) {
				// sort so best match is first [0]
				Collections.sort(candidates, candidateComparator);
			}
			Candidate cand = candidates.get(0);
			Process candProc = cand.process;
			Matchable candMatch = cand.matchable;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("match: host: matches " +
						candProc.getFingerprint() +
						" to " + cand.getFingerprint());
			}
			// warn about every tie with the best match
			for (int i = 1; i < candidates.size() && candidates.get(i).binding >= cand.binding; i++) {
				logger.warning("match: host: tie "
						+ candidates.get(i).getFingerprint()
						+ " with " + cand.getFingerprint());
			}
			if (candMatch instanceof RunningApplication) {
				RunningApplication rApp = (RunningApplication) candMatch;
				proc.associateApp(rApp);
				rApp.associateProcess(proc);
			} else if (candMatch instanceof Template ||
					candMatch instanceof Package) {
				// A winning template or package gets a new running application, started at the
				// process start time, registered with its abstract application and with this host.
				AbstractApplication aApp = data.findaddAbstractApplication(candMatch);
				RunningApplication rApp = new RunningApplication(candMatch, this, candProc.getStartTime(), candProc);
				candProc.associateApp(rApp);
				aApp.addRunningApplication(rApp);
				addRunningApplication(rApp);
				Data.getData().completeWorkloadAssociations();
			} else {
				assert false: "unknown candidate matchable " + candMatch;
			}
		}
	}

	// add up the apps
	public void accumulateApps(long messageTime) {
		DataInterfaceThick data = Data.getData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("accumulateapps");
		}
		// based on known running applications
		Iterator iter = rApps.keySet().iterator();
		while (iter.hasNext()) {
			Ukey key = (Ukey) iter.next();
			RunningApplication rApp = data.getRunningApplication(key);
            // A stopped application leaves its abstract application but stays in this host's
            // rApps. A running one is added back to its abstract application.
            boolean dead = rApp.checkStopped(messageTime);
            if (dead) {
                // remove the stopped application from its abstract application
                AbstractApplication aApp = data.findAbstractApplication(rApp.getMatchable());
                if (aApp != null) {
                    aApp.delRunningApplication(rApp);
                } else {
                    assert false: "AbstractApplication is null!";
                }
            } else {
                // a started again application is back in its abstract application
                AbstractApplication aApp = data.findAbstractApplication(rApp.getMatchable());
                if (aApp != null) {
                    aApp.addRunningApplication(rApp);
                }
            }
            rApp.accumulate();
		}
		// The debris and system counts are refreshed only here, so getMatchedCount can lag
		// processCount during a message.
		debrisCount = debrisApp.getProcessCount();
		systemCount = systemApp.getProcessCount();
	}

	// add up the packages
	public void accumulatePackages() {
		// Pending and complete are tested independently, so one package can count in both.
		pendingCount = 0;
		completeCount = 0;
		synchronized(packagesSame) {
			packageCount = packagesSame.size();
			for (int i=0; i<packagesSame.size(); i++) {
				Package pkg = packagesSame.get(i);
				if (pkg.isPending()) pendingCount++;
				if (pkg.isComplete()) completeCount++;
			}
		}
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public int getCompleteCount() {
		return completeCount;
	}

	public int getPackageCount() {
		return packageCount;
	}

	// compressed fingerprinting form
	public String getFingerprint() {
		return "{" + getName() +
		       " hostState=" + hostState +
			   " agentChannel=" + agent.getChannelType() +
               " agentSource=" + agentSource + "}";
	}

	public boolean isDead() {
		// Every state other than UP counts as dead, including PENDINGUP and TIMEDOUT.
		return (hostState != HostState.UP);
	}

	public RunningApplication[] getProjection(RunningApplication fromApp, int mapping) {
		Vector<RunningApplication> vector = new Vector<RunningApplication>();

		Iterator iter = rApps.keySet().iterator();
		while (iter.hasNext()) {
			Ukey rAppKey = (Ukey) iter.next();
			RunningApplication rApp = Data.getData().getRunningApplication(rAppKey);
			// Applications equal to one already collected are skipped.
			if (rApp.matchesSignature(fromApp, mapping)
					&& !vector.contains(rApp)) {
				vector.add(rApp);
			}
		}

		return RunningApplication.toArray(vector);
	}

	// procmap interval
	public int getProcmapInterval() { return procmapInterval; }
	public void setProcmapInterval(int interval) { procmapInterval = interval; }

	// the agent of this host
	public Agent getAgent() { return agent; }

	public void setAgentChannel(String type) {
		agent.setAgentChannelType(type);
	}

	public String getWBEMStatus()  {
		return wbemState.getLabel();
	}
}
