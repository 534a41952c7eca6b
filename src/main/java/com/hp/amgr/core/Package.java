/*
 * A package is identified by name, version and platform, and its key, version, platform and files
 * are held by a PackageRules object that the getters delegate to. Both constructors register the
 * package in the shared Data registry. Hosts that report the package are counted, and the first
 * one becomes the original host. Packages form a parent/child tree linked by keys, and
 * completeness, tree file counts and visibility walk that tree through Data lookups. A pending
 * host marks a scan in progress: adding any file clears it, and stateEngine clears it after a
 * timeout.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.FileForest;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Package extends Collected implements Matchable, Visible,Eventable, Remotable
{
  static final int WIDTH = 8;
  static Logger logger = Logger.getLogger("am.package");

  // data
  String title = null;
  String description = null;
  String parentName = null;
  String parentVersion = null;
  Ukey   parentKey = null;
  /**
   * Used as a set: each child key maps to itself. Being transient, it is skipped by Java
   * serialization.
   */
  transient Map<Ukey,Ukey> childrenKeys = null;

  // fields
  boolean patch = false;
  boolean complete = false;

  // key of first host to claim this package
  Ukey    originalHostKey = null;

  // key of host that currently has the package pending, and since when
  Ukey    pendingHostKey = null;
  /**
   * Wall-clock milliseconds taken in setPending and compared against the host frequency in
   * stateEngine.
   */
  long    pendingStart = 0L;

  // when the same package is on multiple hosts,
  // we keep the keys of the other hosts
  transient Map<Ukey,Ukey> otherHosts = null;
  /**
   * Counts the original host plus each distinct other host, so it is one more than the size of
   * otherHosts once an original exists.
   */
  int           hostCount = 0;

  // do we search for this
  boolean       detect = true;

  /**
   * Set in both constructors before anything else reads it, since key, version, platform and file
   * getters all go through it.
   */
  PackageRules packageRules = null;

  // non-executable files of the package, kept as a file forest
  transient FileForest fileForestNotexec = null;

  public void addHost(Host host)
  {
    if (host == null)
      return;
    // The first host claimed is kept as original and counted once; for example, calls with A, B,
    // B, A leave hostCount at 2.
    if (originalHostKey == null)
    {
      // rule - first-writer-wins
      originalHostKey = host.getUkey();
      logger.fine("match: pkg: add host " + host.getName() +
        " to pkg " + this.getName() + " as original");
      hostCount++;
      return;
    }
    // Identity comparison: the original host is skipped only when it holds the same Ukey instance.
    if (host.getUkey() == originalHostKey)
      return;
    if (otherHosts == null)
    {
      // The map is created lazily on the first non-original host.
      otherHosts = new Hashtable<Ukey,Ukey>();
      otherHosts.put(host.getUkey(), host.getUkey());
      hostCount++;
    }
    else if (!otherHosts.containsKey(host.getUkey()))
    {
      otherHosts.put(host.getUkey(), host.getUkey());
      hostCount++;
      logger.fine("match: pkg: add host " + host.getName() +
        " to pcg " + this.getName() + " as other");
    }
  }
  public int getHostCount()
  {
    return this.hostCount;
  }

  public boolean onHost(Host h)
  {
    // Requires a non-null host. Key identity relies on keys being interned, as noted.
    if (originalHostKey == h.getUkey())  // both interned
      return true;
    if (otherHosts!= null && otherHosts.containsKey(h.getUkey()))
      return true;
    return false;
  }

  public boolean isPatch() { return patch; }
  public void    setPatch(boolean b) { patch = b; }

  public boolean detect() { return detect; }
  public void    setDetect(boolean detect) { this.detect = detect; }

  /**
   * Overwrites any earlier pending host and restarts the timeout clock.
   */
  public void    setPending(Host host)
  {
    pendingHostKey = host.getUkey();
    pendingStart = System.currentTimeMillis();
  }
  public boolean isPending()
  {
    return pendingHostKey != null;
  }


  // complete only if all of the kids are complete
  // NB if package has no kids, then the caller does
  // this themself
  public boolean isComplete()
  {
    // Recursive through Data lookups. For example, if this package's flag is true but one child
    // reports incomplete, the result is false.
    if (childrenKeys != null)
    {
      Iterator iter = childrenKeys.keySet().iterator();
      while (iter.hasNext())
      {
        Ukey ukey = (Ukey)iter.next();
        Package child = Data.getData().getPackage(ukey);
        if (!child.isComplete())
          return false;
      }
    }
    return complete;
  }
  public void   setComplete(boolean b)
  {
    complete = b;
  }

  public boolean isTop()
  {
    return parentName == null;
  }

  public boolean isApplication()
  {
    // An application is a top-level package that is not a patch.
    if (isPatch())
      return false;
    if (!isTop())
      return false;
    return true;
  }

  public boolean isMatchable()
  {
    // Matchable additionally requires the whole subtree to be complete.
    if (!isApplication())
      return false;
    if (!isComplete())
      return false;
    return true;
  }

  // platform
  public boolean matches(Platform platform)
  {
    return this.getPlatform().sameAs(platform);
  }

  public boolean matches(Ukey ukey)
  {
    return this.getUkey().equals(ukey);
  }

  // not implemented
  public boolean belongs(Ukey uk)
  {
    assert false : "implement me";
    return false;
  }

  // check if we have a name, version and platform match
  public boolean matches(String name, String version, Platform platfm)
  {
    // With assertions enabled, this fails when name has equal text but is a different instance, so
    // callers must pass interned strings.
    assert name == this.getName() ==
      name.equals(this.getName()) : "Package.matches got un-interned string!";
    // Name and version are compared by reference, so an equal but non-interned version string also
    // fails to match.
    if (this.getName() != name)
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("pkg: matches: " + hashCode() +
          " " + this.getName() + "!=" + name);
      return false;
    }
    if (this.getVersion() != version)
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("pkg: matches: " + hashCode() +
          " " + this.getVersion() + "!=" + version);
      return false;
    }
    if (!this.getPlatform().sameAs(platfm))
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("pkg: matches: " + hashCode() +
          " " + this.getPlatform() + "!=" + platfm);
      return false;
    }
    if (logger.isLoggable(Level.FINER))
      logger.finer("pkg: matches: " + hashCode() +
        " " + this.getName() + "==" + name +
        " " + this.getVersion() + "==" + version +
        " " + this.getPlatform() + "==" + platfm);
    return true;
  }

  // check if we have a name and a platform match
  public boolean matches(String name, Platform platfm)
  {
    // Unlike the three-argument form, this uses equals and ignores the version.
    if (!this.getName().equals(name))
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("pkg: matches: " + hashCode() +
          " " + this.getName() + "!=" + name);
      return false;
    }
    if (!this.getPlatform().sameAs(platfm))
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("pkg: matches: " + hashCode() +
          " " + this.getPlatform() + "!=" + platfm);
      return false;
    }
    if (logger.isLoggable(Level.FINER))
      logger.finer("pkg: matches: " + hashCode() +
        " " + this.getName() + "==" + name +
        " " + this.getPlatform() + "==" + platfm);
    return true;
  }

  public String getDescription()
  {
    return this.description;
  }

  private int getChildCount()
  {
    // Locks on this, the same lock addChild uses, so the count sees a consistent map.
    synchronized(this)
    {
      if (childrenKeys == null)
        return 0;
      return childrenKeys.size();
    }
  }
  public Ukey[] getChildrenKeys()
  {
    synchronized(this)
    {
      return Ukey.toArray(childrenKeys);
    }
  }

  public String toString()
  {
    String s = "package ";
    s += " " + super.toString();
    s += " originalHostKey=" + originalHostKey;
    s += " pendingHostKey=" + pendingHostKey;
    s += " title=" + title;
    s += " description=" + description;
    s += " version=" + getVersion();
    s += " parentName=" + parentName;
    s += " parentVersion=" + parentVersion;
    s += " " + (getPlatform() == null ? "" : getPlatform().toString());
    return s;
  }

  // get the file
  public static File getDataFile(String suffix)
  {
    // For example, a suffix of "bak" yields the dataroot, a separator, then "packages.bak"; a null
    // suffix gives plain "packages".
    String fn = Properties.getProperties().getProperty("dataroot");
    fn += SEPARATOR + "packages";
    if (suffix != null)
      fn += "." + suffix;
    return new File(fn);
  }

  // fold list into an array
  public static Package[] toArray(List<Package> l)
  {
    if (l == null)
      return null;
    Package[] a = new Package[l.size()];
    Iterator iter = l.iterator();
    int i = 0;
    while (iter.hasNext())
      a[i++] = (Package)iter.next();
    return a;
  }
  // create package[] with single element
  public static Package [] toArray(Package p)
  {
    if (p == null)
      return null;
    Package [] a = new Package[1];
    a[0] = p;
    return a;
  }
  // fold hashtable into an array
  public static Package[] toArray(Hashtable h)
  {
    // Values are cast to Package; the table must be non-null and hold only packages.
    Package [] a = new Package[h.size()];
    Enumeration e = h.elements();
    int i = 0;
    while (e.hasMoreElements())
      a[i++] = (Package)e.nextElement();
    return a;
  }

  // main constructor
  public Package(String name, String version, Platform platform)
  {
    super(name);
    // The rules must exist before setVersion and setPlatform, which delegate to them.
    this.packageRules = new PackageRules(name);

    // set up version and platform
    try { this.setVersion(version); } 
    catch (AmExceptionIdentityChange x) {}
    try { this.setPlatform(platform); } 
    catch (AmExceptionIdentityChange x) {}

    // register
    Data.getData().addPackage(this);
  }

  // constructor taking the platform from the host
  public Package(String name, String version, Host host)
  {
    super(name);
    this.packageRules = new PackageRules(name);

    // set up version and platform
    try { this.setVersion(version); } 
    catch (AmExceptionIdentityChange x) {}
    try { this.setPlatform(host.getPlatform()); } 
    catch (AmExceptionIdentityChange x) {}
    // The host-based form claims this host as original and starts the count at 1, as a first
    // addHost would.
    this.originalHostKey = host.getUkey();
    this.hostCount = 1;

    // register
    Data.getData().addPackage(this);
  }

  // platform
  public String getOstype() { return getPlatform().getOstype(); }
  public String getOsversion() { return getPlatform().getOsversion(); }
  public String getArch() { return getPlatform().getArch(); }
  public Platform getPlatform() { return packageRules.getPlatform(); }
  public String getVersion() { return packageRules.getVersion(); }
  public String getNameUnique()
  {
    // Each non-null part is appended in order. For example, ostype "linux", osversion null, arch
    // "x86", version "1.0" gives " for linux, x86, 1.0". A null ostype leaves a leading ", ".
    String unique = "";
    if (this.getPlatform().getOstype() != null)
      unique = " for " + this.getPlatform().getOstype();
    if (this.getPlatform().getOsversion() != null)
      unique += ", " + this.getPlatform().getOsversion();
    if (this.getPlatform().getArch() != null)
      unique += ", " + this.getPlatform().getArch();
    if (this.getVersion() != null)
      unique += ", " + this.getVersion();
    return unique;
  }

  // set
  public void   setPlatform(Platform p) throws AmExceptionIdentityChange
  {
    packageRules.setPlatform(p);
  }
  public void   setVersion(String p) throws AmExceptionIdentityChange
  {
    packageRules.setVersion(p);
  }

  // data
  public void setDescription(String s, String otherHostName)
  {
    // First writer wins: the first description is interned and kept. A later different value is
    // only logged against the original host's name.
    if (description == null)
      this.description = s.intern();
    else if (!description.equals(s))
    {
      Host originalHost = Data.getData().getHost(originalHostKey);
      logger.warning("found diff in package description (" +
        "curr="  + description +
        ",other=" + s +
        ") on " + originalHost.getName() +
        " and " + otherHostName);
    }
  }
  public boolean connectParent()
  {
    // The parent is looked up on the same platform as this package. On success the link is made in
    // both directions.
    Package parent = Data.getData().findPackage(parentName, parentVersion, getPlatform());
    if (parent == null)
      return false;
    this.addParent(parent);
    parent.addChild(this);
    return true;
  }
  public void setParent(String name, String version, String otherHostName)
  {
    // The parent name is set only once. If the parent is not yet known, this package is handed to
    // Data as parentless.
    if (parentName == null)
    {
      parentName = name.intern();
      if (version != null)
        parentVersion = version.intern();
      if (!connectParent())
        Data.getData().addPackageParentless(this);
    }
    else if (!parentName.equals(name))
    {
      Host originalHost = Data.getData().getHost(originalHostKey);
      logger.warning("found diff in package parent (" +
        "curr="  + parentName +
        ",other=" + name +
        ") on " + originalHost.getName() +
        " and " + otherHostName);
    }
  }

  public void addParent(Package p)
  {
    // A package may receive at most one parent.
    assert parentKey == null :
      "resetting " + this.getUkey() + " from " + parentKey + " to " + p.getUkey();

    parentKey = p.getUkey();
  }
  public void addChild(Package p)
  {
    synchronized(this)
    {
      if (childrenKeys == null)
        childrenKeys = new Hashtable<Ukey,Ukey>();
      // A duplicate child trips the assertion. With assertions off, it is silently ignored and its
      // rules are not added twice.
      if (childrenKeys.containsKey(p.getUkey()))
        assert false : "adding dup child " + p.getName() + " to " + this.getName();
      else
      {
        childrenKeys.put(p.getUkey(), p.getUkey());
        // Keeps the rules tree parallel to the package tree.
        packageRules.addChild(p.getRules());
      }
    }
  }
  public void setTitle(String s, String otherHostName)
  {
    if (title == null)
      this.title = s.intern();
    else if (!title.equals(s))
    {
      Host originalHost = Data.getData().getHost(originalHostKey);
      logger.warning("found diff in title (" +
        "curr="  + title +
        ",other=" + s +
        ") on " + originalHost.getName() +
        " and " + otherHostName);
    }
  }
  public int getFileCount() 
  {
    return packageRules.getFileCount();
  }

  // file count is own plus descendants, only if all else is complete
  public int getTreeFileCount()
  {
    // Returns -1 unless this subtree is complete. Because isComplete is recursive, a complete
    // child never returns -1 from its own call. For example, own count 10 plus complete leaf
    // children with 3 and 5 files gives 18.
    if (!this.isComplete())
      return -1;
    int n = this.getFileCount();
    synchronized(this)
    {
      if (childrenKeys != null)
      {
        Iterator iter = childrenKeys.keySet().iterator();
        while (iter.hasNext())
        {
          Ukey ukey = (Ukey)iter.next();
          Package child = Data.getData().getPackage(ukey);
          if (!child.isComplete())
            return -1;
          n += child.getTreeFileCount();
        };
        return n;
      }
      else
        return n;
    }
  }

  public void addFileExec(String f)
  {
    // Any file added, executable or not, ends the pending scan and marks the package complete.
    packageRules.addFile(f);
      this.pendingHostKey = null;
      this.pendingStart = 0L;
    this.complete = true;
  }
  public void addFileNotexec(String f)
  {
    // 1st time pre-construction
    if (this.fileForestNotexec == null)
      this.fileForestNotexec = new FileForest();
    // Non-executable files go to the file forest, not to the rules, so getFileCount does not
    // include them.
    this.fileForestNotexec.addFile(f);
    this.pendingHostKey = null;
    this.pendingStart = 0L;
    this.complete = true;
  }

  // data, singular
  public String getTitle()     { return title; }

  // logical
  public boolean sameAs(Package pkage)
  {
    // Packages are equal when their rule keys are equal.
    if (this.getUkey().equals(pkage.getUkey()))
      return true;
    return false;
  }

  // static data
  public Ukey getUkey()
  {
    return packageRules.getUkey();
  }
  public static Ukey makeUkey(String n, String v, Platform p)
  {
    return PackageRules.makeUkey(n,v,p);
  }

  public void dump()
  {
    System.out.println("pacage " + this.toString());
  }
  public void dumpRules(PrintWriter pw)
  {
    String s = packageRules.encode();
    pw.println (
      "package name=" + this.getName() +
      " version=" + this.getVersion() +
      " platform=" + this.getPlatform().toString() +
      " encode=" + s );
  }
  public void checkRules()
  {
    // The decoded result is discarded, so this only exercises the encode/decode round trip.
    String s = packageRules.encode();
    PackageRules.decode(s);
  }
  // calculate total binding for a process
  public long calcBinding(Process process)
  {
    // The binding comes from the rules alone; the state logging runs only when FINE is enabled.
    long binding = packageRules.calcBinding(process);
    if (logger.isLoggable(Level.FINE))
      logger.fine("match: pkg: binding " + this.getName() +
        " binding=" + binding +
        " files=" + this.getFileCount() +
        " isPatch=" + this.isPatch() +
        " isComplete=" + this.isComplete() +
        " isPending=" + this.isPending() +
        " isApp=" + this.isApplication() +
        " isMatchable=" + this.isMatchable() +
        " parentName=" + parentName +
        " parentVersion=" + parentVersion +
        " childCount=" + getChildCount());
    return binding;
  }

  // visible
  public boolean isVisible()
  {
    Visibilities vs = Visibilities.getVisibilities();
    // The key string is looked up first, then the filename. Only the literal "true" counts as
    // visible; a missing entry means hidden.
    String v = vs.getVisibility(getUkey().toString());
    if (v == null)
      v = vs.getVisibility(this.getFilename());
    if (v != null && v.equals("true"))
      return true;
    return false;
  }

  public void setVisible(boolean visible)
  {
    if (visible)
    {
      // A package cannot be made visible while its parent is hidden; the call then returns without
      // changing anything.
      Ukey parents[] = this.getParentKeys();
      if (parents != null)
        for (int i = 0; i < parents.length; i++)
        {
          Package parent = Data.getData().getPackage(parents[i]);
          if (!parent.isVisible())
            return;
        }
    }
    Visibilities vs = Visibilities.getVisibilities();
    vs.setVisibility(getUkey().toString(), visible);
    // Hiding cascades to direct children only, not grandchildren.
    if (!visible)
    {
      // turn off for all children
      Ukey children[] = this.getChildrenKeys();
      if (children != null)
        for (int i = 0; i < children.length; i++)
          vs.setVisibility(children[i].toString(), visible);
    }
  }

  // do something when we havent seen a package for a while
  public void stateEngine()
  {
    DataInterfaceThick data = Data.getData();
    // Nothing to do without a pending host. A frequency of zero disables the timeout.
    if (this.pendingHostKey == null)
      return;
    Host host = data.getHost(this.pendingHostKey);
    long freq = host.getFrequency();
    if (freq == 0L)
      return;
    // Beware: freq is in seconds, currentTimeMillis() is in msec.
    long now = System.currentTimeMillis();
    // Times out after more than ten frequency periods. For example, freq 60 requires at least 601
    // whole seconds, since the division truncates.
    if ((now - this.pendingStart) / 1000L > freq * 10)
    {
      logger.warning("package " + this.getName() + " timed out on " + host.getName());
      this.pendingHostKey = null;
      this.pendingStart = 0L;
    }

  }

  // properties
  public boolean isUserSensitive() { return false; }
  public boolean isPidSensitive() { return false; }
  public boolean isSessionSensitive() { return false; }
  public String getFingerprint() 
  { 
    // The fingerprint includes the parent and the platform fingerprint, so packages that differ
    // only in parent get different fingerprints.
    return "{" +
      "name=" + this.getName() +
      " ver=" + this.getVersion() +
      " parentname=" + parentName + 
      " parentVer=" + parentVersion +
      " plat=" + this.getPlatform().getFingerprint() +
      "}"; 
  }
  public boolean isProjectable() { return true; }

  // do we have a match
  public boolean  matches(Matchable other, int mapping)
  {
    return MatchableUtil.matches(this, other, mapping);
  }

  public PackageRules getRules() { return packageRules; }

  public Package getParent()
  {
    if (parentKey == null)
      return null;
    return Data.getData().getPackage(parentKey);
  }

  public Ukey[] getParentKeys()
  {
    // The single parent key is wrapped as an array for callers that handle keys in bulk.
    return Ukey.toArray(parentKey);
  }

  public String[] getFiles()
  {
    return packageRules.getFiles();
  }

  public String getParentNames()
  {
    return parentName;
  }
}
