/*
 * Represents one application template: its platform, text fields, user-versus-system flag and a
 * TemplateRules object that holds the scopes, version, patterns and key. Most rule-related getters
 * and setters pass straight through to templateRules, while Template itself keeps the platform
 * check and the plain text fields. calcBinding first requires the process's host platform to
 * match, then lets the rules rank the process. isUpdated and adopt work as a pair: the first
 * detects a difference in any compared field, and the second copies those fields onto this
 * instance so that existing references stay valid. write emits the template as one XML application
 * element for its containing file.
 */
package com.hp.amgr.core;

import com.hp.amgr.core.template.Pattern;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.util.Ukey;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class Template extends Entity
  implements Matchable, Visible, Eventable
  {
  static final String SUFFIX = ".atd";
  static Logger logger = Logger.getLogger("am.template");

  /**
   * True marks a custom template that may be deleted; false marks a predefined system template.
   */
  boolean user = false;
    
  String title = null;
  String description = null;
  String inherits = null;
  Platform platform = null;

  /**
   * Keys of running applications bound to this template, each mapped to itself so the map acts as
   * a set.
   */
  Map<Ukey, Ukey> rApps = new Hashtable<Ukey, Ukey>();

  boolean detect = true;

  /**
   * Created in each constructor and reached without null checks from most methods, so it must stay
   * non-null until trash.
   */
  TemplateRules templateRules = null;

  public boolean detect()
    { return this.detect; }
  
  public void setDetect(boolean detect)
    { this.detect = detect; }

  public boolean isDifferent(String a, String b)
    {
    if (a==null && b==null)
      return false;
    if (a==null || b==null)
      return true;
    return !(a.equals(b));
    }

  /*
   * Compares scopes, flags, texts, version, platform and patterns with t.
   * The special rules are stored in templateRules.
   */
  public boolean isUpdated(Template t)
    {
    boolean updated;
    // Each check assigns and returns on the first field that differs, so the result is true as
    // soon as one field differs; the patterns come last, and a null pattern set equals only
    // another null.
    if (updated = templateRules.getPidScope() != t.templateRules.getPidScope())
      return updated;
    if (updated = templateRules.getUserScope() != t.templateRules.getUserScope())
      return updated;
    if (updated = templateRules.isPidTree() != t.templateRules.isPidTree())
      return updated;
    if (updated = this.user != t.user)
      return updated;
    if (updated = this.detect != t.detect)
      return updated;
    if (updated = isDifferent(this.title, t.title))
      return updated;
    if (updated = isDifferent(this.description, t.description))
      return updated;
    if (updated = isDifferent(this.inherits, t.inherits))
      return updated;
    if (updated = isDifferent(this.getVersion(), t.getVersion()))
      return updated;
    if (updated = !this.platform.sameAs(t.platform))
      return updated;
    if (this.getPatterns() == null)
      return t.getPatterns() != null;
    return this.getPatterns().different(t.getPatterns());
    }

  public void adopt(Template t)
    {
    templateRules.setPidScope(t.templateRules.getPidScope());
    templateRules.setUserScope(t.templateRules.getUserScope());
    templateRules.setPidTree(t.templateRules.isPidTree());
    // An identity-change exception from setVersion is ignored, so the remaining fields are still
    // copied.
    try {
      templateRules.setVersion(t.templateRules.getVersion());
    } catch (AmExceptionIdentityChange e) {}
    this.user = t.user;
    this.title = t.title;
    this.description = t.description;
    this.inherits = t.inherits;
    this.platform = t.platform;
    // The pattern object is taken over from t rather than rebuilt.
    this.setPatterns(t.getPatterns());
    this.detect = t.detect;
    }

  public void add(RunningApplication ra)
    {
    // The lock makes the contains-then-put pair atomic, so a key is stored once and a repeated add
    // is ignored.
    synchronized (rApps) {
      if (rApps.containsKey(ra.getUkey())) {
        return;
        }
      rApps.put(ra.getUkey(), ra.getUkey());
      }
    }

  public int getInstalledApplicationCount()
    {
    return 0;
    }

  public int getRunningApplicationCount()
    {
    int size;
    synchronized (rApps) {
      size = rApps.size();
      }
    return size;
    }

  public Ukey[] getRunningApplicationKeys()
    {
    synchronized (rApps) {
      // Copying under the lock keeps the array consistent with a single moment of the map.
      return Ukey.toArray(rApps);
      }
    }


  public static String[] getPidScopeNames()
    {
    return TemplateRules.getPidScopeNames();
    }

  public static String[] getPidScopeDescs()
    {
    return TemplateRules.getPidScopeDescs();
    }

  public String getPidScopeName()
    {
    return templateRules.getPidScopeName();
    }

  public TemplateRules.PidScope getPidScope()
    {
    return templateRules.getPidScope();
    }

  public boolean setPidScope(String s)
    {
    return templateRules.setPidScope(s);
    }

  public static String[] getUserScopeNames()
    {
    return TemplateRules.getUserScopeNames();
    }

  public static String[] getUserScopeDescs()
    {
    return TemplateRules.getUserScopeDescs();
    }

  public String getUserScopeName()
    {
    return templateRules.getUserScopeName();
    }

  public TemplateRules.UserScope getUserScope()
    {
    return templateRules.getUserScope();
    }

  public boolean setUserScope(String s)
    {
    return templateRules.setUserScope(s);
    }

  public Template()
    {
    super(System.currentTimeMillis());
    this.templateRules = new TemplateRules();
    // Starting from the shared null platform lets setPlatform(Platform) assign a real platform
    // once.
    this.platform = Platform.getNullPlatform();
    this.user = false;
    }

  public Template(long when)
    {
    super(when);
    this.templateRules = new TemplateRules();
    this.platform = Platform.getNullPlatform();
    this.user = false;
    }

  public void setUser(boolean b)
    {
    this.user = b;
    }

  public boolean isDeletable()
    {
    return isUser();
    }

  public boolean isUser()
    {
    return user;
    }

  public boolean isSystem()
    {
    return !user;
    }

  public String getOstype()
    {
    return platform.getOstype();
    }

  public String getOsversion()
    {
    return platform.getOsversion();
    }

  public String getArch()
    {
    return platform.getArch();
    }

  public Platform getPlatform()
    {
    return this.platform;
    }

  /**
   * Builds a suffix from the non-blank platform fields and version, each followed by ", ". The
   * trailing separator is then cut and " for " is prepended. For example, ostype "linux", a blank
   * osversion, arch "x86" and version "1.0" produce " for linux, x86, 1.0". If all four are blank,
   * the result is "".
   */
  public String getNameUnique()
    {
    String strOstype = this.getPlatform().getOstype();
    String strOsver = this.getPlatform().getOsversion();
    String strArch = this.getPlatform().getArch();
    String strVers = this.getVersion();
    StringBuilder s = new StringBuilder(48);
    if ((strOstype != null) && (! strOstype.trim().equals("")))
       {
       s.append(strOstype);
       s.append(", ");
       }
    if ((strOsver != null) && (! strOsver.trim().equals("")))
       {
       s.append(strOsver);
       s.append(", ");
       }
    if ((strArch != null) && (! strArch.trim().equals("")))
       {
       s.append(strArch);
       s.append(", ");
       }
    if ((strVers != null) && (! strVers.trim().equals("")))
       {
       s.append(strVers);
       s.append(", ");
       }
    if (s.length() > 0)
        {
        s.delete(s.length()-2, s.length());
        s.insert(0," for ");
        }
    return s.toString();
    }

  public void setPlatform(Platform p)
       throws AmExceptionIdentityChange
    {
    // The comparison is by identity, so only a null platform or the shared null platform may be
    // replaced; any other platform raises the identity-change exception.
    if ((this.platform==null) || (this.platform==Platform.getNullPlatform()))
      this.platform = p;
    else {
      throw new AmExceptionIdentityChange(this);
      }
    }

  public void setPlatform(String ostype, String osversion, String arch)
    {
    // Only when all three parts are null does the template fall back to the null platform;
    // otherwise Data returns an existing matching platform or registers a new one.
    if (ostype == null && osversion == null && arch == null)
      this.platform = Platform.getNullPlatform();
    else
      this.platform = Data.getData().findaddPlatform(ostype, osversion, arch);
    }

  public static Template[] toArray(Vector v)
    {
    Template[] a = new Template[v.size()];
    for (int i=0; i<v.size(); i++)
      a[i] = (Template) v.get(i);
    return a;
    }

  public static Template[] toArray(Hashtable h)
    {
    Template[] a = new Template[h.size()];
    int i=0;
    // The array follows the table's enumeration order, not insertion order.
    Enumeration e = h.elements();
    while (e.hasMoreElements()) {
      Template t = (Template) e.nextElement();
      a[i++] = t;
      }
    return a;
    }

  public String getName()
    {
    return name;
    } 

  public void setName(String s)
    {
    name = s;
    // The rules keep their own copy of the name, so both are set together.
    templateRules.setName(s);
    }

  public String getTitle()
    {
    // Falls back to the name when no title was given.
    if (title != null)
      return title;
    else
      return name;
    }

  public void setTitle(String s)
    {
    title = s;
    }

  public String getVersion()
    {
    return templateRules.getVersion();
    }

  public void setVersion(String s)
    throws AmExceptionIdentityChange
    {
    templateRules.setVersion(s);
    }

  public void editVersion(String v)
    {
    templateRules.editVersion(v);
    }

  public String getDescription()
    {
    return description;
    }

  public void addDescription(String s)
    {
    description = s;
    }

  public String getInherits()
    {
    return inherits;
    }

  public void addInherits(String s)
    {
    inherits = s;
    }

  public boolean isPidTree()
    {
    return templateRules.isPidTree();
    }

  public void setPidTree(boolean pidTree)
    {
    templateRules.setPidTree(pidTree);
    }

  public void check(String msg)
    {
    templateRules.check(msg);
    }

  public void dump()
    {
    System.out.println("template " + toString());
    }


  public void dumpRules(PrintWriter pw)
    {
    // The rules are encoded, printed, then decoded again; with assertions enabled, the decoded
    // copy must deep-compare equal to the original.
    String s = templateRules.encode();
    pw.println("template name=" + getName() + " version=" + getVersion() + " encode=" + s);
    TemplateRules tr = TemplateRules.decode(s);
    assert tr != null && templateRules.deepCompare(tr) : "encode/decode not the same";
    }

  public void checkRules()
    {
    }
  
  public String toString()
    {
    String s = "template ";
    s += " " + super.toString();
    s += " title=" + title;
    s += " platform="+platform.toString();
    s += " version=" + getVersion();
    s += templateRules.getRulesString();
    return s;
    }

  public String getApplicationName(Process process)
    {
    return templateRules.getApplicationName(process);
    }

  /*
   * Calculates how tightly 'process' matches this template.
   *
   * @return ranking from the template rules, or -1 if this template can't match
   */
  public long calcBinding(Process process)
    {
    return calcBinding(process, null);
    }

  /* @return -1 if the process's host platform doesn't match this template,
   *         otherwise the ranking from the template rules
   */
  public long calcBinding(Process process, RunningApplication rApp)
    {
    // The host is looked up through the process's host key, and its platform is tested with this
    // template's platform before any rule ranking runs.
    Host h = Data.getData().getHost(process.getHostKey());
    Platform p = h.getPlatform();
    if (!platform.matches(p))
      return -1L;
    return templateRules.calcBinding(process, rApp);
    }

  private static void writeElement(PrintWriter out, String name, String value)
    {
    // The element text is escaped for XML, while the tag name is written as given.
    out.println("<"+name+">"+HtmlUtil.escapeXML(value)+"</"+name+">");
    }

  public void write(PrintWriter pw)
    {
    StringBuffer attrs = new StringBuffer("");

    // Each platform attribute is written only when it is non-null, so a template on the null
    // platform may produce a bare application tag.
    if (this.getOstype() != null)
      {
      attrs.append(" ostype=\"");
      attrs.append(this.getOstype());
      attrs.append("\"");
      }

    if (this.getOsversion() != null)
      {
      attrs.append(" osversion=\"");
      attrs.append(this.getOsversion());
      attrs.append("\"");
      }

    if (this.getArch() != null)
      {
      attrs.append(" arch=\"");
      attrs.append(this.getArch());
      attrs.append("\"");
      }

    pw.print("<application"+attrs+">");
    writeElement(pw, "name", getName());
    // The name element is always written, while title, description and inherits appear only when
    // they are non-empty.
    if (title != null && title.length()>0)
      writeElement(pw, "title", title);
    if (description != null && description.length()>0)
      writeElement(pw, "description", description);
    if (inherits != null && inherits.length()>0)
      writeElement(pw, "inherits", inherits);

    this.templateRules.write(pw);

    pw.println("</application>");
    }  

  public boolean isVisible()
    {
    Visibilities visibilities = Visibilities.getVisibilities();
    // Visibility is looked up first by the key string and then by filename. The template counts as
    // hidden only when the value found is exactly "false". For example, a missing entry or "FALSE"
    // both leave it visible.
    String v = visibilities.getVisibility(this.getUkey().toString());
    if (v==null)
      v = visibilities.getVisibility(this.getFilename());
    if (v==null || !v.equals("false"))
      return true;
    return false;
    }

  public void setVisible(boolean visible)
    {
    Visibilities visibilities = Visibilities.getVisibilities();
    // Stores the setting under the key string only, never under the filename.
    visibilities.setVisibility(this.getUkey().toString(), visible);
    }

  public Ukey getUkey()
    {
    return templateRules.getUkey();
    }

  public void updateUkey()
    {
    this.templateRules.setUkey(null);
    this.templateRules.getUkey();
    }

  public boolean isCustom()
    {  return this.isUser(); }

  public boolean isPredefined()
    {  return this.isSystem(); }

  public boolean sameAs(Template t)
    { 
    // Identity between templates is decided by key alone.
    if (getUkey().equals(t.getUkey())) 
      return true;
    return false;
    }

  public void trash()
    {
    super.trash();
    templateRules.trash();
    this.description = null;
    this.inherits = null;
    // After trash, the platform is null, so platform-based methods such as getNameUnique cannot be
    // used on this instance.
    this.platform = null;
    this.title = null;
    this.user = false;
    this.detect = true;
    }

  public boolean matches(Platform platform)
    {
    return this.platform.matches(platform);
    }

  public boolean isUserSensitive()
    {
    return templateRules.isUserSensitive();
    }

  public boolean isPidSensitive()
    {
    return templateRules.isPidSensitive();
    }

  public boolean isSessionSensitive()
    {
    return templateRules.isSessionSensitive();
    }

  public String getFingerprint()
    {
    return templateRules.getFingerprint();
    }

  public boolean isProjectable()
    {
    return templateRules.isProjectable();
    }

  public boolean matches(Matchable matchable, int mapping)
    {
    return MatchableUtil.matches(this, matchable, mapping);
    }

  public TemplateRules getRules()
    { 
    return templateRules;
    }

  public Pattern getPatterns()
    {
    return templateRules.getPatterns();
    }

  public void setPatterns(Pattern p)
    {
    templateRules.setPatterns(p);
    }

  public boolean isResurrectable()
    {
    // Only pid-sensitive templates are excluded.
    if (this.isPidSensitive())
      return false;
    return true;
    }

  public String getParmedValues(Process process)
    {
    Pattern patterns = templateRules.getPatterns();
    // Returns the empty string when the template has no patterns.
    return patterns == null ? "" : patterns.getParmedValues(process);
    }
}
