package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class defines the implementation of an abstract application so that it can
 * be associated with both an application object (InstalledApplication) and a process
 * (running application) object.
 * 
 * It also provides methods for searching for instances of the installed application
 * and running application associated with this abstract application.
 */

public class AbstractApplication extends Application implements Remotable {
    
	/**
	 * A list of the installed applications based on this abstract application
	 */

	private Map<Ukey, Set<Ukey>> iApps = 
	       new Hashtable<Ukey, Set<Ukey>>();  // based on us

	/**
	 * A list of the running applications based on this abstract application
	 */

	private Map<Ukey, Set<Ukey>> rApps = 
	       new Hashtable<Ukey, Set<Ukey>>();

	/**
	 * Installed application keys are grouped by the ukey of each application's matchable. The set
	 * for a matchable is created on first use, and adding the same key twice leaves one entry. The
	 * iApps lock guards both the map and the sets inside it.
	 */
	public void addInstalledApplication(InstalledApplication a) {
		synchronized (iApps) {
			Set<Ukey> set = iApps.get(a.matchable.getUkey());
			if (set == null) {
				set = new HashSet<Ukey>();
			    iApps.put(a.matchable.getUkey(), set);
			}
			set.add(a.getUkey());
		}
	}

	/**
	 * Sums the sizes of all groups. Returns 0 when nothing is installed.
	 */
	public int getInstalledApplicationCount() {
		int count = 0;
		synchronized (iApps) {
		    Iterator<Set<Ukey>> iter = iApps.values().iterator();
		    while (iter.hasNext()) {
			    count += iter.next().size();
			}
		}
		return count;
	}

    /**
     * Retrieve the keys for the installed applications
     */

	public Ukey[] getInstalledApplicationKeys() {
		Ukey [] ukeys;
		synchronized(iApps) {
			// The outer set is for the internal Hashtable iApps and the inner set is
			// for different machines that an abstract application can be installed on.
			// the returned set is for all installed applications (per machine) of an
			// abstract application. 
		    Set<Ukey> set = new HashSet<Ukey>(iApps.size());
		    Iterator<Set<Ukey>> iter = iApps.values().iterator();
		    while (iter.hasNext()) {
			    set.addAll(iter.next());
		    }
		    // The HashSet merge drops any key filed under more than one matchable. The order of
		    // the returned array is unspecified.
		    ukeys = set.toArray(new Ukey[0]);
		}
		return ukeys;
	}

	public InstalledApplication findInstalledApplication(Package pkg,Host host) {
		synchronized(iApps) {
			// get the installed application set for this package
		    Set<Ukey> set = iApps.get(pkg.getUkey());
			if (set != null) {
			    // for each installed application, get the host and see whether it matches
			    // the installed application host passed into this method. If it does,
			    // return the installed application 
			    Iterator<Ukey> iter = set.iterator();
			    while (iter.hasNext()) {
				    // Keys are resolved through Data. A key that no longer resolves is skipped,
				    // and the first one on the host is returned.
				    InstalledApplication ia = Data.getData().getInstalledApplication(iter.next());
				    if (ia != null && ia.onHost(host))
					    return ia;
				}
			}
			// either no installed applications based on this package or
			// no matching host for the installed application
		    return null;
		}
	}

	/**
	 * Creates and registers an installed application only when none exists for this package on
	 * this host. itime is passed to its constructor.
	 */
	public InstalledApplication findaddInstalledApplication(Package pkg,
		Host host, long itime) {
		// does an installed application exist ?
		InstalledApplication iApp = findInstalledApplication(pkg,host);
		if (iApp == null) {
			// for this abstract application, there is no installed application
			// based on this package. We create one.
		    // create an installed application
			iApp = new InstalledApplication(pkg,host,itime);
			// add this installed application to the abstract application
		    this.addInstalledApplication(iApp);		

			logger.fine("match: aapp: add iapp " + iApp.getName() +
			" based on " + pkg.getName() + " to aapp " + getName());
		}
		return iApp;
	}

	/**
	 * An emptied set stays in the map. Counts and key lists still come out right because they are
	 * built from set sizes and contents.
	 */
	public void delInstalledApplication(InstalledApplication iApp) {
		// remove the installed application.
		synchronized (iApps) {
			// get the installed application set for its matchable
		    Set<Ukey> set = iApps.get(iApp.getMatchable().getUkey());
		    if (set != null)
			    set.remove(iApp.getUkey()); 
		}
	}

	/**
	 * Same grouping rule as addInstalledApplication, under the rApps lock.
	 */
	public void addRunningApplication(RunningApplication a) {
		synchronized (rApps) {
			Set<Ukey> set = rApps.get(a.matchable.getUkey());
			if (set == null) {
				set = new HashSet<Ukey>();
			    rApps.put(a.matchable.getUkey(), set);
			}
			set.add(a.getUkey());
		}
	}
    
    /**
     * Get the total number of running applications
     */
	public int getRunningApplicationCount() {
		int count = 0;
		synchronized (rApps) {
		    Iterator<Set<Ukey>> iter = rApps.values().iterator();
		    while (iter.hasNext()) {
			    count += iter.next().size();
			}
		}
		return count;
	}

    /**
     * Retrieve the keys for the running applications
     */

	public Ukey[] getRunningApplicationKeys() {
		Ukey[] ukeys;
		synchronized(rApps) {
			// The outer set is for the internal Hashtable rApps and the inner set is
			// for different machines that an abstract application can be running on.
			// the returned set is for all running applications (per machine) of an
			// abstract application. 
		    Set<Ukey> set = new HashSet<Ukey>(rApps.size());
		    Iterator<Set<Ukey>> iter = rApps.values().iterator();
		    while (iter.hasNext()) {
			    set.addAll(iter.next());
		    }
		    ukeys = set.toArray(new Ukey[0]);
		}
		return ukeys;
	}

	public void delRunningApplication(RunningApplication rApp) {
		// remove the running application.
		synchronized (rApps) {
			// get the running application set for its matchable
		    Set<Ukey> set = rApps.get(rApp.getMatchable().getUkey());
		    if (set != null) {
			    set.remove(rApp.getUkey());
			}	    
		}
	}
	
	/**
	 * Convert a table of abstract applications to an array
	 */

	public static AbstractApplication[] toArray(Hashtable<Ukey, AbstractApplication> h) {
		// The array length is taken from h.size(), and slots are filled in the table's enumeration
		// order.
		AbstractApplication[] array = new AbstractApplication[h.size()];
		int i = 0;
		Enumeration<AbstractApplication> e = h.elements();
		while (e.hasMoreElements()) {
			AbstractApplication a = e.nextElement();
			array[i++] = a;
		}
		return array;
	}

    /**
     * Create an AbstractApplication object. 
     * 
     */
	protected AbstractApplication() {
		// Unlike the Matchable constructor, this one does not register the object with Data or
		// create an APPLICATION_NEW event.
		super();
	}
	
    /**
     * The AbstractApplication object is added to the data object, 
     * registered as eventable and an APPLICATION_NEW event is created.
     */

	public AbstractApplication(Matchable matchable) {
		super(matchable);
		// Registration happens inside the constructor, so every instance built this way is in Data
		// and eventable before the caller gets it.
		Data.getData().addAbstractApplication(this);
		Data.getData().addEventable(this);
        Event.create(EventType.Type.APPLICATION_NEW, this);
		logger.fine("new aapp, matchable="+matchable.getFingerprint());
	}

	@Override
    public String toString() {
		String s = "absapp ";
		s += super.toString();
		s += " installed=" + getInstalledApplicationCount();
		s += " running=" + getRunningApplicationCount();
		return s;
	}
	
    /**
     * Dump the abstract application
     *
     */
	
	@Override
    public void dump() {
		String s = "absApp";
		s += " " + matchable.toString();
		System.out.println(s);
	}

	@Override
    public Ukey getUkey() {
		 // Built once and cached: "aa:" followed by the matchable's ukey string. For example, a
		 // matchable ukey "p1" gives "aa:p1".
		 if (ukey == null)
	        ukey = new Ukey(UKEYPREFIX+matchable.getUkey().toString());
		return ukey;
	}

    /** Binding calculation does not apply to abstract applications; always returns 0.
     */
        
    public long calcBinding(Process p) {
        // The assert only fires with assertions enabled; otherwise this returns 0.
        assert false: "calcBinding should not be called for AbstractApplication";
        return(0);
    }

    /**
     * Return true if this abstract application matches Matchable
     * 
     */

	@Override
	public boolean matches(Matchable matchable) {
		// return true if the ukey of the passed-in matchable is the same
		// as the ukey of the matchable associated to this abstract application.
		if (this.matchable.getUkey().toString().equals(matchable.getUkey().toString())) {
		    // Compares ukey strings, so a different Matchable object with an equal key matches.
		    // Application.matches requires the same object.
		    return true;
		} else {
	        return false;
		}
	}

	public boolean belongs(Ukey ukey) {
		// True for every key produced by getUkey here, since all of them carry the "aa:" prefix.
		return ukey.startsWith(UKEYPREFIX);
	}
	
	/**
	 * Changing this prefix changes every abstract application key and what belongs accepts.
	 */
	static private final String UKEYPREFIX = "aa:";
}
