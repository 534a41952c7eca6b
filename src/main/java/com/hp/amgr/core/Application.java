package com.hp.amgr.core;

import java.util.logging.Logger;

/**
 * Application
 * A visible application.
 *
 * Contains the name, version, title, description, os type, os version and architecture of the
 * application.
 */

public abstract class Application extends
        Entity implements Visible,Eventable,Remotable {

    static Logger      logger = Logger.getLogger("am.app");

    protected Matchable matchable = null;
    protected String name = null;
    protected String version = null;
    protected String title = null;
    protected String description = null;
    protected String ostype = null;
    protected String osversion = null;
    protected String arch = null;
    protected boolean isvisible = false;

    /**
     * Applications are detected by default.
     */
    boolean detect = true;

    /**	detect() returns whether we should detect (ie run) this given application.
     */
    public boolean detect() { return detect; }

    /**	setDetect() sets whether we should detect (ie run) this given application.
     */
    public void setDetect(boolean detect) { this.detect = detect; }

    public Matchable getMatchable() { return matchable; }

    protected Application() { super(); }

    /**
     * Creates a new instance of Application
     */

    public Application(Matchable matchable) {
        // Creation time is 0 with this constructor.
        super(0L);
        init(matchable);
        assert  matchable != null: "missing matchable";
        logger.fine("new app, matchable="+matchable.getFingerprint());
    }

    public Application(Matchable matchable, long ctime) {
        super(ctime);
        init(matchable);
        assert  matchable != null: "missing matchable";
        logger.fine("new app, matchable="+matchable.getFingerprint()+" time="+ctime);
    }

    /**
     * No matchable is set here, so the getters fall back to the fields, and only the name is given
     * a value.
     */
    public Application(String name, long ctime) { 
        super(name,ctime); 
        logger.fine("new app, name="+name+" time="+ctime);
    }

    private void init(Matchable matchable) {
        assert  matchable != null: "missing matchable";
        this.matchable = matchable;
        this.name = matchable.getName();
        this.version = matchable.getVersion();
        this.title = matchable.getTitle();
        this.description = matchable.getDescription();
        this.ostype = matchable.getOstype();
        this.osversion = matchable.getOsversion();
        this.arch = matchable.getArch();
        this.isvisible = matchable.isVisible();
    }

	
    public boolean matches(Matchable m) { 
        assert  matchable != null: "missing matchable";
        // Identity comparison: an equal but distinct Matchable does not match.
        return matchable == m ? true : false;
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += " matchable " + matchable;
        return s;
    }

    /** getName
     *    Get the name for the application
     *
     */

    @Override
    public String getName() {
        String aname = super.getName();
        // Falls back to the matchable's name when the entity has none.
        if (aname == null && this.matchable != null)
            aname = this.matchable.getName();
        return aname ;
    }
	
    /** getNameUnique
     *    Get a unique name that includes other attributes of the application.
     *
     */
	
    public String getNameUnique() {
        // Joins the non-blank ostype, osversion, arch and version. For example, "linux", "",
        // "x86", "2.1" gives " for linux, x86, 2.1", and all blank gives "". 48 is only the
        // initial capacity.
        String strOstype = this.getOstype();
        String strOsver = this.getOsversion();
        String strArch = this.getArch();
        String strVers = this.getVersion();

        StringBuilder s = new StringBuilder(48);
		
        if (strOstype != null && !strOstype.trim().equals("")) {
            s.append(strOstype);
            s.append(", ");
        }
        if (strOsver != null && !strOsver.trim().equals("")) {
            s.append(strOsver);
            s.append(", ");
        }
        if (strArch != null && !strArch.trim().equals("")) {
            s.append(strArch);
            s.append(", ");
        }
        if (strVers != null && !strVers.trim().equals("")) {
            s.append(strVers);
            s.append(", ");
        }
        if (s.length() > 0) {
            // Removes the trailing ", " left by the last appended part.
            s.delete(s.length() - 2, s.length());
            s.insert(0," for ");
        }
        return s.toString();
    }

    /** getVersion
     *    Get the application version
     *
     */

    public String getVersion() {
        // The matchable's current value wins over the copy taken in init. The field is used only
        // when there is no matchable.
        if (matchable != null) {
            return matchable.getVersion() ;
        } else {
            return this.version ;
        }
    }

    /** getTitle
     *    Get the application title
     *
     */

    public String getTitle() {
        if (matchable != null) {
            return matchable.getTitle() ;
        } else {
            return this.title ;
        }
    }

    /** getDescription
     *    Get the application description
     *
     */

    public String getDescription() {
        if (matchable != null) {
            return matchable.getDescription() ;
        } else {
            return this.description ;
        }
    }
	
    /** getOstype
     *    Get the os type for the application
     *
     */

    public String getOstype() {
        if (matchable != null) {
            return matchable.getOstype() ;
        } else {
            return this.ostype ;
        }
    }
	
    /** getOsversion
     *    Get the os version for the application
     *
     */

    public String getOsversion() {
        if (matchable != null) {
            return matchable.getOsversion() ;
        } else {
            return this.osversion ;
        }
    }

    /** getArch
     *    Get the architecture for the application
     *
     */
	
    public String getArch() {
        if (matchable != null) {
            return matchable.getArch() ;
        } else {
            return this.arch ;
        }
    }
	
    /** isVisible
     *    Get the whether the application is visible
     *
     */

    public boolean isVisible() {
        if (matchable != null)
            return matchable.isVisible();
        else
            return isvisible;
    }
	
    /** setVisible
     *    Set the visibility on the matchable and the application
     */

    public void setVisible(boolean visible) {
        // Both are updated so isVisible agrees whether or not a matchable is present.
        if (matchable != null)
            matchable.setVisible(visible);
        this.isvisible = visible;
    }
}
