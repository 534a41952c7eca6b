/*
 * Declares the fuller data-store contract built on DataInterfaceThin, covering hosts, platforms,
 * packages, templates, applications, events and VseWorkload objects, plus diagnostic and status
 * queries. Callers depend only on these signatures, and implementations supply all behaviour.
 */
package com.hp.amgr.core;

public interface DataInterfaceThick extends DataInterfaceThin {

	/**
	 * Three overloads share this name, and each narrower one drops trailing parameters, platform
	 * then pri, so the implementation decides how missing values are filled.
	 */
	public Host findaddHost(String name, String pri, Platform platform, Host.AgentSource agentSource );
	public Host findaddHost(String name, String pri, Host.AgentSource agentSource );
	public Host findaddHost(String name, Host.AgentSource agentSource );
	public void addHost(Host host);
	public Host[] getHosts();

	public Platform findaddPlatform(String ostype, String osversion, String arch);
	public void addPlatform(Platform pf);

	public void addPackage(Package pkg);

	public void addPackageParentless(Package pkg);

	public Package findPackage(String filename, Platform platform);
	public Package findPackage(String filename, String filepath, Platform platform);
	public Package findaddPackage(String filename, String filepath, Platform platform);

	/**
	 * The capacity argument travels with the host, and implementations decide how it shapes the
	 * returned array.
	 */
	public Package[] getPackageRequests(Host host, int capacity);
	public Package[] getPackages();

	/**
	 * The since argument is a long, the same type getStartTime returns.
	 */
	public boolean templatesModified(long since);

	public Template[] getTemplates(Platform platform);
	public Template[] getTemplates();

	public void addAbstractApplication(AbstractApplication absApp);

	public void addInstalledApplication(InstalledApplication instApp);
	public void delInstalledApplication(InstalledApplication instApp);

	public void addRunningApplication(RunningApplication runApp);

	public void addEvent(Event event);
	public void addEventable(Eventable obj);

	public void addVseWorkload(VseWorkload vseWorkload);
	public void delVseWorkload(VseWorkload vseWorkload);
	public VseWorkload getVseWorkload(String id);
	public VseWorkload[] getVseWorkloads();
	public void resurrectWorkloads();
	public void completeWorkloadAssociations();
	public TemplateFile findaddUserTemplateFile(String path);
	public TemplateFile findaddAmgrTemplateFile(String path);
	public void validateUserTemplateFiles();
	public void validateAmgrTemplateFiles();
	/**
	 * Returns a plain Object, so callers must cast it or treat it as opaque.
	 */
	public Object getSyncTemplates();
	/**
	 * Accepts any Matchable rather than only a Template.
	 */
	public AbstractApplication findaddAbstractApplication(Matchable template );


	public void stat();

	public void dump();
	public void dumpRules();

	public boolean isWarm();

	public long getStartTime();
}
