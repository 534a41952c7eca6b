/*
 * Keeps one shared, editable settings record for each kind of event the system can raise. The
 * nested Type enum fixes each kind's defaults: admin flag, Severity, Action, display label, SIM
 * type, name and description, and whether severity and action may be edited. The static block
 * builds one EventType per Type value from those defaults and stores it in a table keyed by Type.
 * Callers fetch a record with get(Type), or list records with getEventTypes or
 * getSortedEventTypes, and change severity or action by label through setSeverity and setAction.
 * detect and sendToSIM read the current action to decide whether an event is handled and whether
 * it goes to SIM.
 */
package com.hp.amgr.core;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/*
 * One EventType object exists per Type; no others can be created.
 *
 * All the types are generated in the Type enum declaration.
 */

public class EventType implements Serializable {

    /**
     * Must stay declared above the static block: static initializers run in textual order, and the
     * constructor called from that block logs through this logger, so moving it below would leave
     * it null there.
     */
    protected static Logger logger = Logger.getLogger ("am.event");

    // legal severities, each mapped to a SIM severity
    public enum Severity {
	/**
	 * The first string is the label shown to users and matched exactly, case included, by
	 * setSeverity; the second is the severity string reported to SIM.
	 */
	CRITICAL ("Critical", "CRITICAL"),
	MAJOR ("Major", "MAJOR"),
	MINOR ("Minor", "MINOR"),
	WARNING ("Warning", "WARNING"),
	/**
	 * Here label and SIM string differ: the label Normal maps to the SIM severity OK.
	 */
	NORMAL ("Normal", "OK"),
	INFO ("Info", "INFORMATIONAL");
	
        private final String label;
	private final String simSeverity;
	
	Severity(String l, String s) {
	    label = l;
	    simSeverity = s;
	}

	public String getLabel() {
	    return label;
	}
	
	public String getSimSeverity() {
	    return simSeverity;
	}
    }

    // legal actions
    public enum Action {
	/**
	 * IGNORE makes detect return false; SIM is the only action for which isSim returns true, and
	 * sendToSIM too except for HOST_NEW. These labels are what setAction matches.
	 */
	IGNORE ("Ignore"),
	AD ("Show in AD"),
	SIM ("Send to SIM");

        private final String label;

        Action(String l) {
            label = l;
        }

        public String getLabel() {
            return label;
        }
    }


    // Type contains all supported events
    // Different data shares common prefixes:
    // TEMPLATE: output of templates
    // APPLICATION: output of applications discovered
    // PLATFORM is for platform oriented information
    // HOST is for host oriented information
    // AGENT is for agent oriented information

    public enum Type {
            /************** Refresh data: procmap****************************/
        PROCMAP_ERR (false, Severity.MAJOR, Action.SIM, "Unable to refresh workload", "aMgrProcmapErr", "Application Discovery unable to refresh workload", "HP Application Discovery was unable to refresh workload due to internal errors.", true, true),

            /************** Templates *****************************/
        TEMPLATE_CREATE (false, Severity.NORMAL, Action.AD, "Application template created", "aMgrTmplCreat", "Application template created", "HP Application Discovery detected that a new application template had been created.", true, true),

        TEMPLATE_REMOVE (false, Severity.NORMAL, Action.AD, "Application template removed", "aMgrTmplRem", "Application template removed", "HP Application Discovery detected that an application template had been removed.", true, true),

        TEMPLATE_UPDATE (false, Severity.NORMAL, Action.AD, "Application template updated", "aMgrTmplUpdt", "Application template updated", "HP Application Discovery detected that  an application template had been updated.", true, true),

        TEMPLATE_ERROR_PARSE (false, Severity.WARNING, Action.AD, "Application template parse error", "aMgrTmplErr", "Application template parse error", "HP Application Discovery detected an error during the parsing of an application template.", true, true),

            /************** Application *****************************/
        APPLICATION_NEW (false, Severity.NORMAL, Action.AD, "New application type", "aMgrAppKind", "New application type", "HP Application Discovery found a new kind of applications.", true, true),

        APPLICATION_INSTALL (false, Severity.NORMAL, Action.AD, "Application installed", "aMgrPkgInst", "Application installed", "HP Application Discovery detected that an application had been installed on a host.", true, true),

        APPLICATION_UNINSTALL (false, Severity.NORMAL, Action.AD, "Application uninstalled", "aMgrPkgUninst", "Application uninstalled", "HP Application Discovery detected that an application had been uninstalled on a host.", true, true),

        APPLICATION_START (false, Severity.NORMAL, Action.AD, "Application started", "aMgrAppStart", "Application started", "HP Application Discovery detected that an application had started running on a host.", true, true),

        APPLICATION_STOP (false, Severity.NORMAL, Action.AD, "Application stopped", "aMgrAppStop", "Application stopped", "HP Application Discovery detected that on a host had stopped running.", true, true),

            /**************** Target data: Platform *****************************/
        PLATFORM_NEW (true, Severity.NORMAL, Action.AD, "New platform type", "aMgrNewPlatform", "New platform type", "HP Application Discovery detected a new platform (OS, OS version, Architecture, e.g., HPUX 11.11 PARISC2.0)", true, true),

                        /**************** Target data: Host *****************************/
        HOST_NEW (true, Severity.NORMAL, Action.AD, "Application Discovery agent recognized", "aMgrNewHost", "Application Discovery agent recognized", "HP Application Discovery discovered a new host (ip with an os).", true, true),

        /**
         * The first argument, the admin flag, is true for every platform, host, agent and system
         * type and false for the procmap, template and application types.
         */
        HOST_UP (true, Severity.NORMAL, Action.AD, "Application Discovery agent accessible", "aMgrHostUp", "Application Discovery agent accessible", "HP Application Discovery detected that became reachable.", true, true),

        HOST_DOWN (true, Severity.NORMAL, Action.AD, "Application Discovery agent inaccessible", "aMgrHostDown", "Application Discovery agent inaccessible", "HP Application Discovery detected that a host became unreachable. ", true, true),

	    /**************** Target data: Agent *****************************/
        AGENT_TIMEIN (true, Severity.NORMAL, Action.AD, "Application Discovery agent started", "aMgrAgentTimeIn", "Application Discovery agent started", "HP Application Discovery detected that an HP Application Discovery agent started communicating from a host.", true, true),

        AGENT_TIMEOUT (true, Severity.WARNING, Action.AD, "Application Discovery agent stopped", "aMgrAgentTimeOut", "Application Discovery agent stopped", "HP Application Discovery detected that an HP Application Discovery agent stopped communicating from a host.", true, true),


        AGENT_BACK (true, Severity.WARNING, Action.AD, "Application Discovery agent restarted", "aMgrAgentBackMsg", "Application Discovery agent restarted", "HP Application Discovery detected that an HP Application Discovery agent on a host has restarted.", true, true),

        AGENT_DROP (true, Severity.WARNING, Action.AD, "Application Discovery agent dropped message", "aMgrAgentDropMsg", "Application Discovery agent dropped message", "HP Application Discovery detected that an HP Application Discovery agent on a host started dropping messages that it sent to an HP Application Discovery server.", true, true),

        AGENT_UNCERTIFIED (true, Severity.NORMAL, Action.AD, "Application Discovery uncertified agent message", "aMgrUncertAgentMsg", "Application Discovery uncertified agent message", "HP Application Discovery discovered an uncertified message sent by an agent on a host.", true, true),

        AGENT_CHANGE (true, Severity.WARNING, Action.AD, "Application Discovery agent changed identity", "aMgrAgentChange", "Application Discovery agent changed identity", "HP Application Discovery discovered a change in the identify or an agent on a host.", true, true),

	    /**************** System  *****************************/
        POST_SIM_FAILURE (true, Severity.CRITICAL, Action.AD, "Cannot post application events", "aMgrPostSimFailure", "Cannot post application events", "HP Application Discovery was unable to send events to SIM", false, false),

        /**
         * The two POST_SIM types are the only ones whose last two arguments are false, so their
         * canAllowSevEdit and canAllowActEdit return false; POST_SIM_FAILURE is also the only type
         * with a CRITICAL default.
         */
        POST_SIM_SUCCESS (true, Severity.NORMAL, Action.AD, "Application events posted", "aMgrPostSimSuccess", "Application events posted", "HP Application Discovery was able to send events to SIM", false, false),

        /**
         * Ends the constant list; Java accepts the trailing comma before it, so a new constant can
         * be appended without editing the previous line.
         */
        ;

        /**
         * These defaults are final and never change; the editable copies of severity and action
         * live in the matching EventType record.
         */
        private final boolean admin;
        private final Severity severity;
        private final Action action;
        private final String label;
        private final String simType;
        private final String simName;
        private final String simDescription;
        private final boolean allowSevEdit;
        private final boolean allowActEdit;

        /**
         * Arguments in order: admin flag, default severity, default action, display label, SIM
         * type, SIM name, SIM description, severity-editable flag, action-editable flag. For
         * AGENT_TIMEOUT that gives admin true, WARNING, AD and both edit flags true.
         */
        Type(boolean a, Severity svr, Action a1, String l, String st, String sn, String sd, boolean aSev, boolean aAct) {
	    admin = a;
            severity = svr;
            action = a1;
            label = l;
            simType = st;
            simName = sn;
	    simDescription = sd;
            allowSevEdit = aSev;
            allowActEdit = aAct;
        }

        public boolean isAdmin() {
            return admin;
        }
        
        public Severity getSeverity() {
            return severity;
        }

        public Action getAction() {
            return action;
        }

        public String getLabel() {
            return label;
        }
	
	public String getSimType() {
	    return simType;
	}

	public String getSimName() {
	    return simName;
	}

	public String getSimDescription() {
	    return simDescription;
	}

	/**
	 * Derived from this Type's default severity, so a later setSeverity on the EventType record
	 * does not change this value.
	 */
	public String getSimSeverity() {
	    return severity.getSimSeverity();
	}

        public boolean canAllowSevEdit() {
            return allowSevEdit;
        }
	
	public boolean canAllowActEdit() {
            return allowActEdit;
        }
    }

    /**
     * These initial values are always replaced, since the only constructor assigns every field.
     */
    private Severity severity = Severity.CRITICAL;
    private Action action = Action.IGNORE;
    private String label = null;
    private boolean admin = false;
    private Type type;

    /**
     * Raw table from Type to its EventType, filled only in the static block below, so it holds one
     * entry for each of the 22 Type constants. The null initializer must stay above the static
     * block, or it would run afterwards and wipe the table.
     */
    private static Hashtable types = null;

    static {

	 /* Initialize the types table,  bind each enum type to
	  * its corresponding EventType object
	  */
	types = new Hashtable();

	// Each record starts from its Type's defaults; because the constructor is private and called
	// only here, there is exactly one record per Type.
	for (Type t: Type.values()){
	    types.put(t, new EventType(t, t.isAdmin(), t.getSeverity(), t.getAction(), t.getLabel()));
	}
    }

    /**
     * Logs each record at info level as it is built, so loading the class writes one line per
     * Type.
     */
    private EventType(Type type, boolean admin, Severity severity, Action action, String label) {
	logger.info("type=" + type + " admin=" + admin + " severity=" + severity +
		    " action=" + action + " label=" + label);
	this.type = type;
	this.admin = admin;
	this.severity = severity;
	this.action = action;
	this.label = label;
    }


    /**
     * Order follows the Hashtable's enumeration, not the enum declaration order;
     * getSortedEventTypes gives an ordering by label instead.
     */
    public static EventType[] getEventTypes() {
        EventType[] a = new EventType[types.size()];
        Enumeration e = types.elements();
        int i = 0;
        while(e.hasMoreElements()) {
            a[i++] = (EventType)e.nextElement();
        }
        return a;
    }

    public static EventType[] getSortedEventTypes() {
        EventType[] a = new EventType[types.size()];
        Enumeration e = types.elements();
        int i = 0;
        while(e.hasMoreElements()) {
            a[i++] = (EventType)e.nextElement();
        }
	
	// Compares lowercased display labels, so case is ignored; for example Application started
	// sorts before Application stopped, since at the first differing character 'a' is less than
	// 'o'.
	Arrays.sort(a, new Comparator() {
		public int compare(Object obj1, Object obj2) {
		    EventType e1 = (EventType)obj1;
		    EventType e2 = (EventType)obj2;
		    String str1 = e1.getName();
		    String str2 = e2.getName();
		    str1 = str1.toLowerCase();
		    str2 = str2.toLowerCase();
		    return str1.compareTo(str2);
		}
	    });
        return a;
    }

    /**
     * A null type makes Hashtable.get throw NullPointerException; any non-null Type finds its
     * record, because the static block filled one for each.
     */
    public static EventType get(Type type) {
	EventType et = (EventType )types.get(type);
	assert(et != null) : "uninitialized event type" + type;
	return et;
    }

    /**
     * Reads the record's current action, so the result reflects changes made through setAction,
     * not just the Type default.
     */
    public static boolean detect(Type type) {
	EventType et = (EventType )types.get(type);
	assert(et != null) : "uninitialized event type" + type;
	return et.action != Action.IGNORE;
    }


    public String getName() {
	return label;
    }

    public Type getType() {
        return type;
    }

    public Severity getSeverity() {
	return severity;
    }

    public String getSeverityString() {
	return severity.getLabel();
    }

    /**
     * Matches x against Severity labels such as Major, not enum names such as MAJOR. An unmatched
     * string leaves severity unchanged, the assertion reporting it only when assertions are
     * enabled; a null x throws NullPointerException.
     */
    public void setSeverity(String x) {
	for (Severity s: Severity.values()) {
	    if (x.equals(s.getLabel())) {
		severity = s;
		return;
	    }
	}
	assert(false) : "unknown severity " + x;
    }

    /**
     * Counts by iterating, giving 6 for the current Severity constants; this sizes the arrays
     * built in getSeverityStrings and getSeverities.
     */
    public static int getSeverityCount() {
	int n = 0;
        for (Severity s: Severity.values()){
	    n++;
	}
	
	return n;
    }

    /**
     * Returns labels in declaration order: Critical, Major, Minor, Warning, Normal, Info.
     */
    public static String[] getSeverityStrings() {
	String[] strings = new String[getSeverityCount()];
	
	int i = 0;
	for (Severity s: Severity.values()){
	    strings[i++] = s.getLabel ();
	}

	return strings;
    }

    public static Severity[] getSeverities() {
	Severity[] severities = new Severity[getSeverityCount()];
	
	int i = 0;
	for (Severity s: Severity.values()){
	    severities[i++] = s;
	}

	return severities;
    }

    public Action getAction() {
	return action;
    }

    /**
     * Same matching rules as setSeverity, applied to Action labels such as Send to SIM.
     */
    public void setAction(String x) {
	for (Action a: Action.values()) {
	    if (x.equals(a.getLabel())) {
		action = a;
		return;
	    }
	}
	assert(false) : "unknown action " + x;
    }

    public String getActionString() {
	return action.getLabel();
    }

    /**
     * Yields Ignore, Show in AD, Send to SIM, in declaration order.
     */
    public static String[] getActionStrings() {
	int n = 0;
        for (Action a: Action.values()){
	    n++;
	}
	String[] strings = new String[n];
	
	int i = 0;
	for (Action a: Action.values()){
	    strings[i++] = a.getLabel ();
	}

	return strings;
    }


    public boolean isAdmin() {
	return admin;
    }

    public boolean isSim() {
	return (action == Action.SIM);
    }

    /**
     * HOST_NEW is held back from SIM even when its action has been set to Send to SIM.
     */
    public boolean sendToSIM() {
        if(isSim() && (type != Type.HOST_NEW)) {
	    return true;
	}

	return false;
    }

    /**
     * Delegates to the fixed Type, so the SIM type and both edit flags cannot differ between a
     * record and its Type.
     */
    public String getSimType() {
	return type.getSimType();
    }
    
    public boolean canAllowSevEdit() {
	return type.canAllowSevEdit();
    }

    public boolean canAllowActEdit() {
	return type.canAllowActEdit();
    }

}
