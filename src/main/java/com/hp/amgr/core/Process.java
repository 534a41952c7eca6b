/*
 * Holds one observed operating-system process on a host: collector code fills its identity, path,
 * command line and ports through the add setters, and its CPU and memory figures into a Resources
 * object. Matching code then tests it with the regex-based matches methods, and links it to at
 * most one running application by key. Unknown string fields read back as "*" and unknown numeric
 * ids as -1. Its unique key is built lazily from the host key and pid, and the static helpers take
 * arrays of processes out of shared lists and maps while holding their locks.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * represents a single process
**/

public class Process extends Collected implements Remotable {
	private static final String UKEYPREFIX = "pr:"; // unique key prefix
	static Logger logger = Logger.getLogger("am.process");
	Long id;
	/**
	 * Stays at Long.MAX_VALUE until setStartTime is called.
	 */
	long startTime = Long.MAX_VALUE;
	int pid = -1;
	int ppid = -1;
	int uid = -1;
	int gid = -1;
	int sid = -1;
	String user = null;
	String group = null;
	String path = null;
	String basename = null;
	String cmdline = null;
	String cwd = null;
	String cterm = null;
	Set ports = null;
	boolean system = false;
	/**
	 * Set only by the public constructor; the protected constructor leaves it null, and onHost
	 * then returns false.
	 */
	Ukey hostKey = null;   // key of hosting host
	Ukey rAppKey = null;  // key of hosting running application
	boolean matchedByAgent = false;
	Resources resources = null;
	Process parent = null;
	Vector children = null;

	public String getFingerprint() {
		return "{pid=" + pid + " path=" + path + "}";
	}

	public boolean sameHost(Ukey key) {
		return hostKey.equals(key);
	}

	/**
	 * The assertion allows a second association only once setMatchedByAgent has been called;
	 * otherwise the process must not have an application key yet.
	 */
	public void associateApp(RunningApplication application) {
		assert (matchedByAgent || rAppKey == null)
			: "process already associated with an application";
		rAppKey = application.getUkey();
	}

	/**
	 * The key "*" leaves the process unassociated, while any other string is turned into a Ukey.
	 */
	public void associateAppUkey(String runAppKey) {
		assert rAppKey == null
			: "process already associated with an application";
		if (!runAppKey.equals("*"))
			rAppKey = Ukey.make(runAppKey);
	}

	/**
	 * Tells the running application to drop this process before clearing the key, so both sides
	 * stop referring to each other; if the application can no longer be found, only the key is
	 * cleared.
	 */
	public void unassociateApp() {
		assert rAppKey != null
			: "process not associated with an application";
		RunningApplication rApp = Data.getData().getRunningApplication(rAppKey);
		if (rApp != null)
			rApp.unassociateProcess(this);
		rAppKey = null;
	}

	public void setMatchedByAgent() {
		matchedByAgent = true;
	}

	public boolean wasMatchedByAgent() {
		return matchedByAgent;
	}

	public boolean sameApplication(String rAppUkey) {
		if (rAppKey == null)
			return false;
		return rAppKey.matches(rAppUkey);
	}

	public Ukey getRAppKey() {
		return rAppKey;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long l) {
		startTime = l;
	}

	private void setId(Long newId) {
		id = newId;
	}

	private Long getId() {
		return id;
	}

	/**
	 * Compiles s as a regular expression on every call and uses find, so it may match anywhere in
	 * the path: "java" matches "/usr/bin/java". An empty or null pattern, or an unknown path,
	 * gives false.
	 */
	public boolean matchesPath(String s) {
		if (s != null && s.length() > 0 && path != null) {
			Pattern pattern = Pattern.compile(s);
			Matcher matcher = pattern.matcher(path);
			boolean found = matcher.find();
			if (found) {
				if (logger.isLoggable(Level.FINER))
					logger.finer("Process.matchesPath() process: " + this + " s: " + s);
				return true;
			}
		}
		return false;
	}

	public boolean matchesArg(String s) {
		return matchesCmdline(s);
	}

	/**
	 * Like matchesPath, a match anywhere in the command line counts; an unknown command line gives
	 * false.
	 */
	public boolean matchesCmdline(String s) {
		if (cmdline != null) {
			Pattern pattern = Pattern.compile(s);
			Matcher matcher = pattern.matcher(cmdline);
			if (matcher.find()) {
				if (logger.isLoggable(Level.FINER))
					logger.finer("Process.matchesCmdline() process: " + this + " s: " + s);
				return true;
			}
		}
		return false;
	}

	public boolean matchesUser(String s) {
		if (user != null) {
			Pattern pattern = Pattern.compile(s);
			Matcher matcher = pattern.matcher(user);
			return matcher.find();
		}
		return false;
	}

	public boolean matchesGroup(String s) {
		if (group != null) {
			Pattern pattern = Pattern.compile(s);
			Matcher matcher = pattern.matcher(group);
			return matcher.find();
		}
		return false;
	}

	public boolean matchesEnv(String variable, String pattern) {
		assert false : "Process.matchesEnv() not implemented";
		return false;
	}

	public Process(int pid, Host host) {
		hostKey = host.getUkey();
		this.pid = pid;
		resources = new Resources();
	}

	protected Process() {
	}

	public Ukey getHostKey() {
		return hostKey;
	}

	public int getPid() {
		return pid;
	}

	public boolean hasPid(int pid) {
		return this.pid == pid;
	}

	public int getPpid() {
		return ppid;
	}

	public int getUid() {
		return uid;
	}

	public int getGid() {
		return gid;
	}

	public int getSid() {
		return sid;
	}

	public int getSession() {
		return sid;
	}

	public boolean matchesSession(int i) {
		return (sid == i);
	}

	public String getPath() {
		return path;
	}

	/**
	 * Computes the last path component once and caches it; a later addPath call does not refresh a
	 * basename that was already computed.
	 */
	private void begetBasename() {
		if (basename == null && path != null) {
			File file = new File(path);
			basename = file.getName();
		}
	}

	public String getPathBasename() {
		begetBasename();
		return basename;
	}

	/**
	 * True for names such as "-bash" or "sshd:", which carry an extra leading dash or trailing
	 * colon.
	 */
	public boolean isPathBasenameFunny() {
		begetBasename();
		if (basename == null)
			return false;
		if (basename.startsWith("-"))
			return true;
		if (basename.endsWith(":"))
			return true;
		return false;
	}

	/**
	 * Only one form is trimmed, and the leading dash is checked first: "-bash" gives "bash",
	 * "sshd:" gives "sshd", and "-x:" gives "x:".
	 */
	public String getDefunniedPathBasename() {
		begetBasename();
		if (basename == null)
			return null;
		if (basename.startsWith("-"))
			return basename.substring(1);
		if (basename.endsWith(":"))
			return basename.substring(0, basename.length()-1);
		return basename;
	}

	/**
	 * This getter and the ones after it return "*" in place of an unknown value.
	 */
	public String getCwd() {
		if (cwd != null)
			return cwd;
		return "*";
	}

	public String getUser() {
		if (user != null)
			return user;
		return "*";
	}

	public String getGroup() {
		if (group != null)
			return group;
		return "*";
	}

	public String getExec() {
		if (path != null)
			return path;
		return "*";
	}

	public String getCmdline() {
		if (cmdline != null)
			return cmdline;
		return "*";
	}

	public String getCterm() {
		if (cterm != null)
			return cterm;
		return "*";
	}

	public String getLpath() {
		return "";
	}

	public String getCpath() {
		return "";
	}

	public void addPid(int pid) {
		this.pid = pid;
	}

	public void addPpid(int ppid) {
		this.ppid = ppid;
	}

	public void addUid(int uid) {
		this.uid = uid;
	}

	public void addGid(int gid) {
		this.gid = gid;
	}

	public void addSid(int sid) {
		this.sid = sid;
	}

	/**
	 * The string setters intern their argument, so a null argument throws NullPointerException.
	 */
	public void addUser(String user) {
		this.user = user.intern();
	}

	public void addGroup(String group) {
		this.group = group.intern();
	}

	public void addPath(String path) {
		this.path = path.intern();
		assert !this.path.endsWith(" ") : getFingerprint() + " path ends with space";
	}

	public void addCmdline(String cmdline) {
		this.cmdline = cmdline.intern();
	}

	public void addCwd(String cwd) {
		this.cwd = cwd.intern();
	}

	public void addCterm(String cterm) {
		this.cterm = cterm.intern();
	}

	public void setPorts(Set ports) {
		this.ports = ports;
	}

	// divides a raw cpu value by the host's processor count
	private double normalize(double preNorm) {
		int numCpus = 1;
		try {
			Host host = Data.getData().getHost(hostKey);
			numCpus = host.getProcessors();
		// if not configured in, just leave unchanged
		} catch (NumberFormatException e) { };
		return preNorm / numCpus;
	}

	public void addCpu(double cpu) {
		resources.setCpu(normalize(cpu));
	}

	public void addUserCpu(double cpu) {
		resources.setUserCpu(normalize(cpu));
	}

	public void addSysCpu(double cpu) {
		resources.setSysCpu(normalize(cpu));
	}

	/**
	 * Unlike the other CPU setters, the nice value is stored as given, without normalize.
	 */
	public void addNiceCpu(double cpu) {
		resources.setNiceCpu(cpu);
	}

	public void addRssData(long rssData) {
		resources.setRssData(rssData);
	}

	public void addRssText(long rssText) {
		resources.setRssText(rssText);
	}

	public void addRssStack(long rssStack) {
		resources.setRssStack(rssStack);
	}

	public void addRssPrivate(long rssPrivate) {
		resources.setRssPrivate(rssPrivate);
	}

	public void addRssOther(long rssOther) {
		resources.setRssOther(rssOther);
	}

	public void addVssData(long vssData) {
		resources.setVssData(vssData);
	}

	public void addVssText(long vssText) {
		resources.setVssText(vssText);
	}

	public void addVssStack(long vssStack) {
		resources.setVssStack(vssStack);
	}

	public void addVssMmap(long vssMmap) {
		resources.setVssMmap(vssMmap);
	}

	public Resources getResources() {
		return resources;
	}

	private void setResources(Resources res) {
		resources = res;
	}

	public String toString() {
		String s = super.toString();
		s += " pid=" + pid;
		s += " ppid=" + ppid;
		s += " uid=" + uid;
		s += " gid=" + gid;
		s += " sid=" + sid;
		s += " user=" + user;
		s += " path=" + path;
		s += " cwd=" + cwd;
		s += " cmdline=" + cmdline;
		s += " ports=";
		if (ports != null)
			s += ports;
		return s;
	}

	public String[] getPorts() {
		if (ports == null)
			return new String[0];
		return (String[]) ports.toArray(new String[0]);
	}

	public void dump() {
		System.out.println("pid " + toString());
	}

	public boolean sameHost(Process process) {
		if (hostKey == process.hostKey)
			return true;
		return false;
	}

	/**
	 * Two processes count as the same user only when both users are known and the strings are
	 * equal.
	 */
	public boolean sameUser(Process process) {
		if (user == null)
			return false;
		if (process.user == null)
			return false;
		if (user.equals(process.user))
			return true;
		return false;
	}

	public static void makeTree(Vector v) {
		logger.fine("maketree of " + v.size());
	}

	/**
	 * Holds the list's lock for the whole copy, so other code that locks on the same list cannot
	 * change it meanwhile.
	 */
	static Process[] toArray(List list) {
		synchronized (list) {
			Process array[] = new Process[list.size()];
			for (int i = 0; i < list.size(); i++)
				array[i] = (Process) list.get(i);
			return array;
		}
	}

	/**
	 * Copies the values into a Hashtable before enumerating them, so the array order follows that
	 * copy rather than the map.
	 */
	static Process[] toArray(Map processMap) {
		synchronized (processMap) {
			Process array[] = new Process[processMap.size()];

			Hashtable copy = new Hashtable(processMap);
			Enumeration e = copy.elements();
			int i = 0;
			while (e.hasMoreElements()) {
				array[i++] = (Process) e.nextElement();
			}

			return array;
		}
	}

	public boolean onHost(Host host) {
		assert host != null : "got null host in Process.onHost()";
		if (hostKey == null)
			return false;
		if (host.getUkey() != hostKey)
			return false;
		return true;
	}

	/**
	 * Built once from UKEYPREFIX, the host key's string form and the pid, then cached; a later
	 * addPid does not change a key that has already been built.
	 */
	public Ukey getUkey() {
		if (ukey == null)
			ukey = new Ukey(UKEYPREFIX + hostKey + ":" + pid);
		return ukey;
	}

	public boolean isUnix() {
		return true;
	}

	/**
	 * Treats a process with parent pid 0, or one whose path is the placeholder "*", as special.
	 */
	public boolean isSpecial() {
		if (isUnix() && ppid == 0)
			return true;
		if (path != null && path.equals("*"))
			return true;
		return false;
	}

	/**
	 * Only checks the prefix, so any key that starts with "pr:" counts as a process key.
	 */
	public boolean belongs(Ukey key) {
		return key.startsWith(UKEYPREFIX);
	}

	public void setSystem(boolean b) {
		system = b;
	}

	public boolean isSystem() {
		return system;
	}
}
