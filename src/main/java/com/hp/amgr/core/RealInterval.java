package com.hp.amgr.core;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Time series kept as parallel arrays. times[i] is a sample time, and each metric's array holds
 * its value for that same index i. Only the first curSize slots are live.
 */
public class RealInterval extends Interval {

  // localLogger
  static Logger logger = Logger.getLogger("am.realinterval");

  // constants
  private static final int MAXSIZE = 500;
  /**
   * grow() stops enlarging only when curSize equals MAXSIZE exactly. So MAXSIZE must be INITSIZE
   * plus whole DELTASIZE steps (100, 200, 300, 400, 500), or growth never caps.
   */
  private static final int INITSIZE = 100;
  private static final int DELTASIZE = 100;


  // Attributes
  int curSize = 0;
  int maxSize = 0;
  long[] times = null;
  Map<Metric.Type, long[]> values = new Hashtable<Metric.Type, long[]>();

  // Max interval size
  public static int getMaxSize() {
    // Cap on samples held; once reached, each new time drops the oldest sample.
    return MAXSIZE;
  }


  // Helper method that makes code prettier
  private long[] getLA(Metric.Type m) {
    long[] la = values.get(m);
    assert la != null : "missing metric " + m.getLabel();
    return la;
  }

  // Second helper method that makes code prettier
  private long[] getLA() {
    Collection<long[]> collection = values.values();
    // Valid only when exactly one metric is stored, as in intervals from getIntervalHead/Tail.
    // With assertions off and no metric, toArray()[0] throws.
    assert collection.size() == 1 : "number of metrics is not 1";
    return (long[]) collection.toArray()[0];
  }

  // standard interval constructor
  public RealInterval() {
    // standard interval constructor
    curSize = 0;
    maxSize = INITSIZE;
    times = new long[maxSize];
  }

  // Real interval constructor- used to pass as part of the return of a subinterval of this interval
  private RealInterval(RealInterval riOld, Metric.Type m, int count,
                       boolean getHeadOfData) {
    // The new interval holds only metric m, so the single-metric methods getMin, getMax and
    // getMeasurement(int) work on it.
    long laOld[] = riOld.getLA(m);
    // this is used in getIntervalHead and getIntervalTail method(s)
    curSize = count;
    maxSize = count;
    if (getHeadOfData) {

      // allocate memory; if riOld is too small, we just use what we have
      curSize = Math.min(count, riOld.size());
      // Head arrays get length count even when fewer samples exist; slots past curSize stay zero.
      times = new long[maxSize];
      long[] la = new long[maxSize];

      // copy array forward
      System.arraycopy(riOld.times, 0, times, 0, curSize);
      System.arraycopy(laOld, 0, la, 0, curSize);
      values.put(m, la);

    } else {

      // If riOld is too small, we just use what we have.  We
      // cannot fill in the duration with arbitrary data.
      // If riOld is bigger than requested, we use the tail
      // that we need
      int offset = riOld.size() > count ? riOld.size() - count : 0;
      curSize = Math.min(count, riOld.size());
      maxSize = curSize;

      // allocate space
      times = new long[curSize];
      System.arraycopy(riOld.times, offset, times, 0, curSize);

      long[] la = new long[curSize];
      System.arraycopy(laOld, offset, la, 0, curSize);
      values.put(m, la);

    }
  }


  // Add a time to myself
  public void addTime(long time) {
    // add time method
    if (curSize >= maxSize) {
      // i.e., curSize >= maxSize
      grow();
    }
    curSize++;
    times[curSize-1] = time;
  }


  // Add measurement value for a metric type for the last added time
  public void addMeasurement(Metric.Type m, long value) {
    // method adds (at end of array) value for metric type
    logger.fine("addMeasurement m="+m+" value="+value);
    long [] la = values.get(m);
    if (la==null) {
      // new la- create it
      la = new long[maxSize];
      values.put(m, la);
    }
    // The value goes into the slot of the last added time, so addTime must come first; with no
    // time added the index is -1 and this throws.
    la[curSize-1] = value;
  }


  // Add another value(s) at the end.  If maxed out, shave off the first one
  private void grow() {
    // add another value to the end, overwriting the first if we're at the end
    if (curSize == MAXSIZE) {

      // remove first element
      System.arraycopy(times, 1, times, 0, times.length-1);

      // and with external arrays too
      Iterator iter = values.values().iterator();
      while (iter.hasNext()) {
        long[] value = (long[]) iter.next();
        System.arraycopy(value, 1, value, 0, value.length-1);
      }

      // update size now
      curSize--;
      
    } else {

      // initialize a bigger array for each array, and a new
      // array for times, and then copy:
      int newmaxSize = maxSize + DELTASIZE;  // increase size

      // first times
      long[] newtimes = new long[newmaxSize];
      for (int i = 0; i < maxSize; i++) newtimes[i] = times[i];
      times = newtimes;

      // then values
      Hashtable<Metric.Type, long[]> h = new Hashtable<Metric.Type, long[]>(values);
      // Keys come from a copy so values.put below does not act on the map being enumerated.
      for (Enumeration e = h.keys(); e.hasMoreElements();) {
        Metric.Type m = (Metric.Type) e.nextElement();
        long[] la =  getLA(m);
        // we have the old array;  now copy it
        long[] newla = new long[newmaxSize];
        for (int i = 0; i < maxSize; i++) newla[i] = la[i];
        values.put(m, newla);
      }

      // make SURE to set new maxsize
      maxSize = newmaxSize;

    }
  }


  // Set the maximum array size of the interval
  public void setMaxSize(int newMaxSize) {
    assert false : "RealInterval.setMaxSize() not implemented";
  }


  // Set the maximum size based on duration
  public void setMaxDuration(long maxDuration) {
    assert false : "RealInterval.setMaxDuration() not implemented";
  }


  // Return size of interval
  public int size() {
    return curSize;
  }


  // Get the time for a given index
  public long getTime(int index) {
    return times[index];
  }


  // Return all the Metric.Type(s) used by this interval
  public Metric.Type[] getMetricTypes() {
    Metric.Type[] metrics = new Metric.Type[values.size()];
    int i = 0;
    // The cast requires values to still be a Hashtable; order follows the table, not insertion.
    for(Enumeration e = ((Hashtable) values).keys(); e.hasMoreElements();) {
      Metric.Type m = (Metric.Type) e.nextElement();
      metrics[i++] = m;
    }
    return metrics;
  }


  // Get the t'th measurement value in the la values array
  public long getMeasurement(Metric.Type m, int index) {
    long[] la = getLA(m);
    return la[index];
  }


  // Get the t'th measurement value in the first (and only) metric type in interval
  public long getMeasurement(int index) {
    long[] la = getLA();
    return la[index];
  }
  

  // Get last measurement taken in real time
  public long getLastMeasurement(Metric.Type m) {
    long[] la = getLA(m);
    // Throws on an empty interval.
    return la[curSize-1];
  }


  // Compute time duration spanned by interval;  zero if no measurements
  public long duration() {
    // interval duration method
    if (curSize == 0) return 0;
    // A single sample gives 0.
    return times[curSize-1] - times[0];
  }


  // Normalize the interval so that times have a particular spacing,
  // corresponding values are adjusted
  public NormalizedInterval normalize() {
    // interval normalize method
    assert false : "RealInterval.normzlize() not implemented";
    return null;
  }


  // Get subinterval of the first 'count' samples, with the measurement data for 'm'
  public RealInterval getIntervalHead(Metric.Type m, int count) {
    // subinterval get interval method
    if (!values.containsKey(m)) return null;
    return new RealInterval(this, m, count, true);
  }

  // Get subinterval of the last 'count' samples, with the measurement data for 'm'
  public RealInterval getIntervalTail(Metric.Type m, int count) {
    // subinterval get interval method
    if (!values.containsKey(m)) return null;
    return new RealInterval(this, m, count, false);
  }


  // Interval statisitcs methods
  public long getMin() {
    long[] la = getLA();
    // An empty interval returns Long.MAX_VALUE.
    long min = Long.MAX_VALUE;
    for (int i=0; i<curSize; i++) {
      if (la[i] < min) {
        min = la[i];
      }
    }
    return min;
  }

  public long getMax() {
    long[] la = getLA();
    // An empty interval returns Long.MIN_VALUE.
    long max = Long.MIN_VALUE;
    for (int i=0; i<curSize; i++) {
      if (la[i] > max) {
        max = la[i];
      }
    }
    return max;
  }


  private Map getValues() {
    // Return the values arrays for all the metrics
    return values;
  }


  private void setValues(Map val) {
    // Set values for a collection of metrics
    values = val;
  }


  private long[] getTimes() {
    return times;
  }


  private void setTimes(long[] t) {
    times = t;
  }

}
