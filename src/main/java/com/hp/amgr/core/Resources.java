/*
 * Holds one set of CPU and memory figures: four CPU values as doubles and five resident (rss) and
 * four virtual (vss) counters as longs, plus a Long id reached only through private accessors.
 * getPmem and getVmem derive totals from these fields on each call rather than storing them. To
 * total a group of processes, a caller calls clear() once and then accumulateResources for each
 * process, since accumulation only adds to whatever the fields already hold.
 */
package com.hp.amgr.core;

import java.io.Serializable;

public class Resources implements Serializable {

  // DB stuff
  Long id;

  // fields
  double cpu = 0.0;
  double userCpu = 0.0;
  double sysCpu = 0.0;
  double niceCpu = 0.0;
  long rssData = 0;
  long rssText = 0;
  long rssStack = 0;
  long rssPrivate = 0; // not part of pmem
  long rssOther = 0;
  long vssData = 0;
  long vssText = 0;
  long vssStack = 0;
  long vssMmap = 0;


  /**
   * Reads every field through its getter, in declaration order, joined as space-separated
   * name=value pairs; the id is left out.
   */
  public String toString() {
    // generate string
    String s = "";
    s += "cpu="+getCpu();
    s += " userCpu="+getUserCpu();
    s += " sysCpu="+getSysCpu();
    s += " niceCpu="+getNiceCpu();
    s += " rssData="+getRssData();
    s += " rssText="+getRssText();
    s += " rssStack="+getRssStack();
    s += " rssPrivate="+getRssPrivate();
    s += " rssOther="+getRssOther();
    s += " vssData="+getVssData();
    s += " vssText="+getVssText();
    s += " vssStack="+getVssStack();
    s += " vssMmap="+getVssMmap();
    return s;
  }



  // DB stuff
  private Long getId() {
    return id;
  }
  private void setId(Long id) {
    this.id = id;
  }


  public void setCpu(double cpu) {
    this.cpu = cpu;
  }


  public double getCpu() {
    return cpu;
  }


  public void setUserCpu(double userCpu) {
    this.userCpu = userCpu;
  }


  public double getUserCpu() {
    return userCpu;
  }


  public void setSysCpu(double sysCpu) {
    this.sysCpu = sysCpu;
  }


  public double getSysCpu() {
    return sysCpu;
  }


  public void setNiceCpu(double niceCpu) {
    this.niceCpu = niceCpu;
  }


  public double getNiceCpu() {
    return niceCpu;
  }


  public void setRssData(long rssData) {
    this.rssData = rssData;
  }


  public long getRssData() {
    return rssData;
  }


  public void setRssText(long rssText) {
    this.rssText = rssText;
  }


  public long getRssText() {
    return rssText;
  }


  public void setRssStack(long rssStack) {
    this.rssStack = rssStack;
  }


  public long getRssStack() {
    return rssStack;
  }


  public void setRssPrivate(long rssPrivate) {
    this.rssPrivate = rssPrivate;
  }


  public long getRssPrivate() {
    return rssPrivate;
  }


  public void setRssOther(long rssOther) {
    this.rssOther = rssOther;
  }


  public long getRssOther() {
    return rssOther;
  }


  public void setVssData(long vssData) {
    this.vssData = vssData;
  }


  public long getVssData() {
    return vssData;
  }


  public void setVssText(long vssText) {
    this.vssText = vssText;
  }


  public long getVssText() {
    return vssText;
  }


  public void setVssStack(long vssStack) {
    this.vssStack = vssStack;
  }


  public long getVssStack() {
    return vssStack;
  }


  public void setVssMmap(long vssMmap) {
    this.vssMmap = vssMmap;
  }


  public long getVssMmap() {
    return vssMmap;
  }


  /**
   * rssPrivate is left out of the sum, e.g. rssData 10, rssText 5, rssStack 2, rssOther 3 and
   * rssPrivate 7 give 20, not 27.
   */
  public long getPmem() {
    return rssData+rssText+rssStack+rssOther;
  }


  /**
   * Sums only the four vss fields, with no rss field included, so it need not relate to getPmem.
   */
  public long getVmem() {
    return vssData+vssText+vssStack+vssMmap;
  }


  /**
   * Zeroes all thirteen measured fields but keeps id, so the same object can be reused as a fresh
   * running total.
   */
  public void clear() {
    cpu = 0.0;
    userCpu = 0.0;
    sysCpu = 0.0;
    niceCpu = 0.0;
    rssData = 0;
    rssText = 0;
    rssStack = 0;
    rssPrivate = 0;
    rssOther = 0;
    vssData = 0;
    vssText = 0;
    vssStack = 0;
    vssMmap = 0;
  }


  /**
   * Adds each of the thirteen fields of the process's resources into this object, rssPrivate
   * included, and leaves id unchanged; calling it twice for one process counts that process twice.
   */
  public void accumulateResources(Process process) {
    Resources res = process.getResources();
    cpu += res.getCpu();
    userCpu += res.getUserCpu();
    sysCpu += res.getSysCpu();
    niceCpu += res.getNiceCpu();
    rssData += res.getRssData();
    rssText += res.getRssText();
    rssStack += res.getRssStack();
    rssPrivate += res.getRssPrivate();
    rssOther += res.getRssOther();
    vssData += res.getVssData();
    vssText += res.getVssText();
    vssStack += res.getVssStack();
    vssMmap += res.getVssMmap();
  }


}
