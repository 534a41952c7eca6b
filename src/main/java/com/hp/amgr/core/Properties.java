/*
 * Holds the application's configuration as one global java.util.Properties plus one
 * java.util.Properties for each user, behind a singleton created when the class loads. The
 * constructor looks up the local hostname and exits the JVM if that fails. It then loads a fixed
 * server.properties file if one exists, and afterwards fills in defaults only for keys still
 * missing, so file values take precedence. Every setter rewrites the global file and every
 * per-user file under the dataroot directory. A failure to create those directories or files exits
 * the JVM.
 */
package com.hp.amgr.core;

import com.hp.amgr.Constants;
import com.hp.amgr.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Readers go through getProperties() and never build their own instance, because the constructor
 * is private.
 */
public class Properties extends Accessor {
	/**
	 * Filled first from server.properties and then topped up with defaults; it backs every global
	 * getter and setter.
	 */
	java.util.Properties global = null; // the global properties
    /**
     * Maps a user name to that user's own java.util.Properties, which setUserProperty creates on
     * first use.
     */
    Hashtable perUser = null; // per-user properties
    protected static final Properties singleton = new Properties();
    /**
     * Lock used only while checking doWrite.
     */
    Object sync = new Object();
    /**
     * When false, write returns at once and nothing reaches disk.
     */
    boolean doWrite = true;

    /**
     * An absent system property gives on or off according to defaultOn, a property set to the
     * empty string gives on, and any other value is returned as it stands.
     */
    private String getEnableSysProp(String name, String on, String off,
		boolean defaultOn) {
        String s = System.getProperty(name);
        if (s == null) {
            return (defaultOn? on: off);
        }
        if (s.length() == 0) {
            return on;
        }
        return s;
    }

    /**
     * Same rule with a parsed int, so a non-numeric value throws NumberFormatException. For
     * am.verification, a missing property gives 0, a bare -Dam.verification= gives 1, and
     * -Dam.verification=3 gives 3.
     */
    private int getEnableSysProp(String name, int on, int off,
		boolean defaultOn) {
        String s = System.getProperty(name);
		int n;
        if (s == null) {
            n = defaultOn? on: off;
        } else if (s.length() == 0) {
		    n = on;
		} else {
		    n = Integer.parseInt(s);
		}
        return n;
    }

    /**
     * Passing def as both the on and the off value makes an absent or empty property yield def.
     */
    private String getSysProp(String name, String def) {
        return getEnableSysProp(name, def, def, true);
    }

    private Object getSysProp(String name, int def) {
        return getEnableSysProp(name, def, def, true);
    }

    /**
     * Never overwrites an existing key, which is why readConfig must run before the defaults are
     * applied.
     */
    private void initProperty(String name, String val) {
        if (!global.containsKey(name)) {
            global.setProperty(name, val);
        }
    }

    /**
     * Int arguments also land here by widening to long, so every numeric default is stored as its
     * decimal string.
     */
    private void initProperty(String name, long val) {
        initProperty(name, Long.toString(val));
    }

    private Properties() {
        global = new java.util.Properties();
        perUser = new Hashtable();

		String userName = "agmr";
		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ukhe) {
			logger.severe("can't get own hostname");
			System.exit(1);
		}

        // Loaded first so that values in server.properties win over the defaults set below.
        readConfig();
        initProperty("am.verification", getEnableSysProp("am.verification", 1, 0, false));
        initProperty("dataroot", SEPARATOR + "var" + SEPARATOR + "opt" + SEPARATOR + "amgr");
        initProperty("execroot", SEPARATOR + "opt" + SEPARATOR + "amgr");
        initProperty("procmaploc", SEPARATOR + "var" + SEPARATOR + "opt" + SEPARATOR + "amgr" + SEPARATOR + "procmaps" + SEPARATOR);
        initProperty("workloadloc", SEPARATOR + "var" + SEPARATOR + "opt" + SEPARATOR + "amgr" + SEPARATOR + "server" + SEPARATOR + "workloads" + SEPARATOR);
        initProperty("core.hostname", hostName);
        initProperty("core.agent.port", Constants.PORTCOREAGENT);
        initProperty("core.agent.port.ssl", Constants.PORTCOREAGENTSSL);
        initProperty("agent.port", Constants.PORTAGENT);
        initProperty("core.admin.port", Constants.PORTCOREADMIN);
        initProperty("core.api.port", Constants.PORTCOREADAPI);
        initProperty("sim.interval", 15 * 60); // each simulator runs every N seconds; norm 15 min.
        initProperty("sim.authentication", 1);
        initProperty("vse.interval", 10);
        initProperty("eventspruner.interval", 5 * 60); // each eventspruner run every N seconds; norm 5 min.
        initProperty("matcher.interval", 5); // each matcher runs every N seconds
        initProperty("stater.interval", 10); // each stater runs every N seconds
        initProperty("templatereader.interval", 30);
        initProperty("threadwatcher.interval", 10);
        initProperty("agent.interval.process", 60); // for process monitoring, # of seconds config'd into agent
        initProperty("agent.interval.package", 5 * 60); // for package monitoring, # of seconds config'd into agent
        initProperty("agentmonitor.interval", 10); // for polling of agent by master, # of seconds
        initProperty("agent.timeout.factor", 4L);
        initProperty("agent.autoacceptcert", "off");
        initProperty("ssl.storepassword", "changeit"); // the stores of ${dataroot}/ssl, as bin/setup makes them
        initProperty("core.RetryDiscovery", "off");
        initProperty("core.DynamicDiscovery", "off");
        initProperty("core.backlog", 1000); // default listen backlog
        initProperty("log.limit", 20L * 1024L * 1024L); // 20MB
        initProperty("log.count", 2); // number of rotating log files per logger
        initProperty("build.time", 1203353377);
        initProperty("version", "3.1.00.01.%20080131_210000");
        initProperty("protoversion", "6");
        initProperty("timebomb", 0);
        initProperty("build.machine", "buildhost.example");
        initProperty("time.start", System.currentTimeMillis());
        initProperty("events.globalmaxevents", 500);
        initProperty("host.throttle.interval", 100);
        initProperty("gcer.interval", 5 * 60);
    }

    public void log() {
        String s = "";
        Enumeration e = global.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            s += " " + key + "=" + global.getProperty(key);
		}
        logger.info("global properties:" + s);
    }

    public static Properties getProperties() {
        return singleton;
    }

    public boolean haveProperty(String name) {
        return (global.getProperty(name) != null);
    }

    /**
     * Only the exact lowercase string "on" counts, so "ON" or "true" reads as off, and so does a
     * missing key.
     */
    public boolean isOn(String name) {
        String val = global.getProperty(name);
        if (val == null) {
            return false;
        }
        if (!val.equals("on")) {
            return false;
        }
        return true;
    }

    public String[] getKeys() {
        Vector v = new Vector();
        Enumeration e = global.propertyNames();
        while (e.hasMoreElements()) {
            v.add((String)e.nextElement());
        }
        return Util.toArray(v);
    }

    public String[] getUsers() {
        Vector v = new Vector();
        Enumeration e = perUser.keys();
        while (e.hasMoreElements()) {
            v.add((String)e.nextElement());
        }
        return Util.toArray(v);
    }

    public String[] getUserKeys(String user) {
        Vector v = new Vector();
        java.util.Properties prop = (java.util.Properties)perUser.get(user);
        if (prop != null) {
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                v.add((String)e.nextElement());
            }
        }
        return Util.toArray(v);
    }

    /**
     * The missing-key assertion only fires when assertions are enabled; otherwise a missing key
     * returns null.
     */
    public String getProperty(String name) {
		String rc = global.getProperty(name);
		assert rc != null : "missing property " + name;
        return rc;
    }

    /**
     * A missing key gives 0, and so does a value that does not parse as a decimal int, such as
     * "0x10", after a warning is logged.
     */
    public int getPropertyInt(String name) {
        int rc = 0;
        String s = global.getProperty(name);
        if (s == null) {
            return 0;
        }
        try {
            rc = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            logger.warning("property " + name + " is not a number: " + s);
        }
        return rc;
    }

    public boolean haveUser(String user) {
        java.util.Properties p = (java.util.Properties)perUser.get(user);
        if (p == null) {
            return false;
        }
        return true;
    }

    public boolean haveProperty(String user, String name) {
        java.util.Properties p = (java.util.Properties)perUser.get(user);
        if (p == null) {
            return false;
        }
        return (p.getProperty(name) != null);
    }

    public String getUserProperty(String user, String name) {
        java.util.Properties p = (java.util.Properties)perUser.get(user);
        if (p == null) {
            return null;
        }
        return p.getProperty(name);
    }

    /**
     * Each setter persists at once, so setting n properties rewrites all the files n times.
     */
    public void setProperty(String name, String value) {
        global.setProperty(name, value);
        write();
    }

    public void setProperty(String name, int value) {
        global.setProperty(name, Integer.toString(value));
        write();
    }

    public void setProperty(String name, long value) {
        global.setProperty(name, Long.toString(value));
        write();
    }

    /**
     * Creates the user's property set on first use, so getUsers lists the user from then on.
     */
    public void setUserProperty(String user, String name, String value) {
        java.util.Properties p = (java.util.Properties)perUser.get(user);
        if (p == null) {
            p = new java.util.Properties();
            perUser.put(user, p);
        }
        p.setProperty(name, value);
        write();
    }

    public void setUserProperty(String user, String name, int value) {
        java.util.Properties p = (java.util.Properties)perUser.get(user);
        if (p == null) {
            p = new java.util.Properties();
            perUser.put(user, p);
        }
        p.setProperty(name, Integer.toString(value));
        write();
    }

    /**
     * A missing file is not an error and leaves only the defaults; a read failure is logged and
     * the defaults are applied anyway.
     */
    private void readConfig() {
        InputStream is;
        File f = new File(SEPARATOR + "var" + SEPARATOR + "opt" + SEPARATOR + "amgr" + SEPARATOR + "server.properties");
        if (!f.exists()) {
            return;
        }
        is = null;
        try {
            is = new FileInputStream(f);
            global.load(is);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "io exception reading " + f.toString(), ioe);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds both directories from dataroot. With dataroot /var/opt/amgr, for example, the global
     * file goes to /var/opt/amgr/properties/global and each user's file to
     * /var/opt/amgr/properties/user/<name>.
     */
    private void write() {
        File d;

        synchronized (sync) {
            if (!doWrite) {
                return;
            }
        }

        // Reads dataroot through getProperty, so it only works once the constructor has set its
        // default.
        String pathbase = getProperty("dataroot") + SEPARATOR + "properties";
        String userpathbase = getProperty("dataroot") + SEPARATOR + "properties" + SEPARATOR + "user";

        d = new File(pathbase);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                logger.severe("failed to mkdir " + pathbase);
                System.exit(1);
            }
        }

        d = new File(userpathbase);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                logger.severe("failed to mkdir " + userpathbase);
                System.exit(1);
            }
        }

        write(pathbase + SEPARATOR + "global", global, "global AM properties");

        Enumeration e = perUser.keys();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            java.util.Properties p = (java.util.Properties)perUser.get(name);
            write(userpathbase + SEPARATOR + name, p, "AM properties for user " + name);
        }
    }

    /**
     * FileOutputStream truncates the file, so each call replaces the whole file with the current
     * property set and its header comment.
     */
    private void write(String fileName, java.util.Properties p, String header) {
        File file = null;
        try {
            file = new File(fileName);
            file.createNewFile();
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "io exception creating " + fileName, ioe);
            System.exit(1);
        }

        try (FileOutputStream os = new FileOutputStream(file)) {
            p.store(os, header);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "io exception storing " + fileName, ioe);
            System.exit(1);
        }
    }
}
