package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.List;
import java.util.Map;

/**
 * The fact that an application is found to be installed on a host
 */

public class InstalledApplication extends LocatedApplication implements Remotable {

    private static final String UKEYPREFIX = "ia";

    public static InstalledApplication[] toArray (Map<Package, InstalledApplication> m) {

        synchronized (m) {
            InstalledApplication[] a = new InstalledApplication[m.size()];
            int i = 0;
            for (InstalledApplication app : m.values()) {
                a[i++] = app;
            }

            return a;
        }
    }

    public static InstalledApplication[] toArray (List<InstalledApplication> l) {

        synchronized (l) {
            InstalledApplication[] a = new InstalledApplication[l.size()];
            for (int i = 0; i < l.size(); i++) {
                a[i] = l.get(i);
            }

            return a;
        }
    }

    /** Remotable */

    public boolean belongs (Ukey key)
    {
        return (key.startsWith(UKEYPREFIX));
    }

    protected InstalledApplication ()
    {
    }

    /**
     * Constructor, registers the new instance with the data.
     */

    public InstalledApplication (Matchable matchable, Host host, long itime)
    {
        super(matchable, host.getUkey(), itime);
        
        /* register the entities in the data */
        
        Data.getData().addInstalledApplication(this);
        Data.getData().addEventable(this);
    }

    /* If there is no distinguishing init time of the instance,
     * then convenient to just use the create time
     */

    public long getInstallTime ()
    {
        return ctime;
    }

    /** Convenience routine
     */

    public String toString ()
    {
        String s = "instapp ";
        s += super.toString();
        s += " host=" + getHostName();

        return s;
    }

    public void dump ()
    {
        String s = "app";
        s += " " + matchable.toString();

        System.out.println(s);
    }

    /** Remotable */

    public Ukey getUkey ()
    {
        if (ukey == null) {
            ukey = new Ukey(UKEYPREFIX + "i" + ":" + matchable.getUkey().toString() + ":" + hostKey);
        }

        return ukey;
    }

    /**
     * Not applicable
     */

    public long calcBinding (Process p)
    {
        assert(false) : "should not call calcBinding for InstalledApplication";

        return 0L;
    }


    public boolean sameAs (InstalledApplication a)
    {
        return (getUkey().sameAs (a.getUkey()));
    }

    public boolean matches (Matchable m, Host h)
    {
	if (h == null) {
	    return false;
	}

	if (m != matchable) {
	    return false;
	}

	if (h.getUkey() != hostKey) {
	    return false;
	}

	return true;
    }

}
