/*
 * Groups the processes on one host that a matchable binds to into a single running application,
 * and keeps that group's life-cycle, identity and resource history. associateProcess and
 * unassociateProcess change the process map and keep processCount, users, startTime and
 * parmedValues in step with it. checkStopped reads processCount to move between alive and dead,
 * create start and stop events and count restarts. accumulate sums process resources into a
 * dataset point on each pass while alive. The map is locked on itself and processCount and the
 * dead flags on the object, always in the order map then object.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

// contains multiple processes running
// on the same host
// when a RunningApplication's processes all die
// the RunningApplication itself is left behind for history purposes

public class RunningApplication extends LocatedApplication
    implements Matchable
{
    /**
     * Copies the list into a new array in list order; an empty list gives a zero-length array.
     */
    public static RunningApplication[] toArray(List<RunningApplication> v)
    {
        RunningApplication[] a = new RunningApplication[v.size()];
        for (int i = 0; i < v.size(); i++) {
            a[i] = v.get(i);
        }
        return a;
    }

    /**
     * Keyed by each process's own ukey and guarded by locking the map itself; transient, so
     * default Java serialization leaves it out.
     */
    transient Map<Ukey, Process> processes = new Hashtable<Ukey, Process>();
    /**
     * Set by checkStopped once no process is left and cleared when processes return, so the same
     * object covers many runs.
     */
    boolean dead = false;
    /**
     * Set when a non-resurrectable template stops; calcBinding then returns 0 for every process.
     */
    boolean permanentlyDead = false;
    Resources resources = new Resources();		// current values
    transient RealInterval dataset = new RealInterval();
    int processCount = 0;
    /**
     * Used as a set of user names, with each name as both key and value; unassociateProcess
     * rebuilds it from the remaining processes.
     */
    Hashtable<String, String> users = new Hashtable<String, String>();
    /**
     * Starts at Long.MAX_VALUE so that the first associated process's start time is smaller and
     * replaces it; checkStopped resets it to this value when the run ends.
     */
    long startTime = Long.MAX_VALUE;
    long lastRunTime = Long.MAX_VALUE;
    long stoppedTime = 0;
    /**
     * Counts runs, starting at 1; checkStopped adds one at each restart.
     */
    int ups = 1;
    String user = "";
    /**
     * Null until a template supplies them, and set back to null when the last process is removed,
     * so the next process may set new ones.
     */
    String parmedValues = null;			// keys for PARM values

    private static final String UKEYPREFIX = "ra:";

    protected RunningApplication()
    {
    }


    /**
     * The process is associated before the object registers with Data, so processes is non-empty,
     * as getUkey asserts, and startTime already holds the process's start time for the check
     * below.
     */
    public RunningApplication(Matchable m, Host host, long now, Process p)
    {
	super(m, host.getUkey(), now);

	if (m instanceof Template) {
	    Template t = (Template) m;
	    setName(t.getApplicationName(p));
	    parmedValues = t.getParmedValues(p);
	}

	// For a user-sensitive matchable the first process's user is kept, so matchesUser can still
	// answer once all processes are gone.
	if (m.isUserSensitive()) {
	    user = p.getUser();
	}
	associateProcess(p);
	Data.getData().addRunningApplication(this);
	Data.getData().addEventable(this);

	// if its older than startup
	// don't record the event
	if (getStartTime() > Data.getData().getStartTime()) {
	    Event.create(EventType.Type.APPLICATION_START, this, host);
	}

	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("new rapp, matchable=" + m + " host=" + 
		host.getFingerprint() + " time=" + now +
		" proc=" + p.getFingerprint());
	}
    }

    /**
     * Builds an application with no process attached; it records no start event and has only a
     * name and host to go on.
     */
    protected RunningApplication(String name, Host host, long now)
    {
	super(name, host.getUkey(), now);

	Data.getData().addRunningApplication(this);
	Data.getData().addEventable(this);

	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("new rapp, name=" + name + " host=" + 
		host.getFingerprint() + " time=" + now);
	}
    }

    // ---------------------------------------------------------
    // externally callable instance methods:

    // some rapps don't come from processes, ignore them
    // for matching rapps together
    public boolean isInternal() {
	return (matchable == null) ? true : false;
    }	

    public int getUserCount() {
	return users.size();
    }

    /**
     * Joins the user names with spaces in hashtable enumeration order and trims the trailing
     * space; no users gives an empty string.
     */
    public String getUsers() {
	String s = "";
	synchronized (users) {
	    Enumeration e = users.keys();
	    while (e.hasMoreElements()) {
		s += (String) e.nextElement() + " ";
	    }
	}
	s = s.trim();
	return s;
    }

    /**
     * Each pid is prefixed with a colon, e.g. pids 12 and 40 give ":12:40" or ":40:12", depending
     * on map order; no processes gives an empty string.
     */
    public String getPids() {
	String s = "";
	synchronized (processes) {
	    for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		Process p = (Process) iter.next();
		s += (":" + p.getPid());
	    }
	}
	return s;
    }

    public String getSessions() {
	String s = "";
	synchronized (processes) {
	    for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		Process p = (Process) iter.next();
		s += (":" + p.getSession());
	    }
	}
	return s;
    }

    // return true if we own a process that's owned by this user
    public boolean matchesUser(String uname) {
	synchronized (users) {
	    Enumeration e = users.keys();
	    while (e.hasMoreElements()) {
		String s = (String) e.nextElement();
		if (s.equals(uname)) {
		    return true;
		}
	    }
	    if (isUserSensitive() && users.size() == 0) {
		return user.equals(uname);
	    }
	    return false;
	}
    }

    // get all of the unames from my rapp and see if rapp has them all
    // return true if so
    public boolean matchesAllUsers(RunningApplication rapp) {
	synchronized (users) {
	    Enumeration e = users.keys();
	    while (e.hasMoreElements()) {
		String s = (String) e.nextElement();
		if (!rapp.matchesUser(s)) {
		    return false;
		}
	    }
	}
	return true;
    }

    // return true if we own a process that's owned by this session
    public boolean matchesSession(int sid) {
	synchronized (processes) {
	    for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		Process p = (Process) iter.next();
		if (p.matchesSession(sid)) {
		    return true;
		}
	    }
	}
	return false;
    }

    // return true if we own a process with this pid
    public boolean hasProcess(int pid) {
	synchronized (processes) {
	    for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		Process p = (Process) iter.next();
		if (p.pid == pid) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Read under the object lock because associateProcess, unassociateProcess and checkStopped use
     * that lock for processCount.
     */
    public int getProcessCount()
    {
	synchronized (this) {
	    return processCount;
	}
    }

    public Ukey[] getProcessKeys()
    {
	assert (Data.isServer()) : "getProcessKeys not running in server";
	synchronized (processes) {
	    return Ukey.toArray(processes);
	}
    }

    public Process getProcess(Ukey key)
    {
	assert (Data.isServer()) : "getProcess not running in server";
	synchronized (processes) {
	    return processes.get(key);
	}
    }

    private Map getProcesses()
    {
	return processes;
    }

    private void setProcesses(Map m)
    {
	processes = m;
    }

    public boolean isDead()
    {
	return dead;
    }

    public String getWorkload()
    {
	return null;
    }

    public String toString()
    {
	assert (Data.isServer()) : "toString not running in server";
	String s = "runapp ";
	s += super.toString();

	if (matchable != null) {
	    s += (" matchable=" + matchable.getName());
	} else {
	    s += (" nomatchable");
	}

	s += (" host=" + getHostName());
	synchronized (processes) {
	    s += (" processes=" + processes.size());
	}
	return s;
    }

    public void dump()
    {
    }

    private boolean deadForever() {
	synchronized (this) {
	    return permanentlyDead;
	}
    }

    // return >0 if the process binds to this rapp
    // otherwise return 0
    public long calcBinding(Process testprocess) {
	if (matchable == null) {
	    return 0;
	}

	// reject immediately if host doesn't match
	if (!testprocess.sameHost(hostKey)) {
	    return 0;
	}

	if (matchable instanceof Template) {
	    // it's a template, if it's dead forever
	    // it never binds again
	    if (deadForever()) {
		return 0;
	    }

	    Template t = (Template) matchable;
	    long dgt = t.calcBinding(testprocess, this);

	    if (dgt > 0) {
		// if the parmmed values differ, 
		// then reject this match
		if (!parmedValues.equals(t.getParmedValues(testprocess))) {
		    return 0;
		}
	    }
	    return dgt;
	} else { 
	    // not a template
	    return matchable.calcBinding(testprocess);
	}
    }

    // try to set up the parmmed values for 
    // an almost-match
    // if rapp's parmed values match ours, return true
    // otherwise false
    public boolean matchParmedValues(String values) {
	if (parmedValues == null) {
	    parmedValues = values;
	    return true;
	} else {
	    return parmedValues.equals(values);
	}
    }

    /**
     * Two applications that both lack parm values count as a match.
     */
    private boolean matchParmedValues(RunningApplication ra) {
	if (parmedValues == null) {
	    return ra.getParmedValues() == null;
	} else {
	    return parmedValues.equals(ra.getParmedValues());
	}
    }

    protected String getParmedValues() {
	return parmedValues;
    }

    /**
     * Adding a process whose key is already held fails the assertion; with assertions off the call
     * changes nothing. startTime only moves earlier, so it tracks the oldest process.
     */
    public void associateProcess(Process p) {
	assert (Data.isServer()) : "associateProcess not running in server";

	synchronized (processes) {
	    if (!processes.containsKey(p.getUkey())) {
		processes.put(p.getUkey(), p);
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("match: assoc " + p.getFingerprint() + 
			" with " + getFingerprint());
		}
		// Nested inside the map lock, which fixes the lock order as map then object.
		synchronized (this) {
		    processCount = processes.size();
		}
		users.put(p.getUser(), p.getUser());
		if (p.getStartTime() < startTime) {
		    startTime = p.getStartTime();
		}
	    } else {
		assert (false) : "rapp " + getFingerprint() + 
		    " aleady has proccess " + p.getPid();
	    }
	}
    }

    /**
     * Users are rebuilt rather than removed one by one because other processes may share a user:
     * with two processes owned by root, removing one still leaves root.
     */
    public void unassociateProcess(Process p) {
	assert (Data.isServer()) : "unassociateProcess not running in server";

	// rebuild the user table from the remaining processes
	synchronized (processes) {
	    if (processes.containsKey(p.getUkey())) {
		processes.remove(p.getUkey());
	    } else {
		assert (false) : "rapp " + getFingerprint() + 
		    " doesn't have process " + p.getPid();
	    }

	    synchronized (this) {
		processCount = processes.size();
	    }

	    users.clear();
	    Process op = null;
	    for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		op = (Process) iter.next();
		users.put(op.getUser(), op.getUser());
	    }

	    // Dropping the parm values lets matchParmedValues accept new values for the next run.
	    if (processes.isEmpty()) {
		parmedValues = null;
	    }
	}
    }

    public boolean hasProcess(Process p)
    {
	assert (Data.isServer()) : "unassociateProcess not running in server";
	synchronized (processes) {
	    return (processes.containsKey(p.getUkey()));
	}
    }

    public void setVisible(boolean b)
    {
	if (matchable != null) {
	    matchable.setVisible(b);
	}
    }

    /**
     * Built on the first call and then cached, so later changes to users, pids or sessions don't
     * change it. For example, matchable key "app", host key "h1", parm values "x" and user root on
     * a user-sensitive matchable give "ra:app:h1:Vx:Uroot".
     */
    public Ukey getUkey()
    {
	// make up a unique name for the running app
	// based on the application and host name
	// (if it has a matchable)
	if (ukey == null) {
	    if (matchable != null) {
		assert (processes.size() > 0) : "must have a process before generating ukey";
		String key = UKEYPREFIX + matchable.getUkey().toString();
		key += (":" + hostKey);
		if (parmedValues != null && !parmedValues.equals("")) {
		    key += ":V" + parmedValues;
		}
		if (matchable.isUserSensitive()) {
		    key += ":U" + getUsers();
		}
		if (matchable.isPidSensitive()) {
		    key += ":P" + getPids();
		}
		if (matchable.isSessionSensitive()) {
		    key += ":S" + getSessions();
		}
		ukey = new Ukey(key);
	    } else {
		// no matchable, make up a name
		ukey = new Ukey(UKEYPREFIX + getName() + ":" + hostKey);
	    }
	}
	return ukey;
    }

    public RealInterval getDataset()
    {
	return dataset;
    }

    private void setDataset(RealInterval ri)
    {
	dataset = ri;
    }

    public int getUps()
    {
	return ups;
    }

    public long getStartTime() {
	return startTime;
    }

    public long getStopTime() {
	return stoppedTime;
    }

    public long getLastRunTime() {
	return lastRunTime;
    }

    // sum the resources of our processes and, while alive,
    // record them as a new point in the dataset
    public void accumulate()
    {
	logger.fine("accumulate " + getFingerprint());
	resources.clear();
	synchronized (processes) {
	    if (!processes.isEmpty()) {
		for (Iterator iter = processes.values().iterator(); iter.hasNext();) {
		    Process p = (Process) iter.next();
		    resources.accumulateResources(p);
		}
	    }
	}
	if (dead) {
	    return;
	}

	long now = System.currentTimeMillis();

	dataset.addTime(now);
	// CPU is scaled by 100 and truncated. Resident memory is pmem as a whole percent of vmem: pmem
	// 300 and vmem 1200 give 25. A zero vmem gives 0, so there is no division by zero.
	long cpu = (long) (100.0 * resources.getCpu());
	long pmem = resources.getPmem();
	long vmem = resources.getVmem();
	long resmem = ((vmem > 0) ? ((100 * pmem) / vmem) : (0));

	dataset.addMeasurement(Metric.Type.CpuPct, cpu);
	dataset.addMeasurement(Metric.Type.Pmem, pmem);
	dataset.addMeasurement(Metric.Type.Vmem, vmem);
	dataset.addMeasurement(Metric.Type.ResmemPct, resmem);
    }

    public Resources getResources()
    {
	return resources;
    }

    private void setResources(Resources r)
    {
	resources = r;
    }

    // ---------------------------------------------------------
    // the mergeable interface
    public boolean sameAs(RunningApplication ra)
    {
	return (this.getUkey().sameAs(ra.getUkey()));
    }

    // ---------------------------------------------------------

    public boolean checkStopped(long msgtime)
    {
	synchronized (this) {
	    if (processCount < 1) {
		if (!dead) {
		    Data.getData().addEventable(this);
		    Host host = Data.getData().getHost(hostKey);
		    Event.create(EventType.Type.APPLICATION_STOP, this, host);
		    dead = true;
		    stoppedTime = msgtime;
		    // Only a template can make the stop permanent; any other matchable can always come
		    // back.
		    if (matchable instanceof Template) {
			Template t = (Template) matchable;
			if (!t.isResurrectable()) {
			    permanentlyDead = true;
			}
		    }
		    // one last point...
		    long now = System.currentTimeMillis();
		    dataset.addTime(now);
		    dataset.addMeasurement(Metric.Type.CpuPct, -1);
		    dataset.addMeasurement(Metric.Type.Pmem, -1);
		    dataset.addMeasurement(Metric.Type.Vmem, -1);
		    dataset.addMeasurement(Metric.Type.ResmemPct, -1);
		    lastRunTime = startTime;
		    startTime = Long.MAX_VALUE;
		}
	    } else {
		if (dead) {
		    Host host = Data.getData().getHost(hostKey);
		    Event.create(EventType.Type.APPLICATION_START, this, host);
		    ups++;
		}
		dead = false;
	    }
	}
	return dead;
    }

    // ---------------------------------------------------------
    // eventable methods:
    public boolean belongs(Ukey u)
    {
	// Claims any key carrying the prefix that getUkey puts on every running application key.
	return u.startsWith(UKEYPREFIX);
    }

    // check the matchable
    public boolean isUserSensitive()
    {
	if (matchable != null) {
	    return matchable.isUserSensitive();
	} else {
	    return false;
	}
    }

    // check the matchable
    public boolean isPidSensitive()
    {
	if (matchable != null) {
	    return matchable.isPidSensitive();
	} else {
	    return false;
	}
    }

    // check the matchable
    public boolean isSessionSensitive()
    {
	if (matchable != null) {
	    return matchable.isSessionSensitive();
	} else {
	    return false;
	}
    }

    /**
     * Adds users, pids and sessions only where the matchable is sensitive to them, mirroring the
     * parts of the ukey.
     */
    public String getFingerprint()
    {
	if (matchable != null) {
	    String s = "{" + matchable.getFingerprint();
	    s += (" host=" + getHostName());
	    if (matchable.isUserSensitive()) {
		s += (" users=" + getUsers());
	    }
	    if (matchable.isPidSensitive()) {
		s += (" pids=" + getPids());
	    }
	    if (matchable.isSessionSensitive()) {
		s += (" sess=" + getSessions());
	    }
	    s += "}";
	    return s;
	} else {
	    return "{" + getName() + " host=" + getHostName() + "}";
	}
    }

    // ------------------------------------------------------------
    // the matchable interface

    public boolean isProjectable() {
	if (matchable == null) {
	    return false;
	} else {
	    return matchable.isProjectable();
	}
    }

    /**
     * Two applications share a signature when their matchables match at level k, hold the same
     * user sets both ways, and have equal session and pid sets where the matchable is sensitive to
     * them. Their parm values must also agree.
     */
    public boolean matchesSignature(RunningApplication rapp, int k)
    {
	// double-check that the matchables agree
	if (!getMatchable().matches(rapp.getMatchable(), k)) {
	    return false;
	}

	// what they have to have in common:

	// users
	if (getMatchable().isUserSensitive()) {
	    if (!(this.matchesAllUsers(rapp) && rapp.matchesAllUsers(this))) {
		return false;
	    }
	}

	// sessions 
	if (isSessionSensitive()) {
	    // Sets ignore counts, so two processes in session 5 and one process in session 5 give
	    // equal session sets.
	    Set s1 = new HashSet();
	    Set s2 = new HashSet();
	    for (Process p : rapp.processes.values()) {
		s1.add(p.getSid());
	    }
	    for (Process p : processes.values()) {
		s2.add(p.getSid());
	    }
	    if (!s1.equals(s2)) {
		return false;
	    }
		
	}

	// pids
	if (isPidSensitive()) {
	    Set s1 = new HashSet();
	    Set s2 = new HashSet();
	    for (Process p : rapp.processes.values()) {
		s1.add(p.getPid());
	    }
	    for (Process p : processes.values()) {
		s2.add(p.getPid());
	    }
	    if (!s1.equals(s2)) {
		return false;
	    }
	}

	return matchParmedValues(rapp);
    }

    public boolean matches(Matchable m, int k)
    {
	if (matchable == null) {
	    return false;
	} else {
	    return matchable.matches(m, k);
	}
    }

    // return the rules that this thing
    // uses to match things
    public MatchableRules getRules()
    {
	if (matchable == null) {
	    return null;
	} else {
	    return matchable.getRules();
	}
    }


    // recurse down to application classes
    // and return the real thing proposed by
    // the matchable part of a rapp
    public Matchable getRealMatchable() {
	Matchable ret = getMatchable();
	if (ret instanceof RunningApplication) {
	    RunningApplication ra = (RunningApplication) ret;
	    return ra.getRealMatchable();
	} else {
	    return ret;
	}
    }

}
