/*
 * Records the single host an application runs on as a host key, where null means the host is
 * unknown. Host-name lookups and both onHost checks resolve that key through the shared Data
 * registry, and a null key counts as "on no host".
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

// a located application is an application running on a single known host
public abstract class LocatedApplication extends Application
{
  // key to the host for the application
  // null means unknown
  Ukey hostKey = null;

  // constructor
  protected LocatedApplication() {}
  public LocatedApplication(Matchable mkable, Ukey hkey, long trun)
  {
    super(mkable, trun);
    assert mkable != null : "missing matchable";
    this.hostKey = hkey;
    logger.fine("new lapp, matchable=" + mkable);
  }
  public LocatedApplication(String title, Ukey hkey, long trun)
  {
    super(title, trun);
    this.hostKey = hkey;
    logger.fine("new lapp, no matchable");

  }

  // getters
  public String  getHostName() {
    if (this.hostKey == null)
      return "";
    return Data.getData().getHost(this.hostKey).getName();
  }
  public Ukey getHostKey()  { return hostKey; }


  // logical
  public boolean  onHost(Host h)
  {
    if (this.hostKey == null)
      return false;
    if (h == null)
      return false;
    // Keys are compared by identity, so a host matches only when it holds the very same Ukey
    // instance as this application.
    if (this.hostKey != h.getUkey())
      return false;
    return true;
  }
  public boolean  onHost(String hostname)
  {
    if (this.hostKey == null)
      return false;
    if (hostname == null)
      return false;
    // The hostname must match exactly, including case.
    String s = Data.getData().getHost(this.hostKey).getName();
    return s.equals(hostname);
  }

}
