package com.hp.amgr.core;

import com.hp.amgr.core.template.Pattern;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateRules
extends Entity implements MatchableRules{

  static Logger logger = Logger.getLogger("am.template");
  private static final String UKEYPREFIX = "te:";

  public TemplateRules(){
  }
  public TemplateRules(String name){
    super(name);
  }
  /*
   * This enum captures the values that can be associated with the
   * pidScope attribute of a template definition. Some values accept
   * an alternative label.
   */

  public enum PidScope{
    ONE ("one","1","Each unique pid is a separate application instance"),
    SESSION ("session","All pids in a session tree make one application instance"),
    ANY ("any","all","All pids make one application instance");

    private String label;
    private String label2;
    private String description;

    PidScope(String desc,String help){
      label=desc;
      label2=null;
      description=help;
    }
    PidScope(String desc,String desc2,String help){
      label=desc;
      label2=desc2;
      description=help;
    }

    public String getLabel(){
      return label;
    }

    public String getDescription(){
      return description;
    }

    /**
     * Matching ignores case and accepts either the label or the alternative label, so "1" selects
     * ONE.
     */
    public boolean matches(String s){
      return s.equalsIgnoreCase(label) || (label2!=null && s.equalsIgnoreCase(label2));
    }
  }
  String version=null;

  /* default pid scope is "any" */
  PidScope pidScope=PidScope.ANY;


  /**
   * This works the same as PidScope: case-insensitive label matching, with "1" and "all" as
   * alternatives.
   */
  public enum UserScope{
    ONE ("one","1","Eacn unique user is a separate application instance"),
    ANY ("any","all","All users make one application instance");

    private String label;
    private String label2;
    private String description;

    UserScope(String desc,String help){
      label=desc;
      label2=null;
      description=help;
    }
    UserScope(String desc,String desc2,String help){
      label=desc;
      label2=desc2;
      description=help;
    }

    public String getLabel(){
      return label;
    }

    public String getDescription(){
      return description;
    }

    public boolean matches(String s){
      return s.equalsIgnoreCase(label) || (label2!=null && s.equalsIgnoreCase(label2));
    }
  }
  UserScope userScope=UserScope.ANY;

  boolean pidTree=false;
  public boolean isPidTree(){
    return pidTree;
  }
  public void setPidTree(boolean flag){
    pidTree=flag;
  }

  Pattern patterns=null;

  /* version and its manipulation */
  public String getVersion(){
    return version;
  }

  /**
   * A version that is already set and non-empty cannot be changed to a different value. A null or
   * empty version may be replaced freely. The stored value is interned.
   */
  public void setVersion(String v)
      throws AmExceptionIdentityChange{
    if(version!=null && !version.equals("") && !version.equals(v)){
      throw new AmExceptionIdentityChange(this);
    }
    if(v==null)
      version=null;
    else
      version=v.intern();
  }

  /**
   * This skips both the identity-change check and interning.
   */
  void editVersion(String v){
    version = v;
  }

  /**
   * This uses the enum constant names, such as ONE, not the labels.
   */
  public String getFingerprint(){
    return getName()+" "+getVersion()+" us="+userScope+" ps="+pidScope;
  }

  /**
   * Only version and patterns are cleared. The name, the scopes and a cached ukey remain.
   */
  public void trash(){
    version=null;
    patterns=null;
  }

  public String getRulesString(){
    String s = "";
    s=s+" pidScope="+getPidScopeName();
    s=s+" userScope="+getUserScopeName();
    if(patterns!=null){
      s=s+" patterns= "+patterns.toString();
    }
    return s;
  }

  public Pattern getPatterns(){
    return patterns;
  }

  public void setPatterns(Pattern p){
    patterns=p;
  }

  public PidScope getPidScope(){
    return pidScope;
  }

  public String getPidScopeName(){
    return pidScope.getLabel();
  }

  /**
   * Entries follow the enum declaration order, so index i here lines up with index i in
   * getPidScopeDescs.
   */
  public static String[] getPidScopeNames(){
    int size=0;
    for(PidScope ps : PidScope.values()){
      size++;
    }
    String[] s = new String[size];
    int i=0;
    for(PidScope ps : PidScope.values()){
      s[i++]=ps.getLabel();
    }
    return s;
  }
  public static String[] getPidScopeDescs(){
    int size=0;
    for(PidScope ps : PidScope.values()){
      size++;
    }
    String[] s = new String[size];
    int i=0;
    for(PidScope ps : PidScope.values()){
      s[i++]=ps.getDescription();
    }
    return s;
  }

  public void setPidScope(PidScope ps){
    pidScope=ps;
  }

  /**
   * Returns false and leaves the current scope unchanged when no label matches.
   */
  public boolean setPidScope(String s){
    for(PidScope ps : PidScope.values()){
      if(ps.matches(s)){
        pidScope=ps;
        return true;
      }
    }
    return false;
  }

  public UserScope getUserScope(){
    return userScope;
  }

  public String getUserScopeName(){
    return userScope.getLabel();
  }

  public static String[] getUserScopeNames(){
    int size=0;
    for(UserScope us : UserScope.values()){
      size++;
    }
    String[] s = new String[size];
    int i=0;
    for(UserScope us : UserScope.values()){
      s[i++]=us.getLabel();
    }
    return s;
  }
  public static String[] getUserScopeDescs(){
    int size=0;
    for(UserScope us : UserScope.values()){
      size++;
    }
    String[] s = new String[size];
    int i=0;
    for(UserScope us : UserScope.values()){
      s[i++]=us.getDescription();
    }
    return s;
  }

  public void setUserScope(UserScope us){
    userScope=us;
  }

  /**
   * Returns false and leaves the current scope unchanged when no label matches.
   */
  public boolean setUserScope(String s){
    for(UserScope us : UserScope.values()){
      if(us.matches(s)){
        userScope=us;
        return true;
      }
    }
    return false;
  }

  /*
   * For a given process that matches this rule-set, construct an
   * application name that tags all processes of this application
   * instance.
   */
  public String getApplicationName(Process process){
    // For example, template "x" with session scope and user scope "one" gives "x session=S user=U"
    // before the patterns add their part.
    String appName=name;
    if(pidScope==PidScope.ONE){
      appName=appName+" pid="+process.getPid();
    }
    else{
      if(pidScope==PidScope.SESSION){
        appName=appName+" session="+process.getSession();
      }
    }
    if(userScope==UserScope.ONE){
      appName=appName+" user="+process.getUser();
    }
    return patterns.getApplicationName(process,appName);
  }

  public long calcBinding(Process process){
    return calcBinding(process,null);
  }

  /*
   * This routine computes a number that represents the strength of the
   * match for future comparison (to choose between two matching
   * templates.) A process whose parent already belongs to the
   * application instance scores 1, otherwise the pattern binding is
   * used; the result is shifted left by 8 bits. A score of 0 means
   * the process does not match.
   */
  public long calcBinding(Process process,RunningApplication rApp){
    /*
     * Incorporate process identity into matching and scoring if there
     * is a running application specified.
     */
    if(rApp==null){
      if(logger.isLoggable(Level.FINE)){
        logger.fine("match: template: "+getFingerprint()+
            " process: "+process.getFingerprint()+
                " rapp=null");
      }
    }
    else{
      if(logger.isLoggable(Level.FINE)){
        logger.fine("match: template: "+getFingerprint()+
            " process: "+process.getFingerprint()+
            " rapp: "+rApp.getFingerprint()+
            " pcount="+rApp.getProcessCount());
      }
      switch(userScope){
      case ONE:
        if(!rApp.matchesUser(process.getUser())){
          if(logger.isLoggable(Level.FINE)){
            logger.fine("match: userscope==one ejects "
                +process.getFingerprint()+" from "+rApp.getFingerprint());
          }
          return 0L;
        }
        break;
      case ANY:
        break;
      }
      switch(pidScope){
      case ONE:
        // With pid scope "one", an instance that already holds any process takes no more. Each pid
        // therefore ends up in its own instance.
        if(rApp.getProcessCount()>0){
          if(logger.isLoggable(Level.FINE)){
            logger.fine("match: pidscope==one ejects "
                +process.getFingerprint()+" from name="+rApp.getName()
                +" rapp fingerprint="+rApp.getFingerprint());
          }
          return 0L;
        }
        break;
      case SESSION:
        if(!rApp.matchesSession(process.getSession())){
          if(logger.isLoggable(Level.FINE)){
            logger.fine("match: pidscope==session ejects "
                +process.getFingerprint()+" from "+rApp.getFingerprint());
          }
          return 0L;
        }
        break;
      case ANY:
        break;
      }

      /*
       * if pidTree==true then if parent-pid is already a member of the
       * application instance, we are satisfied. For instance, if we are
       * tracking mom which forked dad thn below it there are two pids.
       * If pids 100,101 are in the pid list then when evaluating a
       * process with pid=101 we should simply conclude that this belongs
       * to the app instance
       */
      if(pidTree==true && rApp.hasProcess(process.getPpid())){
        // This is 1 shifted left by 8, the same scale as the pattern scores below.
        return 1*256;
      }

      /*
       * if the bindings and other parameters dont match then deny
       */

      String parmedValues=patterns!=null?patterns.getParmedValues(process):"";
      logger.info("parmedValues="+parmedValues
          +" process="+process.getFingerprint()
          +" rapp="+rApp.getFingerprint());
      if(!rApp.matchParmedValues(parmedValues)){
        if(logger.isLoggable(Level.FINE)){
          logger.fine("match: parmedvalues ejects "
              +process.getFingerprint()+" from name="+rApp.getName()
              +" rapp fingerprint="+rApp.getFingerprint());
        }
        return 0L;
      }
    }
    // With no rApp, the scope and parmed checks are skipped, and the score comes only from the
    // patterns. It is 0 when there are none.
    long n=0;
    if(patterns!=null){
      n=patterns.calcBinding(process);
    }
    if(logger.isLoggable(Level.FINE)){
      logger.fine("match: binding="+n+
          " template: "+getFingerprint()+
          " process: "+process.getFingerprint());
    }
    // The score always has its low 8 bits clear. A pattern binding of 3 scores 768, and a
    // parent-pid match scores 256. Zero still means no match.
    return n<<8;
  }

  /**
   * The key is built once and cached. It uses the version at the time of the first call, or ""
   * when that version is null. Later version changes, including trash(), leave it unchanged.
   */
  public Ukey getUkey(){
    String v=version;
    if(ukey==null){
      ukey=new Ukey(UKEYPREFIX+getName(),v!=null?v:"");
    }
    return ukey;
  }

  public void dump(){
  }

  /*
   * this template spawns an application for each user so it is 
   * user sensitive
   */
  public boolean isUserSensitive(){
    // Only user scope "one" makes a template user sensitive.
    if(userScope==UserScope.ANY){
      return false;
    }
    return true;
  }

  /*
   * this template spawns an application for each pid so it is 
   * pid sensitive
   */
  public boolean isPidSensitive(){
    if(pidScope==PidScope.ONE){
      return true;
    }
    return false;
  }

  /*
   * this template spawns an application for each session so it is 
   * session sensitive
   */
  public boolean isSessionSensitive(){
    if(pidScope==PidScope.SESSION){
      return true;
    }
    return false;
  }
  /*
   * only templates with pid scope "any" are projectable.
   */
  public boolean isProjectable(){
    if(pidScope!=PidScope.ANY){
      return false;
    }
    return true;
  }
  public void check(String msg){
    if(patterns!=null){
      patterns.check(msg);
    }
  }


  public void writeElement(PrintWriter out,String name,String value){
    out.println("<"+name+">"+HtmlUtil.escapeXML(value)+"</"+name+">");
  }

  /**
   * The version element is left out when the version is null. The patterns are nested inside
   * process-scan only when present.
   */
  public void write(PrintWriter pw){
    if(version!=null){
      writeElement(pw,"version",version);
    }
    writeElement(pw,"pid-scope",getPidScopeName());
    writeElement(pw,"user-scope",getUserScopeName());
    writeElement(pw,"pidtree",(pidTree)?"true":"false");
    if(patterns!=null){
      pw.println("<process-scan>");
      patterns.write(pw,0);
      pw.println("</process-scan>");
    }
  }

  /*
   * Encode the object in ruffian format
   */
  public String encode(){
    RuffianOutput outH = new RuffianOutput();
    encode(outH);
    return outH.toString();
  }

  /*
   * Write the object to the given ruffian output
   */
  private void encode(RuffianOutput outH){
    // Fields are written in exactly the order decode reads them. Adding or reordering a field
    // means changing both.
    try{
      outH.writeString("6");
      outH.writeLong(getMtime());
      outH.writeString(getName());
      outH.writeString(version);
      outH.writeString(getUkey().toString());
      /*
       * NB write label of pid and user scope rather than name. The
       * name is immutable but gives the identity of the class; the
       * label is changeable and may occur in many classes.
       */
      outH.writeString(pidScope.getLabel());
      outH.writeString(userScope.getLabel());
      outH.writeBoolean(pidTree);
      if(patterns==null){
        outH.writeBoolean(false);
      }
      else{
        outH.writeBoolean(true);
        patterns.encode(outH);
      }
    }catch(IOException e){
      logger.warning("error encoding "+getName()+" : "+e);
    }
  }
  public static TemplateRules decode(String s){
    RuffianInput inH = new RuffianInput(s);
    return decode(inH);
  }
  private static TemplateRules decode(RuffianInput inH){
    TemplateRules templateRules = new TemplateRules();

    try{
      // format version, not checked
      inH.readString();

      templateRules.setMtime(inH.readLong());
      templateRules.setName(inH.readString());
      try{
        templateRules.setVersion(inH.readString());
      }catch(AmExceptionIdentityChange e){
        // Can`t happen
      }

      // ukey, recomputed on demand
      inH.readString();

      // An unrecognised label leaves the default scope ANY in place, because the boolean result is
      // ignored.
      templateRules.setPidScope(inH.readString());
      templateRules.setUserScope(inH.readString());
      templateRules.setPidTree(inH.readBoolean());

      // patterns flag; patterns themselves are not decoded
      inH.readBoolean();
    } catch(IOException e){
      logger.warning("error decoding TemplateRules: "+e);
      return null;
    }
    return templateRules;
  }
  /**
   * Only mtime, name and version are compared. Every difference is logged, not just the first.
   */
  public boolean deepCompare(TemplateRules tr){

    boolean same = true;

    if(getMtime()!=tr.getMtime()){
      same = false;
      logger.warning("different mtimes: "+this+" "+tr);
    }
    if(getName()!=tr.getName()){
      same = false;
      logger.warning("different names: "+this+" "+tr);
    }
    if(version!=tr.version){
      same = false;
      logger.warning("different version: "+this+" "+tr);
    }
    return same;
  }

  /**
   * A template without patterns has depth 0.
   */
  public int getDepth(){
    if(patterns==null){
      return 0;
    }
    return patterns.getMaxDepth();
  }
}
