package com.hp.amgr.core;

import java.io.Serializable;

/**
 * Common parameters across data collection intervals
 */

public abstract class Interval implements Serializable {

    Long id;

    /* Number of data points */

    public abstract int size ();

    /* elapsed time of interval */

    public abstract long duration ();

    /* Time at this time point */

    public abstract long getTime (int t);

    /* Metric value at this time point */

    public abstract long getMeasurement (Metric.Type type, int t);

    public abstract long getMeasurement (int t);

    public abstract long getMin ();

    public abstract long getMax ();

    /* Normalize */

    public abstract NormalizedInterval normalize ();

    public abstract Interval getIntervalHead (Metric.Type type, int length);
}
