/*
 * Declares the query and update contract for the application-management data model, where entities
 * are addressed by Ukey. Most groups follow one pattern: a count, an array of keys, and a lookup
 * that turns one key back into its entity, so callers usually fetch keys first and then resolve
 * each one. Several groups also have per-entity visibility getters and setters. A closing group
 * exposes event types, platform lists, the overall dataset and string-keyed properties. Only
 * signatures appear here, so what happens on an unknown key is up to each implementation.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Vector;

public interface DataInterfaceThin {

	public int getAbstractApplicationCount();
	public Ukey[] getAbstractApplicationKeys();
	public AbstractApplication getAbstractApplication(Ukey ukey);
	public AbstractApplication findAbstractApplication(Matchable template );
	public boolean isAbsAppVisible(Ukey ukey);

	public int getInstalledApplicationCount();
	public Ukey[] getInstalledApplicationKeys();
	/**
	 * Overload that limits installed applications to those tied to one abstract application key.
	 */
	public Ukey[] getInstalledApplicationKeys(Ukey absAppKey);
	public InstalledApplication getInstalledApplication(Ukey ukey);
	public boolean isInstAppVisible(Ukey ukey);

	public int getRunningApplicationCount();
	public Ukey[] getRunningApplicationKeys();
	/**
	 * Overload that limits running applications to one installed application key; the variants
	 * below filter by a matchable key or by live versus dead state.
	 */
	public Ukey[] getRunningApplicationKeys(Ukey instUkey);
	public Ukey[] getRunningApplicationKeysByMatchable(Ukey tUkey);
	public Ukey[] getLiveRunningApplicationKeys();
	public Ukey[] getDeadRunningApplicationKeys();
	public RunningApplication getRunningApplication(Ukey ukey);
	public RealInterval getRunningApplicationDataset(Ukey ukey);
	public boolean isRunAppVisible(Ukey ukey);

	public int getHostCount();
	public Ukey[] getHostKeys();
	public Ukey[] getVisibleHostKeys();
	public Host getHost(Ukey ukey);
	public Host getHost(String hostname);
	public boolean isHostEnableVisible(Ukey ukey);
	public void setHostEnableVisible(Ukey ukey, boolean makeVisible);
	public long getProcessInterval(Ukey ukey);
	public long getPackageInterval(Ukey ukey);
	public int getProcessCount();
	public int getProcessCount(Ukey ukey);
	public Ukey[] getProcessKeys(Ukey ukey);
	/**
	 * Process and debris lookups take a pair of keys rather than one, unlike the single-key
	 * lookups elsewhere.
	 */
	public Process getProcess(Ukey ukey, Ukey puk);
	public int getSystemCount();
	public int getMatchedCount();
	public int getDebrisCount();
	public Ukey[] getDebrisKeys(Ukey ukey);
	public Process getDebris(Ukey ukey, Ukey puk);

	public int getTemplateCount();
	public Ukey[] getTemplateKeys();
	public Template getTemplate(Ukey ukey);
	public boolean isTemplateExist(Ukey ukey);
	/**
	 * User template edits report failure through checked exceptions that callers must handle; add
	 * declares only the duplicate-entity exception, while update declares both missing- and
	 * duplicate-entity.
	 */
	public void addUserTemplate(Template template) throws AmExceptionDuplicateEntity;
	public void updateUserTemplate(Template template) throws AmExceptionMissingEntity, AmExceptionDuplicateEntity;
	public void deleteUserTemplate(Template template) throws AmException;
	public boolean validTemplate(Template template);
	public boolean isTemplateVisible( Ukey ukey );
	public void setTemplateVisible( Ukey ukey, boolean whether );
	public TemplateFile[] getErrorTemplateFiles();

	public int getPackageCount();
	public Ukey[] getPackageKeys();
	public Ukey[] getTopPackageKeys();
	public Package getPackage(Ukey ukey);
	public String[] getPackageFiles(Ukey packageUkey);
	public Ukey[] getChildrenKeys(Ukey ukey);
	public int getPackageFileCount(Ukey packageUkey);
	public int getPackageTreeFileCount(Ukey packageUkey);
	public void setPackageVisibility(Ukey ukey, boolean whether);
	public boolean isPackageVisible(Ukey ukey);

	public Ukey[] getEventKeys();
	public int[] getEventSeverityCounts();
	public Event getEvent(Ukey ukey);
	public void setSeverityString(EventType.Type type, String str);


	public void setAction(EventType.Type type, String str);


	public Eventable getEventable(Ukey ukey);
	public int getEventerEventCount(Ukey ukey);
	public int getEventerLocationAndEventCount(Ukey ukey);
	public Ukey[] getEventerEventKeys(Ukey ukey);
	public Ukey[] getEventerLocationAndEventKeys(Ukey ukey);
	/**
	 * Same eventer query as getEventerEventKeys, but returned as a raw Vector instead of an array.
	 */
	public Vector getEventerEventKeysAsVector(Ukey ukey);
	public void pruneEvents();
	public Ukey[] getAbsAppEventKeys(Ukey ukey);
	public int getAbsAppEventCount(Ukey ukey);

	public String[] getVseWorkloadIds();
	public String[] getConnectedVseWorkloadIds(Ukey[] hostKeys);
	public VseWorkload getVseWorkload(String id);
	public Ukey[] getMatchHosts(String matchAgent);
	public EventType.Severity[] getEventSeverities();
	public EventType[] getEventTypes();
	public EventType[] getSortedEventTypes();
	public int getActiveHostCount();
	public float getWarmup();
	public String[] getOstypes();
	public String[] getOsversions();
	public String[] getArchs();
	public int getPlatformCount();
	public Platform[] getPlatforms();
	public RealInterval getDataset();
	public double getConnectedPct();
	/**
	 * Properties are read back only as strings, whichever typed setter stored them.
	 */
	public String getProperty( String key );
	public void setPropertyInt( String key, int val );
	public void setPropertyLong( String key, long val );
	public void setPropertyString( String key, String val );
}
