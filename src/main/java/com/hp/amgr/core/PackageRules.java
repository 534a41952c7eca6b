/*
 * Holds the matching rules for one package, identified by name, version and platform, and scores
 * how strongly a process belongs to it. A package owns an optional FileForest of file paths and a
 * map of child packages; each path-matching test tries the own forest first and then recurses into
 * the children. calcBinding runs three tests from strongest to weakest and scales the score by the
 * package's height. encode writes a versioned text record through RuffianOutput, and decode
 * rebuilds a package from it, looking the platform up among the platforms Data has registered.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.FileForest;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 *  Rules for matching processes to a package.
 */
public class PackageRules extends Entity implements MatchableRules {
  static Logger logger = Logger.getLogger("am.package");
  private static final String UKEYPREFIX = "pa:";

  /**
   * Part of the package identity and of its ukey, so setVersion lets it be set only once.
   */
  String version;
  Platform platform;
  /**
   * Created lazily by addFile; stays null for a package without files, and getFileCount, getFiles
   * and getDepth report 0 or null in that case.
   */
  transient FileForest fileForest;
  /**
   * Child packages keyed by their ukey, created lazily by addChild; reads and writes of this map
   * synchronize on this object.
   */
  Map<Ukey,PackageRules> children;
  /**
   * Left shift applied to the binding score in calcBinding, capped at MAXHEIGHT.
   */
  int height;

  public PackageRules () {
    version = null;
    platform = Platform.getNullPlatform();
    height = 0;
    fileForest = null;
    children = null;
  }

  public PackageRules(String name) { 
    super(name);
    version = null;
    platform = Platform.getNullPlatform();
    height = 0;
    fileForest = null;
    children = null;
  }

  public String getVersion () {
    return version;
  }

  public void setVersion (String v) 
    throws AmExceptionIdentityChange {
    // Null may be stored while the version is still unset, and the current value may be set again;
    // any other change to a set version throws. The value is interned so that deepCompare can
    // compare versions by reference.
    if ( version == null || version.equals(v) ) {
      version = v == null ? null : v.intern();
    } else {
      throw new AmExceptionIdentityChange(this);
    }
  }

  public Platform getPlatform () {
    return platform;
  }

  public void setPlatform (Platform p) 
    throws AmExceptionIdentityChange
  {
    // A platform may be set only while none is set, or while the shared null platform is still in
    // place; after that any call throws, even with the same platform.
    if (platform == null ||
        platform == Platform.getNullPlatform())
      {
        platform = p;
      }
    else
      {
        throw new AmExceptionIdentityChange(this);
      }
  }

  public int getFileCount() {
    if (fileForest == null)
      return 0;
    else
      return fileForest.size();
  }

  public void addFile (String f) {
    if (fileForest == null) {
      fileForest = new FileForest();
    }
    fileForest.addFile(f);
  }

  public String[] getFiles() {
    if (fileForest == null)
      return null;
    else
      return fileForest.getFiles();
  }

  public void addChild(PackageRules pr) {
    synchronized(this) {
      if (children == null) {
        children = new Hashtable<Ukey,PackageRules>();
      }

      // A child with the same ukey is not stored again; only the assert reports it, and it stays
      // silent when assertions are disabled.
      if (children.containsKey(pr.getUkey())) {
        assert(false) : "adding dup child "+pr.getName()+" to "+getName();
      } else {
        children.put(pr.getUkey(), pr);
      }
    }
  }

  /**
   * True if this package's forest or any descendant's forest matches the process's full path; the
   * recursion stops at the first hit.
   */
  private boolean matchesPath(Process process)
  {
    Data.getData();
    if (fileForest != null) {
      if (fileForest.match(process.getPath())) {
        return true;
      }
    }

    // The children map is iterated under this object's lock so that a concurrent addChild cannot
    // change it during the walk.
    synchronized(this) {
      if (children != null) {
        for (Iterator iter = children.values().iterator();
             iter.hasNext() ; ) {
          PackageRules child = (PackageRules) iter.next();
          if (child.matchesPath(process)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Weaker form of matchesPath that compares only the basename of the process path against this
   * package and its descendants.
   */
  private boolean matchesBasename(Process process)
  {
    Data.getData();
    if (fileForest != null) {
      if (fileForest.matchBasename(process.getPath())) {
        return true;
      }
    }

    synchronized(this) {
      if (children != null) {
        for (Iterator iter = children.values().iterator() ; iter.hasNext() ; ) {
          PackageRules child = (PackageRules) iter.next();
          if (child.matchesBasename(process)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** This is used when the path or basename contains non-ascii
   * characters, but the defunnied path does match.
   */
  private boolean matchesFunnyBasename(Process process)
  {
    // If this is not a binding made easier by defunnying a path,
    // we don't want it.
    if (!process.isPathBasenameFunny()) {
      return false;
    }

    // Only processes whose basename needs defunnying reach this point; the defunnied basename is
    // matched instead of the raw path.
    Data.getData();
    if (fileForest != null) {
      if (fileForest.matchBasename(process.getDefunniedPathBasename())) {
        return true;
      }
    }

    synchronized(this) {
      if (children != null) {
        for (Iterator iter = children.values().iterator() ; iter.hasNext() ; ) {
          PackageRules child = (PackageRules) iter.next();
          if (child.matchesFunnyBasename(process)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Upper bound on the shift in calcBinding; with the largest factor 3, the score is at most 3 <<
   * 4 = 48.
   */
  static final int MAXHEIGHT = 4;
  /**
   * Returns 3, 2 or 1 shifted left by the capped height for a full-path, basename or
   * defunnied-basename match, else 0. With height 2: full path gives 12, basename 8, defunnied
   * basename 4; with height 7 the shift is capped at 4, so a full-path match gives 48.
   */
  public long calcBinding (Process process)
  {
    assert(process!=null) : "null process in Package.calcBinding()";

    long ourBinding = 0;
    int h = height;
    if (h > MAXHEIGHT) { h = MAXHEIGHT; } // cap the height shift
    if (matchesPath(process)) {         //best case: it matches your real pathname
      ourBinding = (3 << h);
     } else if ( matchesBasename(process)) { // dubious: your real basename matches
      ourBinding = (2 << h);
     } else if ( matchesFunnyBasename(process)) { // funny: your funny basename matches
       // This case applies when a process uses non-ascii chars in
       // paths, and there's a certain match that can be made by
       // de-funnying it.
      ourBinding = (1 << h);
     } else {
      ourBinding = 0;
    }

    return ourBinding;
  }


  @Override
  public Ukey getUkey() {
    // Built once from name, version and platform and cached; later changes to these fields do not
    // change the cached key.
    if (ukey == null)
      ukey = makeUkey(getName(), version, platform);
    return ukey;
  }

  /**
   * Example: name "foo", version "1%2" and a platform key "pl:a:b:c" give "pa:foo:1_2:pl:a:b:c". A
   * null version becomes an empty field, so the example with no version gives "pa:foo::pl:a:b:c".
   */
  public static Ukey makeUkey(String name, String version, Platform platform) {
    // Disallow % in version so as to not allow two different
    // versions to look equal
    String fixedVersion = version == null ? "" : version.replace('%','_');
    return new Ukey(UKEYPREFIX + name + ":" +
                         fixedVersion + ":" +
                         platform.getUkey().toString());
  }

  /** Returns a readable summary of the name, version and platform.
   */
  public String getFingerprint() {
    return "{"+this.getName()
      +" version="+this.version
      +" platform="+this.platform.getFingerprint()
      +"}";
  }

  @Override
  public void dump() {
    logger.warning("PACKAGERULES DUMP START");
    logger.warning("  Name    : "+this.getName());
    logger.warning("  Version : "+this.getVersion());
    //FIXME fingerprint platform..
    logger.warning("  Platform: FIXME");
    if (fileForest != null) {
      fileForest.dump();
    }
  }

  public String encode()
  {
    RuffianOutput outH = new RuffianOutput();
    encode(outH);
    return outH.toString();
  }

  /**
   * Layout: a flag and the forest if present, then a flag, and when children exist their count
   * followed by each child's own forest record, recursively. The children's names and keys are not
   * written.
   */
  private void encodeFileForest(RuffianOutput outH)
  {
    try {
      if (fileForest == null) {
        outH.writeBoolean(false);
      } else {
        outH.writeBoolean(true);
        fileForest.encode(outH);
      }
      if (children == null) {
        outH.writeBoolean(false);
      } else {
        outH.writeBoolean(true);
        outH.writeInt(children.size());
        for (Iterator iter = children.values().iterator() ; iter.hasNext() ; ) {
          PackageRules child = (PackageRules) iter.next();
          child.encodeFileForest(outH);
        }
      }
    } catch (IOException e) {
      logger.warning("encodeFileForest: error encoding "+this.getName() + " : " + e);
      assert(false) : "encodeFileForest: garbage into encoding!";
    }
  }

  private void encode(RuffianOutput outH) {
    try {
      // The order here (version tag, mtime, name, version, ukey, forest tree) must match the read
      // order in decode.
      outH.writeString("6"); // encoding version

      outH.writeLong(getMtime());
      outH.writeString(getName());

      outH.writeString(version);
      outH.writeString(getUkey().toString());
      
      encodeFileForest(outH);
    } catch (IOException e) {
      logger.warning("error encoding "+this.getName() + " : " + e);
      assert(false) : "encode: garbage into encoding!";
    }
  }

  public static PackageRules decode(String s)
  {
    return decode(new RuffianInput(s));
  }

  private static PackageRules decode(RuffianInput inH)
  {
    // The no-arg constructor leaves the null platform in place until a registered platform's key
    // matches the decoded ukey.
    PackageRules packageRules = new PackageRules();

    // Any IOException while reading makes decode return null instead of a partly filled package.
    try {
      // The first string is the encoding version.
      inH.readString();
      packageRules.setMtime(inH.readLong()); // mtime
      packageRules.setName(inH.readString().intern()); // name

      try {
        // Set with throw on if we decode a version which has changed.
        // But, since we're init'ing it, its OK.
        packageRules.setVersion(inH.readString());
      } catch (AmExceptionIdentityChange e) {
      }

      // ukey, which ends with the ukey of the platform
      packageRules.ukey = new Ukey(inH.readString());
      // The decoded ukey ends with ":" followed by the platform key; if several registered
      // platforms match, the last one found wins, and if none matches the null platform stays.
      for (Platform p : Data.getData().getPlatforms()) {
        if (packageRules.ukey.toString().endsWith(":" + p.getUkey())) {
          packageRules.platform = p;
        }
      }

      boolean haveFiles = inH.readBoolean();
      if (haveFiles) {
        packageRules.fileForest = FileForest.decode(inH);
      }
    } catch (IOException e) {
      logger.warning("error decoding PackageRules: "+e);
      return null;
    }
    return packageRules;
  }

  /** Compare all fields.  For debugging/test purposes only
   */
  public boolean deepCompare(PackageRules pr) {
    boolean same = true;
    if (this.getMtime() != pr.getMtime()) {
      same = false;
      logger.warning("different mtimes: "+this+" "+pr);
    }
    // Names and versions are compared by reference, so equal text counts as the same only when
    // both sides hold interned strings.
    if (this.getName() != pr.getName()) {
      same = false;
      logger.warning("different names: "+this+" "+pr);
    }
    if (this.version != pr.version) {
      same = false;
      logger.warning("different versions: "+this+" "+pr);
    }
    if (!this.getPlatform().deepCompare(pr.getPlatform())) {
      same = false;
      logger.warning("different platforms: "+this+" "+pr);
    }
    if ((this.fileForest == null) != (pr.fileForest == null)) {
      same = false;
      logger.warning("different files: "+this+" "+pr);
    } else if (this.fileForest != null
               && pr.fileForest != null
               && !this.fileForest.deepCompare(pr.fileForest))
      {
        same = false;
        logger.warning("different files: "+this+" "+pr);
      }
    
    return same;
  }

  public int getDepth() {
    // Depth comes only from this package's own forest, not from its children; a package without
    // files reports 0.
    if (fileForest == null)
      return 0;
    return fileForest.getMaxDepth();
  }

}
