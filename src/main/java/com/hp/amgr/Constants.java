/*
 * Application-wide constants: the install path, the fixed TCP ports, the version and build
 * identification strings, and debug switches, all as static final fields of a final class.
 */
package com.hp.amgr;

/**
 *
 *  This class provides application-wide constants.
 */


public final class Constants {
	
	// tomcat home directory
	public static final String ADTOMCATDIR = "/opt/amgr/tomcat";

	// ports used by core
	public static final int PORTCOREAGENT = 9140;
	/**
	 * The ports form one contiguous block from 9140 to 9146, one number per service, so a new port
	 * should not reuse any of them.
	 */
	public static final int PORTAGENT = 9141;
	public static final int PORTCOREADMIN = 9142;
	public static final int PORTCOREAGENTSSL = 9143;
	public static final int PORTDB   = 9144;
	public static final int PORTREMOTING   = 9145;
	public static final int PORTCOREADAPI   = 9146;

	// builder version and timestamp-related stuff
	public static final String AMVERSION = "3.1.00.01.%20080131_210000";
	/**
	 * The protocol version and the minimum accepted version are kept as strings and currently
	 * match.
	 */
	public static final String AMPROTOVERSION = "6";
	public static final String AMMINPROTOVERSION = "6";
	/**
	 * Concatenating two constants yields another compile-time constant, so classes that use these
	 * strings keep the old value until they are recompiled.
	 */
	public static final String AMWHATSTRING = "@(#)Application Discovery "+AMVERSION;
	public static final String AMBUILDSTRING = "Mon Feb 18 08:49:37 2008";
	public static final String AMBUILDMACHINE = "buildhost.example";
	
	public static final long AMTIMEBOMB = 0;
	public static final long AMBUILDEPOC = (long) 1203353377;

	// Compilation mode information
	public static final boolean SERVERDEBUG = false;
	/**
	 * Being constant false, any branch guarded by these flags never runs.
	 */
	public static final boolean UIDEBUG = false;
	public static final boolean UIDEBUG2 = false;
}
