package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

// rules used to match an entity
public interface MatchableRules
{
  // data
  public Ukey     getUkey();
  public String   getName();
  public void     setName(String s);
  public String   getFingerprint();
  public int      getDepth();
  public String   encode();


  // calculate total binding for a process
  public long     calcBinding(Process process);
}
