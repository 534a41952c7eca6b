/*
 * Represents a named workload that ties a set of hosts to a set of running applications and pushes
 * its definition to each host's agent. Changes made through start, setHosts and setApplications
 * update shared state under the object's lock, call project to recompute per-host application
 * projections and send rules plus a "defineWorkload" message, then touch and write the encoded
 * form to a file named after the workload under the "workloadloc" property. stop sends
 * "stopWorkload" to each host and deletes that file. decode rebuilds a workload from the encoded
 * string, holding host and application keys in unkHosts and unkApps until complete resolves them
 * through Data. complete calls project only once no key is left unresolved.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Logger;

public class VseWorkload extends Entity {

	/**
	 * Prepended to id to form the workload's Ukey; for example, id "7" gives the key "wl:7".
	 */
	private static final String UKEYPREFIX = "wl:";
    static Logger logger = Logger.getLogger("am.workload");

	String id = null;
	boolean started = false;
	String procmap = null;
	Vector<Host> hosts = new Vector<Host>();
        // if it can't connect with the hosts or the apps
        // immediately after being deserialized
		Vector<Ukey> unkHosts = null;
	Vector<RunningApplication> apps = new Vector<RunningApplication>();
		/**
		 * Keys of applications read by decode that Data could not resolve yet. It stays null until
		 * decode reads at least one application key, and complete removes each key it resolves.
		 */
		Vector<Ukey> unkApps = null;
	/**
	 * Passed to every Host.getProjection call and sent as the "mapping" parameter; it is set only
	 * by setApplications or decode.
	 */
	int mapping = 0;

	//--------------------------------------------------------------------------

	public static VseWorkload[] toArray(Hashtable<String, VseWorkload> hash) {
		// Returns null, not an empty array, when the table is null or empty.
		VseWorkload[] array = null;
		if (hash!=null && hash.size()>0) {
			array = new VseWorkload[hash.size()];
			int i = 0;
			// Element order follows the Hashtable's value iteration, which is unspecified.
			for (Iterator iter = hash.values().iterator(); iter.hasNext(); ) {
				array[i++] = (VseWorkload)iter.next();
			}
		}
		return array;
	}

	//--------------------------------------------------------------------------

	protected VseWorkload() {
	}

	public VseWorkload(String id, String name, String procmap) {
		super(name);
		this.id = id;
		this.procmap = procmap;
		logger.info("workload new id="+id+" name="+name+" procmap="+procmap);

		// The workload is written to disk as soon as it is constructed, before it is started.
		persistWorkload();
	}

	public Ukey getUkey() {
		synchronized (this) {
			// Created lazily under the lock so that concurrent callers share one Ukey instance.
			if (ukey == null) {
				this.ukey = new Ukey(UKEYPREFIX+id);
			}
			return ukey;
		}
	}

	public String getFingerprint() {
		return (getName() + " id=" + id + " procmap=" + procmap + " mapping=" + mapping);
	}

	//---------------------------------------------------------------------------

	// accessors

	public String getId() {
		logger.info("getId id="+id);
		return id;
	}

	public String getProcmap() {
		return procmap;
	}

	public boolean passes(Entity entity) {
		return true;
	}

	public void dump() {
	}

	public boolean hasHost(Host h) {
		synchronized (this) {
			return hosts.contains(h);
		}
	}

	public boolean hasApplication(RunningApplication a) {
		synchronized (this) {
			return apps.contains(a);
		}
	}

	public void removeApplication(RunningApplication a) {
		synchronized (this) {
			apps.remove(a);
		}
	}

	public boolean isStarted() {
		synchronized (this) {
			logger.info("isStarted started="+started);
			return started;
		}
	}

	public void start() {
		synchronized (this) {
			logger.info("start started="+started);
			started = true;
			// project returns at once unless started is true, so the flag must be set first; the
			// lock is reentrant, so project can lock again here.
			project();
		}
		touch();
		persistWorkload();
	}

	public void stop() {
		logger.info("stop started="+started);
		synchronized (this) {
			started = false;
			// Every current host is told to stop this id, but the host list itself is kept.
			for (int h=0; h<hosts.size(); h++) {
				hosts.get(h).getAgent()
						.sendAgent("stopWorkload",
									new String[] {"workloadId"},
									new String[] {id});
			}
		}
		touch();
		try {
			String path = Properties.getProperties()
					.getProperty("workloadloc");
			// Built by plain concatenation, the same way persistWorkload names the file, so the
			// property value must already end with a separator for the file to sit inside that
			// directory.
			File file = new File(path + getName());
			if (file != null && file.exists()) {
				file.delete();
				logger.info("Deleted " + path + getName());
			}
		}
		catch (Exception ex) {
			// A failed delete is only logged; started stays false and the stop still counts as
			// done.
			logger.warning("caught " + ex
							+ " while trying to delete persisted workload");
		}
	}

	public int getMapping() {
		return mapping;
	}

	public Host[] getHosts() {
		logger.info("getHosts");
		synchronized (this) {
			return Host.toArray(hosts);
		}
	}

	public String getHostNames() {
		// Names are joined by single spaces; with no hosts the result is "".
		String s = "";
		synchronized (this) {
			for (int h = 0; h < hosts.size(); h++) {
				s += hosts.get(h).getName() + " ";
			}
		}
		s = s.trim();
		return s;
	}

	public void setHosts(Vector<Host> newhosts) {
		logger.info("setHosts");
		synchronized (this) {
			for (int h = 0; h < hosts.size(); h++) {
				// Only hosts missing from the new vector receive stopWorkload; hosts that remain
				// get a fresh defineWorkload from project.
				if (!newhosts.contains(hosts.get(h))) {
					hosts.get(h).getAgent()
							.sendAgent("stopWorkload",
										new String[] {"workloadId"},
										new String[] {id});
				}
			}
			// The caller's vector becomes the host list itself, so later changes the caller makes
			// to it alter this workload.
			hosts = newhosts;
		}
		// Called outside the lock; project takes the lock itself once it has checked started.
		project();
		touch();
		persistWorkload();
	}

	//---------------------------------------------------------------------------

	public void setApplications(Vector<RunningApplication> apps, int mapping) {
		logger.info("setApplications");
		synchronized (this) {
			// As in setHosts, the caller's vector is stored directly and becomes the workload's
			// application list.
			this.apps = apps;
			this.mapping = mapping;
		}
		project();
		touch();
		persistWorkload();
	}

	public RunningApplication[] getApplications() {
		logger.info("getApplications");
		synchronized (this) {
			return RunningApplication.toArray(apps);
		}
	}

	public RunningApplication[] getApplications(String hostname) {
		logger.info("getApplications");
		Vector<RunningApplication> appsLocal = new Vector<RunningApplication>();
		synchronized (this) {
			for (int a = 0; a < apps.size(); a++) {
				RunningApplication app = apps.get(a);
				if (app.onHost(hostname)) {
					appsLocal.add(app);
				}
			}
		}
		return RunningApplication.toArray(appsLocal);
	}

	public String getApplicationNames() {
		String s = "";
		synchronized (this) {
			for (int a = 0; a < apps.size(); a++) {
				s += apps.get(a).getName() + " ";
			}
		}
		s = s.trim();
		return s;
	}

	//---------------------------------------------------------------------------

	public void project() {
		project(null);
	}

	//---------------------------------------------------------------------------

	public void project(Host updateHost) {
		logger.info("project");
		// started is read before the lock is taken.
		if (!started) {
			return;
		}
		synchronized (this) {
			Vector<RunningApplication> newApps = new Vector<RunningApplication>();
			// Each application is projected onto each host with the current mapping, and null
			// results are skipped. The results replace apps: for example, 2 apps × 3 hosts, with
			// each projection returning one app, leave 6 entries.
			for (int a = 0; a < apps.size(); a++) {
				for (int h = 0; h < hosts.size(); h++) {
					RunningApplication[] aa =
							hosts.get(h).getProjection(apps.get(a), mapping);
					if (aa != null) {
						for (int i = 0; i < aa.length; i++) {
							newApps.add(aa[i]);
						}
					}
				}
			}
			apps = newApps;
			// use table to update rules without duplicate rules being
			// sent to the agents
			Hashtable<Ukey, Matchable> matchables = null;
			for (int h = 0; h < hosts.size(); h++) {
				Host host = hosts.get(h);
				// A fresh table for each host, keyed by Ukey, so applications that share a
				// matchable teach its rules to that agent only once.
				matchables = new Hashtable<Ukey, Matchable>();
				for (int a = 0; a < apps.size(); a++) {
					if (apps.get(a).onHost(host)) {
						Matchable matchable = apps.get(a).getMatchable();
						matchables.put(matchable.getUkey(), matchable);
					}
				}
				for (Enumeration<Matchable> e = matchables.elements(); e.hasMoreElements(); ) {
					Matchable matchable = e.nextElement();
					logger.info("teaching " + host.getName()
								+ " matchable " + matchable.getFingerprint());
					host.getAgent().teachAgent(matchable.getRules());
				}
				// Size is 5 fixed slots plus one per matchable plus one per application; 2
				// matchables and 6 apps give 13. The app entries list every projected application,
				// not only those on this host.
				int i = 0;
				// procmap, id, mapping, matchableLength and appLength
				String[] parmNames =
						new String[(matchables.size()) + 5
								+ apps.size()];
				String[] parmValues =
						new String[(matchables.size()) + 5
								+ apps.size()];
				parmNames[i] = "procmap";
				parmValues[i] = procmap;
				i++;
				parmNames[i] = "id";
				parmValues[i] = id;
				i++;
				parmNames[i] = "mapping";
				parmValues[i] = Integer.toString(mapping);
				i++;
				parmNames[i] = "matchableLength";
				parmValues[i] = Integer.toString(matchables.size());
				i++;
				// Matchable keys go out in the table's enumeration order, which matches the count
				// written just before.
				for (Enumeration<Matchable> e = matchables.elements();
						e.hasMoreElements(); ) {
					Matchable matchable = e.nextElement();
					parmNames[i] = "matchable";
					parmValues[i] = matchable.getUkey().toString();
					i++;
				}
				parmNames[i] = "appLength";
				parmValues[i] = Integer.toString(apps.size());
				i++;
				for (RunningApplication ra : apps) {
					parmNames[i] = "app";
					parmValues[i] = ra.getUkey().toString();
					i++;
				}
				logger.info("sending " + host.getName()
							+ " workload " + getFingerprint());
				// One defineWorkload per host, sent after that agent has been taught the rules it
				// refers to.
				host.getAgent().sendAgent("defineWorkload",
											parmNames, parmValues);
			}
		}
	}

	private void persistWorkload() {
		logger.info("Persisting workload " + encode());
		try {
			String path = Properties.getProperties()
					.getProperty("workloadloc");
			File dir = new File(path);
			// mkdir creates only the last directory level, and its result is ignored.
			dir.mkdir();
			String filename = path + getName();
			File file = new File(filename);
			// Any old file is replaced by a single line holding the encode output.
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream os = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(os, true);
			pw.println(encode());
			pw.close();
			os.close();
		}
		catch (Exception ex) {
			// A failure is only logged, and the info line that follows still reports the workload
			// as persisted.
			logger.warning("while persisting workload "
							+ getName() + " caught " + ex);
		}
		logger.info("persisted workload " + getName());
	}


    public String encode() {
		RuffianOutput outH = new RuffianOutput();
		encode(outH);
		return outH.toString();
	}
	
	/**
	 * Field order is id, name, started, procmap, host count and keys, app count and keys, then
	 * mapping. decode reads the same order, so both must change together.
	 */
	private void encode(RuffianOutput outH) {
		try {
			outH.writeString(id);
			outH.writeString(getName());
			outH.writeBoolean(started);
			outH.writeString(procmap);
			outH.writeInt(hosts.size());
			for (int i = 0; i < hosts.size(); i++) {
				hosts.get(i).getUkey().encode(outH);
			}
			outH.writeInt(apps.size());
			for (int i = 0; i < apps.size(); i++) {
				apps.get(i).getUkey().encode(outH);
			}
			outH.writeInt(mapping);
		}
		catch (IOException e) {
			logger.warning("error encoding " + getName() + " : " + e);
		}
	}

    public static VseWorkload decode(String s) {
		RuffianInput inH = new RuffianInput(s);
		return decode(inH);
	}
	
	private static VseWorkload decode(RuffianInput inH) {
		// The protected constructor is used so that decoding does not log or persist the way the
		// public constructor does.
		VseWorkload vseWorkload = new VseWorkload();
		try {
			vseWorkload.id = inH.readString();
			vseWorkload.setName(inH.readString());
			vseWorkload.started = inH.readBoolean();
			vseWorkload.procmap = inH.readString();
			int nHosts = inH.readInt();
			// Host keys are not resolved here; each is queued in unkHosts for complete.
			for (int i = 0; i < nHosts; i++) {
				Ukey ukey = Ukey.decode(inH);
				if (vseWorkload.unkHosts == null) {
					vseWorkload.unkHosts = new Vector<Ukey>();
				}
				vseWorkload.unkHosts.add(ukey);
			}
			int nApps = inH.readInt();
			for (int i = 0; i < nApps; i++) {
				Ukey ukey = Ukey.decode(inH);
				if (vseWorkload.unkApps == null) {
					vseWorkload.unkApps = new Vector<Ukey>();
				}
				vseWorkload.unkApps.add(ukey);
			}
			vseWorkload.mapping = inH.readInt();
			// Tries to resolve the queued keys right away and projects if every one resolves.
			vseWorkload.complete();
		}
		catch (IOException e) {
			logger.warning("error decoding VseWorkload: " + e);
			// Any read error yields null instead of a partly filled workload.
			return null;
		}
		return vseWorkload;
	}

    public boolean isConnected() {
		// Returns true when both lists are null or empty.
		if (unkHosts != null && unkHosts.size() > 0) {
			return false;
		}
		if (unkApps != null && unkApps.size() > 0) {
			return false;
		}
		return true;
	}

    /**
     * Can be called again later: each call moves newly resolvable keys into hosts and apps and
     * leaves unresolved ones queued.
     */
    public void complete() {
		Ukey hostKey;
		Host h;
		ListIterator iter;
		if (unkHosts != null) {
			iter = unkHosts.listIterator();
			for (; iter.hasNext(); ) {
				hostKey = (Ukey) iter.next();
				h = Data.getData().getHost(hostKey);
				if (h != null) {
					hosts.add(h);
					// Removing through the iterator avoids a ConcurrentModificationException while
					// scanning unkHosts.
					iter.remove();
				}
			}
		}
		if (unkApps != null) {
			Ukey appKey;
			RunningApplication ra;
			iter = unkApps.listIterator();
			for (; iter.hasNext(); ) {
				appKey = (Ukey) iter.next();
				ra = Data.getData().getRunningApplication(appKey);
				if (ra != null) {
					apps.add(ra);
					iter.remove();
				}
			}
		}
		if (isConnected()) {
			logger.info("Finished complete(), calling project for " + getFingerprint());
			// project still does nothing unless the decoded started flag was true.
			project();
		}
	}

    //---------------------------------------------------------------------------
}
