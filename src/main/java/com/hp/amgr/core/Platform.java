/*
 * Describes a platform as an os type, os version and architecture, each of which may be null. The
 * public constructor interns the fields, registers the platform with Data when any field is
 * non-null, and raises a PLATFORM_NEW event when any field is non-blank. matches treats null,
 * empty and "*" fields of this platform as wildcards, while sameAs demands three non-null fields
 * equal by reference. encode and decode write and read the three fields as strings through the
 * Ruffian streams.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Logger;

/** Represents a specific os/version/arch combination.
 */
public class Platform
  implements Serializable, Remotable
{
  private static final String UKEYPREFIX = "pl:";
  Long id; //db entity id

  /** Not implemented. */
  public boolean belongs(Ukey uk) {
    assert(false) : "implement me";
    return false;
  }

  String ostype;
  String osversion;
  String arch;
  Ukey ukey;

  static Logger logger = Logger.getLogger("am.platform");

  /**
   * Shared null platform; all fields are null, so the constructor neither registers it with Data
   * nor raises an event.
   */
  static Platform anyPlatform = new Platform(null,null,null);

  static Platform getNullPlatform() {
    return anyPlatform;
  }
  static Platform[] toArray(Vector v) {
    assert(false) : "Should not call me";
    Platform [] platforms = new Platform[v.size()];
    for (int i = 0 ; i < v.size() ; i++) {
      platforms[i] = (Platform) v.get(i);
    }
    return platforms;
  }
  /**
   * Copies the table's values into an array in the table's enumeration order; the keys are
   * ignored.
   */
  static Platform[] toArray(Hashtable h) {
    Platform [] platforms = new Platform[h.size()];
    int i = 0;
    Enumeration e = h.elements();
    while (e.hasMoreElements()) {
      Platform p = (Platform) e.nextElement();
      platforms[i++] = p;
    }
    return platforms;
  }

  protected Platform() {}



  /** Registers the platform with Data unless all fields are null, and
   * announces it unless all fields are blank.
   */
  public Platform (String ostype, String osversion, String arch) {
    if (ostype != null) {
      this.ostype = ostype.intern();
    }
    if (osversion != null) {
      this.osversion = osversion.intern();
    }
    if (arch != null) {
      this.arch = arch.intern();
    }
    // Registration happens when any field is non-null, but the event needs a field with
    // non-whitespace text, so ("", " ", null) is registered without an event.
    if (ostype != null || osversion != null || arch != null) {
      Data.getData().addPlatform(this);
      if (! ((ostype == null || ostype.trim().equals(""))
             && (osversion == null || osversion.trim().equals(""))
             && (arch == null || arch.trim().equals(""))) ) { // not blank
        Event.create(EventType.Type.PLATFORM_NEW, this.toString());
      }
    }
  }
    
  /** for your query needs, and debugging purposes */
  @Override
  public String toString() {
    // Joins the non-blank fields with commas: ("linux", "", "x86") gives "linux,x86", and an
    // all-blank platform gives "".
    StringBuilder s = new StringBuilder(3*16);
    if (ostype != null && !ostype.trim().equals("")) {
      s.append(ostype); s.append(",");
    }
    if (osversion != null && !osversion.trim().equals("")) {
      s.append(osversion); s.append(",");
    }
    if (arch != null && !arch.trim().equals("")) {
      s.append(arch); s.append(",");
    }
    // delete trailing comma
    if (s.length() > 0) {
      s.deleteCharAt(s.length()-1);
    }
    return s.toString();
  }

  public Ukey getUkey() {
    // Cached on first use; string concatenation turns null fields into the text "null", so the
    // null platform's key is "pl:null:null:null".
    if (ukey == null)
      ukey = new Ukey(UKEYPREFIX + ostype + ":" + osversion + ":" + arch);
    return ukey;
  }

  /** Returns a readable summary of the ostype, osversion and arch.
   */
  public String getFingerprint() {
    return "{ostype="+this.ostype+" osversion="+this.osversion+" arch="+this.arch+"}";
  }

  private void setUkey(Ukey uk)
  { this.ukey = uk; }

  public String getOstype() {
    return ostype;
  }
  public String getOsversion() {
    return osversion;
  }
  public String getArch() {
    return arch;
  }

  public boolean sameAs(Platform p) {
    return(this.sameAs(p.getOstype(), p.getOsversion(), p.getArch()));
  }

  /** Compare platforms non-inclusively */
  public boolean sameAs(String ost, String osv, String a) {
    
    // A platform with any null field is never the same as another, even one with identical nulls.
    if (ostype == null || osversion == null || arch == null) {
      return false;
    }

    assert(ostype == ost == ostype.equals(ost)) : "Platform.sameAs got un-interned string!";

    // Comparison is by reference, so the arguments must be interned strings as the constructor
    // produces; equal text held in a different String object counts as different.
    if (ostype != ost) {
      return false;
    }
    if (osversion != osv) {
      return false;
    }
    if (arch != a) {
      return false;
    }

    return true;
  }

  /** Returns true if p fits this platform; null, empty and "*" fields
   * match anything. */
  public boolean matches(Platform p) {
    // Each field of this platform acts as a filter on p: a null, empty or "*" field accepts
    // anything, any other field must equal p's field. Example: ("linux", "*", "") matches
    // ("linux", "5", "x86") but not ("bsd", "5", "x86").
    if (ostype != null &&
        ostype.length() >= 1 &&
        !ostype.equals("*") &&
        ! ostype.equals(p.ostype) ) {
      return false;
    }
    if (osversion != null &&
        osversion.length() >= 1 &&
        !osversion.equals("*") &&
        ! osversion.equals(p.osversion) ) {
      return false;
    }
    if (arch != null &&
        arch.length() >= 1 &&
        !arch.equals("*") &&
        ! arch.equals(p.arch) ) {
      return false;
    }

    return true;
  }

  /** Returns true if all fields are entirely specified */
  public boolean isPrecise() {
    // Precise means no field is null, empty or "*", so no field of this platform acts as a
    // wildcard in matches.
    if (ostype == null) {
      return false;
    }
    if (ostype.length() == 0) {
      return false;
    }
    if (ostype.equals("*")) {
      return false;
    }
    if (osversion == null) {
      return false;
    }
    if (osversion.length() == 0) {
      return false;
    }
    if (osversion.equals("*")) {
      return false;
    }
    if (arch == null) {
      return false;
    }
    if (arch.length() == 0) {
      return false;
    }
    if (arch.equals("*")) {
      return false;
    }
    return true;
  }

  private Long getId() {  
    return id;
  }

  private void setId(Long i)
  { this.id = i; }

  /**
   * Writes the three fields in the order decode reads them; an IOException is only logged.
   */
  public void encode(RuffianOutput outH) {
    try {
      outH.writeString(ostype);
      outH.writeString(osversion);
      outH.writeString(arch);
    } catch (IOException e) {
      logger.warning("error encoding "+this + " : " + e);
    }
  }

  public static Platform decode(RuffianInput inH) {
    // Uses the protected constructor, so a decoded platform is neither registered with Data nor
    // announced, and its fields are stored as read, without interning. On a read error the fields
    // read so far are kept.
    Platform platform = new Platform();
    try {
      platform.ostype = inH.readString();
      platform.osversion = inH.readString();
      platform.arch = inH.readString();
    } catch (IOException e) {
      logger.warning("error decoding Platform: "+e);
    }
    return platform;
  }

  //supporting method for deepCompare 
  //use only for test and debug
      public boolean deepCompare(Platform p) {

  	// Compares the three fields by text with null-safe equality and logs each field that differs.
  	boolean same = true;
  	if (! Objects.equals(this.ostype, p.ostype)) {
  		same = false;
  		logger.warning("different ostypes " + this + " " + p);
  	}
  	if (! Objects.equals(this.osversion, p.osversion)) {
  		same = false;
  		logger.warning("different osversions " + this + " " + p);
  	}
  	if (! Objects.equals(this.arch, p.arch)) {
  		same = false;
  		logger.warning("different archs " + this + " " + p);
  	}
  	
  	return same;
  }
}
