/*
 * Holds the core's in-memory registries of hosts, platforms, packages, applications, events,
 * template files and VSE workloads, each a Hashtable keyed by Ukey or by path or id, and serves
 * them through DataInterfaceThick. main wires the single instance in as Data.data and loads
 * templates and saved workloads. It then starts the ProxyServer, the AgentListener and periodic
 * jobs that run state engines, reread templates, prune events, sample statistics and poll the sim
 * communicator. Readers mostly copy a map's values or keys under its monitor and work on the copy,
 * so no registry lock is held while they call into hosts or packages. Template lookups go through
 * the user and system file maps under syncTemplates, and user templates take precedence over
 * system ones of the same key.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.ProxyServer;
import com.hp.amgr.util.Logging;
import com.hp.amgr.util.Ukey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server data: the registries of the core, in the one core JVM.
 *
 * Lock order: host.processesOld, then syncTemplates, then the registries,
 * under which nothing calls out to the rest of the core.
 */
public class DataServer extends Data implements DataInterfaceThick {

	static Logger logger = Logger.getLogger("am.dataserver");

	/**
	 * Set once by getInstance; main reads it directly right after calling getInstance.
	 */
	private static DataServer singleton = null;

	Hashtable<Ukey,Host> hosts = new Hashtable<Ukey,Host>();
	Hashtable<Ukey,Platform> platforms = new Hashtable<Ukey,Platform>();
	Hashtable<Ukey,Package> packages = new Hashtable<Ukey,Package>();
	/**
	 * Packages whose parent is not registered yet; addPackage retries them each time a package
	 * arrives.
	 */
	Vector<Package> parentless = new Vector<Package>();
	Hashtable<Ukey,AbstractApplication> absApps = new Hashtable<Ukey,AbstractApplication>();
	Hashtable<Ukey,InstalledApplication> instApps = new Hashtable<Ukey,InstalledApplication>();
	Hashtable<Ukey,RunningApplication> runApps = new Hashtable<Ukey,RunningApplication>();
	Hashtable<Ukey,Eventable> eventables = new Hashtable<Ukey,Eventable>();
	Hashtable<Ukey,Event> events = new Hashtable<Ukey,Event>();
	// template files by absolute path: system ("Amgr") and user ones
	Hashtable<String,TemplateFile> amgrFiles = new Hashtable<String,TemplateFile>();
	Hashtable<String,TemplateFile> userFiles = new Hashtable<String,TemplateFile>();
	Hashtable<String,VseWorkload> workloads = new Hashtable<String,VseWorkload>();
	private final Object syncTemplates = new Object();
	/**
	 * Volatile, so templatesModified, called from other threads, sees the latest stamp without
	 * taking syncTemplates.
	 */
	volatile long templatesTime = 0; // when templates last changed
	long startTime = System.currentTimeMillis();
	/**
	 * Points of the server statistics; sample writes them under this object's own monitor.
	 */
	RealInterval dataset = new RealInterval();

	// creates the instance only; main loads and starts the rest (two-phase init)
	public static synchronized DataInterfaceThick getInstance() {
		// Synchronized on the class, so concurrent first calls still create only one instance; no
		// data is loaded here.
		if (singleton == null)
			singleton = new DataServer();
		return singleton;
	}

	public static void main(String[] args) {
		// Data.data and Data.server are set before anything reads or serves data. Templates and
		// workloads load before the proxy and the agent listener start, so the first requests and
		// reports see them.
		Data.data = getInstance();
		Data.server = true;
		DataServer ds = singleton;
		Logging.initServer("core");
		Properties.getProperties().log();
		ds.readTemplates();
		ds.resurrectWorkloads();
		new ProxyServer(DataInterfaceThick.class, ds).start();
		new AgentListener().start();
		// In each pass every host state engine runs before any package state engine.
		every("stater", "stater.interval", () -> {
			for (Host h : ds.getHosts())
				h.stateEngine(false);
			for (Package p : ds.getPackages())
				p.stateEngine();
		});
		every("templatereader", "templatereader.interval", ds::readTemplates);
		every("eventspruner", "eventspruner.interval", ds::pruneEvents);
		every("gcer", "gcer.interval", ds::sample);
		every("sim", "sim.interval", () -> SimCommunicator.getSimCommunicator().getSimNodes());
		logger.info("core started");
	}

	// runs job in a thread of its own, then again after the seconds of property interval
	static void every(String name, String interval, Runnable job) {
		// The job runs at once and then after each sleep; the interval is reread every round, so a
		// changed property applies from the next sleep.
		new Thread(() -> {
			while (true) {
				try {
					// Catching Throwable keeps one failed run, even an Error, from ending the
					// job's thread.
					job.run();
				} catch (Throwable e) {
					logger.log(Level.WARNING, name + " caught " + e, e);
				}
				try {
					// Sleeps at least one second: an interval of 0 or below sleeps 1000 ms, and 30
					// sleeps 30000 ms.
					Thread.sleep(1000L * Math.max(1, Properties.getProperties().getPropertyInt(interval)));
				} catch (InterruptedException e) {
					// An interrupt ends the job for good.
					return;
				}
			}
		}, name).start();
	}

	void readTemplates() {
		Properties p = Properties.getProperties();
		// System templates come from execroot/templates and user ones from
		// dataroot/templates/local. Each group is registered first and then validated, which drops
		// the entries whose files fail validation.
		for (File f : atdFiles(p.getProperty("execroot") + SEPARATOR + "templates"))
			findaddAmgrTemplateFile(f.getAbsolutePath());
		validateAmgrTemplateFiles();
		for (File f : atdFiles(p.getProperty("dataroot") + SEPARATOR + "templates" + SEPARATOR + "local"))
			findaddUserTemplateFile(f.getAbsolutePath());
		validateUserTemplateFiles();
	}

	static File[] atdFiles(String dir) {
		// listFiles returns null for a missing or unreadable directory; that becomes an empty
		// array, so callers can loop without a check.
		File[] files = new File(dir).listFiles((d, n) -> n.endsWith(TemplateFile.SUFFIX));
		return files == null ? new File[0] : files;
	}

	// one point of the server statistics
	void sample() {
		Runtime rt = Runtime.getRuntime();
		// The time and all six measurements go in under the dataset monitor, so a reader
		// synchronizing on it sees whole points.
		synchronized (dataset) {
			dataset.addTime(System.currentTimeMillis());
			dataset.addMeasurement(Metric.Type.Usedheap, rt.totalMemory() - rt.freeMemory());
			dataset.addMeasurement(Metric.Type.Maxheap, rt.maxMemory());
			dataset.addMeasurement(Metric.Type.Processes, getProcessCount());
			dataset.addMeasurement(Metric.Type.Debriss, getDebrisCount());
			dataset.addMeasurement(Metric.Type.PackAll, sum(Host::getPackageCount));
			dataset.addMeasurement(Metric.Type.PackCompl, sum(Host::getCompleteCount));
		}
	}

	//////////////
	// helpers
	//////////////

	static <T> T get(Map<Ukey,T> m, Ukey k) {
		// Hashtable.get throws on a null key, so a null key is answered with null instead.
		return k == null ? null : m.get(k);
	}

	static <T> Vector<T> values(Map<?,T> m) {
		// Hashtable methods lock the table itself, so holding its monitor keeps writers out while
		// the values are copied; the caller then iterates the copy without any lock.
		synchronized (m) {
			return new Vector<T>(m.values());
		}
	}

	static <T> Ukey[] keys(Map<Ukey,T> m, Predicate<T> p) {
		Vector<Ukey> v = new Vector<Ukey>();
		// The predicate runs under the map's monitor, so it sees one consistent set of entries.
		synchronized (m) {
			for (Map.Entry<Ukey,T> e : m.entrySet())
				if (p.test(e.getValue()))
					v.add(e.getKey());
		}
		return v.toArray(new Ukey[0]);
	}

	int sum(ToIntFunction<Host> f) {
		int n = 0;
		// Iterates a snapshot from getHosts; hosts added meanwhile count from the next call on.
		for (Host h : getHosts())
			n += f.applyAsInt(h);
		return n;
	}

	static String blank(String s) {
		// Turns the empty string into null, so callers treat absent and empty alike.
		return (s == null || s.equals("")) ? null : s;
	}

	// keys of events by eventer, or at location when not null
	Vector<Ukey> selectEvents(Collection<Ukey> eventers, Ukey location) {
		Vector<Ukey> v = new Vector<Ukey>();
		// An event qualifies by its eventer key or, when a location is given, by its location;
		// getEventerLocationAndEventKeys passes the same key as both.
		for (Event e : values(events))
			if (eventers.contains(e.getEventableKey()) || (location != null && e.hasSameLocation(location)))
				v.add(e.getUkey());
		return v;
	}

	// the template files, user ones first
	Vector<TemplateFile> templateFiles() {
		// User files come first, so fileOf and getTemplates find a user template before a system
		// one of the same key.
		Vector<TemplateFile> v = values(userFiles);
		v.addAll(values(amgrFiles));
		return v;
	}

	TemplateFile fileOf(Ukey ukey) {
		// Example: a key held in both a user and a system file resolves to the user file. Returns
		// null when no file holds the key.
		synchronized (syncTemplates) {
			for (TemplateFile tf : templateFiles())
				if (tf.getTemplate(ukey) != null)
					return tf;
		}
		return null;
	}

	TemplateFile findadd(Hashtable<String,TemplateFile> files, String path) {
		synchronized (files) {
			// The path is made absolute, so relative and absolute forms of one file share one
			// entry; lookup and put run under the map's monitor, so two callers cannot create two
			// TemplateFile objects for one path.
			String name = new File(path).getAbsolutePath();
			TemplateFile tf = files.get(name);
			if (tf == null)
				files.put(name, tf = new TemplateFile(name));
			return tf;
		}
	}

	// refreshes the files of one group, dropping the files that are gone
	void validate(Hashtable<String,TemplateFile> files, boolean user) {
		synchronized (syncTemplates) {
			for (TemplateFile tf : values(files)) {
				// The old mtime is kept so that a change seen by refresh, or a failed validation,
				// advances templatesTime and tells templatesModified pollers to reload.
				long mtime = tf.mtime;
				tf.refresh();
				if (tf.mtime != mtime || !tf.validate())
					templatesTime = System.currentTimeMillis();
				// Invalid files leave the map; the templates of valid user files are marked as
				// user ones on every pass.
				if (!tf.validate())
					files.remove(tf.getName());
				else if (user)
					for (Template t : tf.getTemplates())
						t.setUser(true);
			}
		}
	}

	// the server's form of a template from the UI: user, canonical platform
	void canonical(Template t) {
		t.setUser(true);
		// The platform is set again from the template's own ostype, osversion and arch.
		t.setPlatform(t.getOstype(), t.getOsversion(), t.getArch());
	}

	//////////////
	// abstract applications
	//////////////

	public int getAbstractApplicationCount() { return absApps.size(); }
	public Ukey[] getAbstractApplicationKeys() { return Ukey.toArray(absApps); }
	public AbstractApplication getAbstractApplication(Ukey ukey) { return get(absApps, ukey); }

	public AbstractApplication findAbstractApplication(Matchable m) {
		// Abstract application keys are the matchable's key prefixed with aa:.
		return absApps.get(new Ukey("aa:" + m.getUkey()));
	}

	public boolean isAbsAppVisible(Ukey ukey) {
		AbstractApplication a = get(absApps, ukey);
		return a != null && a.isVisible();
	}

	public void addAbstractApplication(AbstractApplication absApp) { absApps.put(absApp.getUkey(), absApp); }

	public synchronized AbstractApplication findaddAbstractApplication(Matchable m) {
		// Synchronized on the server like the other findadd methods; when nothing is found, a new
		// AbstractApplication is constructed from the matchable.
		AbstractApplication a = findAbstractApplication(m);
		return a != null ? a : new AbstractApplication(m);
	}

	//////////////
	// installed applications
	//////////////

	public int getInstalledApplicationCount() { return instApps.size(); }
	public Ukey[] getInstalledApplicationKeys() { return Ukey.toArray(instApps); }

	// callers pass a host key or an abstract application key
	public Ukey[] getInstalledApplicationKeys(Ukey ukey) {
		// The host map is tried first, then the abstract applications; a key in neither yields an
		// empty array.
		Host h = get(hosts, ukey);
		if (h != null)
			return h.getInstalledApplicationKeys();
		AbstractApplication a = get(absApps, ukey);
		return a == null ? new Ukey[0] : a.getInstalledApplicationKeys();
	}

	public InstalledApplication getInstalledApplication(Ukey ukey) { return get(instApps, ukey); }

	public boolean isInstAppVisible(Ukey ukey) {
		InstalledApplication a = get(instApps, ukey);
		return a != null && a.isVisible();
	}

	public void addInstalledApplication(InstalledApplication instApp) { instApps.put(instApp.getUkey(), instApp); }
	public void delInstalledApplication(InstalledApplication instApp) { instApps.remove(instApp.getUkey()); }

	//////////////
	// running applications
	//////////////

	public int getRunningApplicationCount() {
		// Counts only running applications that are neither internal nor dead, unlike
		// getRunningApplicationKeys, which returns them all.
		return keys(runApps, a -> !a.isInternal() && !a.isDead()).length;
	}

	public Ukey[] getRunningApplicationKeys() { return Ukey.toArray(runApps); }

	// callers pass a host key or an abstract application key
	public Ukey[] getRunningApplicationKeys(Ukey ukey) {
		Host h = get(hosts, ukey);
		if (h != null)
			return h.getRunningApplicationKeys();
		AbstractApplication a = get(absApps, ukey);
		return a == null ? new Ukey[0] : a.getRunningApplicationKeys();
	}

	public Ukey[] getRunningApplicationKeysByMatchable(Ukey tUkey) {
		// Matches by the matchable's key and skips internal applications, including dead ones in
		// the result.
		return keys(runApps, a -> !a.isInternal() && a.getMatchable().getUkey().equals(tUkey));
	}

	public Ukey[] getLiveRunningApplicationKeys() { return keys(runApps, a -> !a.isDead()); }
	public Ukey[] getDeadRunningApplicationKeys() { return keys(runApps, a -> a.isDead()); }
	public RunningApplication getRunningApplication(Ukey ukey) { return get(runApps, ukey); }

	public RealInterval getRunningApplicationDataset(Ukey ukey) {
		RunningApplication a = get(runApps, ukey);
		return a == null ? null : a.getDataset();
	}

	public boolean isRunAppVisible(Ukey ukey) {
		RunningApplication a = get(runApps, ukey);
		return a != null && a.isVisible();
	}

	public void addRunningApplication(RunningApplication runApp) { runApps.put(runApp.getUkey(), runApp); }

	//////////////
	// hosts and processes
	//////////////

	public int getHostCount() { return hosts.size(); }
	public Ukey[] getHostKeys() { return Ukey.toArray(hosts); }
	public Ukey[] getVisibleHostKeys() { return keys(hosts, Host::isVisible); }
	public Host getHost(Ukey ukey) { return get(hosts, ukey); }
	/**
	 * Looks up by the key Host.makeUkey derives from the name, the lookup AgentListener tries
	 * before falling back to short-name matches.
	 */
	public Host getHost(String hostname) { return hosts.get(Host.makeUkey(hostname)); }

	public boolean isHostEnableVisible(Ukey ukey) {
		Host h = get(hosts, ukey);
		return h != null && h.isEnableVisible();
	}

	public void setHostEnableVisible(Ukey ukey, boolean makeVisible) {
		Host h = get(hosts, ukey);
		if (h != null)
			h.setEnableVisible(makeVisible);
	}

	// the same for every host
	public long getProcessInterval(Ukey ukey) { return Properties.getProperties().getPropertyInt("agent.interval.process"); }
	public long getPackageInterval(Ukey ukey) { return Properties.getProperties().getPropertyInt("agent.interval.package"); }

	public int getProcessCount() { return sum(Host::getProcessCount); }

	// callers pass a running application key or a host key
	public int getProcessCount(Ukey ukey) {
		// A running application key is tried first; otherwise the key is treated as a host key.
		RunningApplication a = get(runApps, ukey);
		return a != null ? a.getProcessCount() : getHost(ukey).getProcessCount();
	}

	public Ukey[] getProcessKeys(Ukey ukey) { return get(runApps, ukey).getProcessKeys(); }
	public Process getProcess(Ukey ukey, Ukey puk) { return get(runApps, ukey).getProcess(puk); }
	public int getSystemCount() { return sum(Host::getSystemCount); }
	public int getMatchedCount() { return sum(Host::getMatchedCount); }
	public int getDebrisCount() { return sum(Host::getDebrisCount); }
	public Ukey[] getDebrisKeys(Ukey ukey) { return get(hosts, ukey).getDebrisKeys(); }
	public Process getDebris(Ukey ukey, Ukey puk) { return get(hosts, ukey).getDebris(puk); }

	public Host findaddHost(String name, String pri, Host.AgentSource agentSource) {
		return findaddHost(name, pri, null, agentSource);
	}

	public Host findaddHost(String name, Host.AgentSource agentSource) {
		return findaddHost(name, null, null, agentSource);
	}

	public synchronized Host findaddHost(String name, String pri, Platform platform, Host.AgentSource agentSource) {
		// Synchronized on the server, so lookup and construction are one step for concurrent
		// callers; a given pri replaces the IP of an existing host as well.
		Host h = getHost(name);
		if (h == null)
			h = new Host(name, platform, agentSource);
		if (pri != null)
			h.setIp(pri);
		return h;
	}

	public void addHost(Host host) { hosts.put(host.getUkey(), host); }

	public Host[] getHosts() {
		synchronized (hosts) {
			return Host.toArray(hosts);
		}
	}

	/**
	 * Hosts whose short name matches the given name; AgentListener uses this for agents that
	 * report under another form of their name.
	 */
	public Ukey[] getMatchHosts(String matchAgent) { return keys(hosts, h -> h.sameShortName(matchAgent)); }
	public int getActiveHostCount() { return keys(hosts, Host::isConnected).length; }

	public double getConnectedPct() {
		int n = getHostCount();
		// A fraction rather than a percentage: 3 connected of 4 hosts gives 0.75, and no hosts
		// gives 0.
		return n == 0 ? 0 : (double) getActiveHostCount() / n;
	}

	public float getWarmup() {
		// Complete package entries over all package entries, summed across hosts: 150 of 200 gives
		// 0.75, while isWarm needs 1. With no packages it stays 0, so the core is not warm yet.
		int all = sum(Host::getPackageCount);
		return all == 0 ? 0 : (float) sum(Host::getCompleteCount) / all;
	}

	public boolean isWarm() { return getWarmup() >= 1; }

	public void stat() {
		for (Host h : getHosts())
			h.stat();
	}

	//////////////
	// templates
	//////////////

	public int getTemplateCount() { return getTemplates().length; }

	public Ukey[] getTemplateKeys() {
		Template[] ts = getTemplates();
		Ukey[] keys = new Ukey[ts.length];
		for (int i = 0; i < ts.length; i++)
			keys[i] = ts[i].getUkey();
		return keys;
	}

	public Template getTemplate(Ukey ukey) {
		// Resolves the key through fileOf, so a user template shadows a system one of the same
		// key.
		TemplateFile tf = fileOf(ukey);
		return tf == null ? null : tf.getTemplate(ukey);
	}

	public boolean isTemplateExist(Ukey ukey) { return getTemplate(ukey) != null; }

	public void addUserTemplate(Template template) throws AmExceptionDuplicateEntity {
		// Canonicalizing and recomputing the key come before the check, so a duplicate is found by
		// the key the template will be stored under. The check and the write share syncTemplates,
		// so two adds of one key cannot both pass.
		canonical(template);
		template.updateUkey();
		synchronized (syncTemplates) {
			if (isTemplateExist(template.getUkey()))
				throw new AmExceptionDuplicateEntity(template, "template exists: " + template.getUkey());
			writeUserTemplate(template, null);
		}
	}

	// a system template edited from the UI is saved as a user template of the same key, which wins
	public void updateUserTemplate(Template template) throws AmExceptionMissingEntity, AmExceptionDuplicateEntity {
		canonical(template);
		synchronized (syncTemplates) {
			// A template found in neither group is rejected.
			TemplateFile tf = fileOf(template.getUkey());
			if (tf == null)
				throw new AmExceptionMissingEntity(template, "no template " + template.getUkey());
			// Hashtable.contains tests values, so this asks whether the template lives in a user
			// file. If it does, that file is rewritten; otherwise a new user file is made, which
			// shadows the system template because user files are listed first.
			writeUserTemplate(template, userFiles.contains(tf) ? tf : null);
		}
	}

	private void writeUserTemplate(Template t, TemplateFile tf) throws AmExceptionDuplicateEntity {
		try {
			if (tf == null) {
				// The new file's name comes from a TemplateFile built from the template, and its
				// directory is created before update writes it.
				tf = findaddUserTemplateFile(new TemplateFile(t).getName());
				new File(tf.getName()).getParentFile().mkdirs();
			}
			tf.update(t);
		} catch (AmExceptionDuplicateObject e) {
			throw new AmExceptionDuplicateEntity(t, e.getMessage());
		}
		// Reached only after a successful update, so pollers of templatesModified reload.
		templatesTime = System.currentTimeMillis();
	}

	public void deleteUserTemplate(Template template) throws AmException {
		deleteUserTemplate(template.getUkey(), getHosts(), 0);
	}

	// holds the process lock of every host, so that no host matches while the template goes
	private void deleteUserTemplate(Ukey ukey, Host[] hs, int i) throws AmException {
		// Recurses once per host, nesting each host's processesOld monitor, and takes
		// syncTemplates at the bottom. With three hosts it holds the locks of hosts 0, 1 and 2 in
		// that order, as the lock order above requires. Only the hosts in the snapshot passed in
		// are locked.
		if (i < hs.length) {
			synchronized (hs[i].processesOld) {
				deleteUserTemplate(ukey, hs, i + 1);
			}
			return;
		}
		synchronized (syncTemplates) {
			// Inside all the locks, the template must exist and must be a user one.
			Template t = getTemplate(ukey);
			if (t == null)
				throw new AmExceptionMissingEntity(null, "no template " + ukey);
			if (!t.isUser())
				throw new AmException("only user templates can be deleted: " + ukey);
			AbstractApplication aApp = findAbstractApplication(t);
			for (Host h : hs)
				for (Ukey k : h.getRunningApplicationKeys()) {
					RunningApplication rApp = get(runApps, k);
					// Running applications are compared with the template by identity.
					if (rApp == null || rApp.getMatchable() != t)
						continue;
					// Each matching running application is detached from its host, its abstract
					// application and every workload before it leaves the registry.
					h.delRunningApplication(rApp);
					aApp.delRunningApplication(rApp);
					for (VseWorkload w : values(workloads))
						w.removeApplication(rApp);
					runApps.remove(k);
				}
			// The abstract application and its eventable go together with the template.
			if (aApp != null) {
				absApps.remove(aApp.getUkey());
				eventables.remove(aApp.getUkey());
			}
			// the eventables of its running applications stay: their events still name them;
			// the template is trashed, and its and its application type's events show their info
			fileOf(ukey).deleteTemplate(t);
			// Drops the template's own eventable and stamps the change for templatesModified
			// pollers.
			eventables.remove(ukey);
			templatesTime = System.currentTimeMillis();
		}
	}

	public boolean validTemplate(Template t) {
		// Name and version must both be non-empty; through blank, null and empty fail alike.
		return blank(t.getName()) != null && blank(t.getVersion()) != null;
	}

	public boolean isTemplateVisible(Ukey ukey) {
		Template t = getTemplate(ukey);
		return t != null && t.isVisible();
	}

	public void setTemplateVisible(Ukey ukey, boolean whether) {
		Template t = getTemplate(ukey);
		if (t != null)
			t.setVisible(whether);
	}

	public TemplateFile[] getErrorTemplateFiles() {
		Vector<TemplateFile> v = templateFiles();
		// Works on the copy from templateFiles, so removing the files without errors leaves the
		// maps unchanged.
		v.removeIf(tf -> !tf.hasError());
		return v.toArray(new TemplateFile[0]);
	}

	public boolean templatesModified(long since) { return templatesTime > since; }

	public Template[] getTemplates(Platform platform) {
		Vector<Template> v = new Vector<Template>(Arrays.asList(getTemplates()));
		v.removeIf(t -> !t.matches(platform));
		return Template.toArray(v);
	}

	// user templates win over system ones of the same key
	public Template[] getTemplates() {
		synchronized (syncTemplates) {
			// putIfAbsent keeps the first template seen per key, and templateFiles lists user
			// files first, so user templates win.
			Hashtable<Ukey,Template> h = new Hashtable<Ukey,Template>();
			for (TemplateFile tf : templateFiles())
				for (Template t : tf.getTemplates())
					h.putIfAbsent(t.getUkey(), t);
			return Template.toArray(h);
		}
	}

	public TemplateFile findaddUserTemplateFile(String path) { return findadd(userFiles, path); }
	public TemplateFile findaddAmgrTemplateFile(String path) { return findadd(amgrFiles, path); }
	public void validateUserTemplateFiles() { validate(userFiles, true); }
	public void validateAmgrTemplateFiles() { validate(amgrFiles, false); }
	/**
	 * Exposes the template lock so code elsewhere can take it in the documented order.
	 */
	public Object getSyncTemplates() { return syncTemplates; }

	//////////////
	// packages
	//////////////

	public int getPackageCount() { return packages.size(); }
	public Ukey[] getPackageKeys() { return Ukey.toArray(packages); }
	public Ukey[] getTopPackageKeys() { return keys(packages, Package::isTop); }
	public Package getPackage(Ukey ukey) { return get(packages, ukey); }
	public String[] getPackageFiles(Ukey ukey) { return get(packages, ukey).getFiles(); }
	public Ukey[] getChildrenKeys(Ukey ukey) { return get(packages, ukey).getChildrenKeys(); }
	public int getPackageFileCount(Ukey ukey) { return get(packages, ukey).getFileCount(); }
	public int getPackageTreeFileCount(Ukey ukey) { return get(packages, ukey).getTreeFileCount(); }
	public void setPackageVisibility(Ukey ukey, boolean whether) { get(packages, ukey).setVisible(whether); }
	public boolean isPackageVisible(Ukey ukey) { return get(packages, ukey).isVisible(); }

	// registers the package and connects the children that waited for it
	public void addPackage(Package pkg) {
		// After each registration every waiting child is tried again, and those that connect leave
		// parentless; the loop runs over an array copy, so removing entries does not disturb it.
		packages.put(pkg.getUkey(), pkg);
		for (Package child : parentless.toArray(new Package[0]))
			if (child.connectParent())
				parentless.remove(child);
	}

	public void addPackageParentless(Package pkg) { parentless.add(pkg); }

	public Package findPackage(String name, Platform platform) {
		for (Package p : values(packages))
			if (p.matches(name, platform))
				return p;
		return null;
	}

	public Package findPackage(String name, String version, Platform platform) {
		// Name and version are interned before comparing, as AgentListener also does with the
		// strings it passes; a null version stays null.
		name = name.intern();
		version = version == null ? null : version.intern();
		for (Package p : values(packages))
			if (p.matches(name, version, platform))
				return p;
		return null;
	}

	public synchronized Package findaddPackage(String name, String version, Platform platform) {
		// Synchronized on the server, so concurrent calls do not search and construct at the same
		// time.
		Package p = findPackage(name, version, platform);
		return p != null ? p : new Package(name, version, platform);
	}

	// up to capacity packages of the host whose files are still to be asked for
	public Package[] getPackageRequests(Host host, int capacity) {
		// Takes the host's packages in order, skips complete and pending ones, and marks each
		// chosen one pending for this host. With capacity 20 and 50 eligible packages, 20 are
		// returned and the other 30 wait for later replies.
		Vector<Package> v = new Vector<Package>();
		for (Package p : host.getPackages())
			if (v.size() < capacity && !p.isComplete() && !p.isPending()) {
				p.setPending(host);
				v.add(p);
			}
		return Package.toArray(v);
	}

	public Package[] getPackages() { return Package.toArray(values(packages)); }

	//////////////
	// platforms
	//////////////

	// "" and null are the same; all blank is the null platform
	public synchronized Platform findaddPlatform(String ostype, String osversion, String arch) {
		// Example: ostype a, an empty osversion and arch b look up pl:a:null:b, since a null
		// string concatenates as null. Three blanks return the null platform without any lookup.
		ostype = blank(ostype);
		osversion = blank(osversion);
		arch = blank(arch);
		if (ostype == null && osversion == null && arch == null)
			return Platform.getNullPlatform();
		Platform p = platforms.get(new Ukey("pl:" + ostype + ":" + osversion + ":" + arch));
		return p != null ? p : new Platform(ostype, osversion, arch);
	}

	public void addPlatform(Platform pf) { platforms.put(pf.getUkey(), pf); }
	public int getPlatformCount() { return platforms.size(); }
	public Platform[] getPlatforms() { return values(platforms).toArray(new Platform[0]); }
	public String[] getOstypes() { return platformValues(Platform::getOstype); }
	public String[] getOsversions() { return platformValues(Platform::getOsversion); }
	public String[] getArchs() { return platformValues(Platform::getArch); }

	// the distinct values of one platform field, with "" for any
	String[] platformValues(java.util.function.Function<Platform,String> f) {
		// Starts with the empty string as the any choice, which sorts before every non-empty
		// value; null field values are left out.
		Set<String> s = new HashSet<String>();
		s.add("");
		for (Platform p : values(platforms))
			if (f.apply(p) != null)
				s.add(f.apply(p));
		String[] a = s.toArray(new String[0]);
		Arrays.sort(a);
		return a;
	}

	//////////////
	// events
	//////////////

	public Ukey[] getEventKeys() { return Ukey.toArray(events); }

	public int[] getEventSeverityCounts() {
		// Indexed by severity ordinal, one slot per severity, and zero for severities without
		// events.
		int[] counts = new int[EventType.Severity.values().length];
		for (Event e : values(events))
			counts[e.getSeverity().ordinal()]++;
		return counts;
	}

	public Event getEvent(Ukey ukey) { return get(events, ukey); }
	public void setSeverityString(EventType.Type type, String str) { EventType.get(type).setSeverity(str); }
	public void setAction(EventType.Type type, String str) { EventType.get(type).setAction(str); }
	public Eventable getEventable(Ukey ukey) { return get(eventables, ukey); }
	public int getEventerEventCount(Ukey ukey) { return getEventerEventKeysAsVector(ukey).size(); }
	public int getEventerLocationAndEventCount(Ukey ukey) { return selectEvents(Collections.singleton(ukey), ukey).size(); }
	public Ukey[] getEventerEventKeys(Ukey ukey) { return selectEvents(Collections.singleton(ukey), null).toArray(new Ukey[0]); }
	public Ukey[] getEventerLocationAndEventKeys(Ukey ukey) { return selectEvents(Collections.singleton(ukey), ukey).toArray(new Ukey[0]); }
	public Vector getEventerEventKeysAsVector(Ukey ukey) { return selectEvents(Collections.singleton(ukey), null); }

	// keeps the newest events.globalmaxevents events
	public void pruneEvents() {
		int max = Properties.getProperties().getPropertyInt("events.globalmaxevents");
		// Under the events monitor it sorts oldest first and removes size minus max entries: 1200
		// events with a maximum of 1000 drop the 200 oldest.
		synchronized (events) {
			if (events.size() <= max)
				return;
			Event[] a = Event.toArray(events);
			Arrays.sort(a, Comparator.comparingLong(Event::getCreateTime));
			for (int i = 0; i < a.length - max; i++)
				events.remove(a[i].getUkey());
		}
	}

	// the events of the abstract application and of its installed and running applications
	public Ukey[] getAbsAppEventKeys(Ukey ukey) {
		// The abstract application's own key plus its running and installed application keys; an
		// unknown key still finds events of that key alone.
		Set<Ukey> eventers = new HashSet<Ukey>();
		eventers.add(ukey);
		AbstractApplication a = get(absApps, ukey);
		if (a != null) {
			eventers.addAll(Arrays.asList(a.getRunningApplicationKeys()));
			eventers.addAll(Arrays.asList(a.getInstalledApplicationKeys()));
		}
		return selectEvents(eventers, null).toArray(new Ukey[0]);
	}

	public int getAbsAppEventCount(Ukey ukey) { return getAbsAppEventKeys(ukey).length; }
	public EventType.Severity[] getEventSeverities() { return EventType.getSeverities(); }
	public EventType[] getEventTypes() { return EventType.getEventTypes(); }
	public EventType[] getSortedEventTypes() { return EventType.getSortedEventTypes(); }
	public void addEvent(Event event) { events.put(event.getUkey(), event); }
	public void addEventable(Eventable obj) { eventables.put(obj.getUkey(), obj); }

	//////////////
	// VSE workloads
	//////////////

	public String[] getVseWorkloadIds() {
		synchronized (workloads) {
			return workloads.keySet().toArray(new String[0]);
		}
	}

	// callers pass running application keys (or host keys)
	public String[] getConnectedVseWorkloadIds(Ukey[] ukeys) {
		// Keys may name running applications or hosts. Each workload is listed once, at its first
		// matching key, and a null array gives null.
		if (ukeys == null)
			return null;
		Vector<String> v = new Vector<String>();
		for (VseWorkload w : values(workloads))
			for (Ukey k : ukeys) {
				RunningApplication a = get(runApps, k);
				Host h = get(hosts, k);
				if ((a != null && w.hasApplication(a)) || (h != null && w.hasHost(h))) {
					v.add(w.getId());
					break;
				}
			}
		return v.toArray(new String[0]);
	}

	public VseWorkload getVseWorkload(String id) { return workloads.get(id); }

	public VseWorkload[] getVseWorkloads() {
		synchronized (workloads) {
			return VseWorkload.toArray(workloads);
		}
	}

	public void addVseWorkload(VseWorkload w) { workloads.put(w.getId(), w); }

	public void delVseWorkload(VseWorkload w) {
		// The workload is stopped before it leaves the registry.
		w.stop();
		workloads.remove(w.getId());
	}

	// the workloads persisted in ${workloadloc}, one file each
	public void resurrectWorkloads() {
		// A missing directory lists as null and loads nothing. Each file's first line is decoded,
		// null results are skipped, and a failing file is logged without stopping the others.
		File[] files = new File(Properties.getProperties().getProperty("workloadloc")).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			try (BufferedReader r = new BufferedReader(new FileReader(f))) {
				VseWorkload w = VseWorkload.decode(r.readLine());
				if (w != null)
					addVseWorkload(w);
			} catch (Exception e) {
				logger.warning("cannot resurrect workload " + f + ": " + e);
			}
		}
	}

	public void completeWorkloadAssociations() {
		// Only workloads that are not yet connected are completed.
		for (VseWorkload w : values(workloads))
			if (!w.isConnected())
				w.complete();
	}

	//////////////
	// miscellaneous
	//////////////

	public RealInterval getDataset() { return dataset; }
	/**
	 * Reads the global property set directly.
	 */
	public String getProperty(String key) { return Properties.getProperties().global.getProperty(key); }
	public void setPropertyInt(String key, int val) { Properties.getProperties().setProperty(key, val); }
	public void setPropertyLong(String key, long val) { Properties.getProperties().setProperty(key, val); }
	public void setPropertyString(String key, String val) { Properties.getProperties().setProperty(key, val); }
	public long getStartTime() { return startTime; }

	public void dump() {
		for (Host h : getHosts())
			h.dump();
		for (Template t : getTemplates())
			t.dump();
		for (Package p : getPackages())
			p.dump();
	}

	public void dumpRules() {
		// An autoflushing writer on standard output; templates come first, then packages.
		PrintWriter pw = new PrintWriter(System.out, true);
		for (Template t : getTemplates())
			t.dumpRules(pw);
		for (Package p : getPackages())
			p.dumpRules(pw);
	}
}
