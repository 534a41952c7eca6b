package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

// capability of an entity to be matchable
public interface Matchable extends Visible
{

  // data, plural
  public Ukey   getUkey();
  public String getName();
  public String getVersion();
  public String getTitle();
  public String getDescription();
  public String getFingerprint();
  public String toString();

  // properties
  public boolean isPidSensitive();
  /**
   * Package answers false to all three sensitivity checks and true to isProjectable, so its
   * matching never depends on process, user or session.
   */
  public boolean isUserSensitive();
  public boolean isSessionSensitive();
  public boolean isProjectable();

  // related entity for MatchableUtil
  public MatchableRules getRules();

  // calculate total binding for a process
  public long calcBinding(Process process);

  // platform, singular
  public String  getOstype();
  public String  getOsversion();
  public String  getArch();

  // do we have a match
  public boolean  matches(Matchable other, int mapping);

}
