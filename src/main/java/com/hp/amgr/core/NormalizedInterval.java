package com.hp.amgr.core;

import java.util.Vector;

public class NormalizedInterval extends Interval
{
  // data
  long startTime = 0L;
  long deltaTime = 0L;

  // join with another interval
  public NormalizedInterval join(NormalizedInterval i)
  {
    return null;
  }

  // thin the interval by a time delta
  public NormalizedInterval thin(long delta)
  {
    return null;
  }

  // thin the interval by a factor
  public NormalizedInterval thin(float f)
  {
    return null;
  }

  // normalize a Range -> NormalizedRange 
  // this records start time and interval
  public NormalizedInterval normalize()
  {
    return null;
  }

  // state
  public int size()
  {
    return 0;
  }

  // get the normalized time
  public long duration()
  {
    return startTime + deltaTime;
  }

  // get the time offset of the nth interval entry
  public long getTime(int i)
  {
    return 0L;
  }

  // get the metric value of the nth interval entry
  public long getMeasurement(Metric.Type m, int i)
  {
    return 0L;
  }

  // get the metric value of the nth interval entry
  public long getMeasurement(int i)
  {
    return 0L;
  }

  // get the min value of the whole interval
  public long getMin()
  {
    return 0L;
  }

  // get the max value of the whole interval
  public long getMax()
  {
    return 0L;
  }

  // get the head of the interval
  public NormalizedInterval getIntervalHead(Metric.Type i, int n)
  {
    return null;
  }

  // sequence
  class Sequence
  {
    Vector values = null;
    double min;
    double max;
    double avg;
  }
}
