package com.hp.amgr.core;

import java.io.Serializable;
import java.util.logging.Logger;

// a measured metric
public class Metric implements Serializable
{
  // fields
  Long id;

  // kinds of metric, each with a label
  public static enum Type 
  {
    Incoming("incoming"),
    Maxheap("maxheap"),
    Usedheap("usedheap"),
    Processes("processes"),
    System("system"),
    Debriss("debriss"),
    PackAll("packages,all"),
    PackCompl("packages,complete"),
    CpuPct("cpu%"),
    Pmem("pmem"),
    Vmem("vmem"),
    ResmemPct("resmem%"),
    Hosts("hosts")
    ;
    private String label = null;
    Type(String s)
    {
      label = s;
    }
    public String getLabel()
    {
      return label;
    }
  };

  private static Logger logger = Logger.getLogger("am.metric");

  // main constructor
  private Metric()
  {
    // doesn't do anything in this code base
  }
}
