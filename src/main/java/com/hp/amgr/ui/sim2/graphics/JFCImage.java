/*
 * Renders monitoring charts as PNG images into a servlet response, chosen by the request's type
 * parameter through doImage. The server and application charts read time-stamped measurements from
 * the inherited data source and turn each metric into a JFreeChart time series. They lay the
 * series on a shared time axis, with separate range axes for each kind of value. Both charts read
 * len to fix the visible time window, using parseLength to turn strings such as 10m or 2d into
 * milliseconds, and read horizontal and vertical to zoom. The same parser backs a comparator that
 * sorts such length strings by duration.
 */
package com.hp.amgr.ui.sim2.graphics;

import com.hp.amgr.core.Metric;
import com.hp.amgr.core.RealInterval;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.util.NumberUtil;
import com.hp.amgr.util.Ukey;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class JFCImage extends Image {

  static {
    // charts are rendered without a display
    System.setProperty("java.awt.headless", "true");
  }

  /**
   * this sort comparator sorts time lengths (expressed as string) by magnitude.
   * e.g. 1h, 1h, 10m, 12m, 13h, 5h, 1d
   * -> 10m, 12m, 1h, 1h, 5h, 13h, 1d
   */
  static class LongsComparator implements Comparator {
    /**
     * Compares by parsed milliseconds, so 60s and 1m are equal. Any string that parseLength
     * rejects gets -1 and sorts before every valid length, and a null element fails inside
     * parseLength.
     */
    public int compare(Object obj1, Object obj2) {
      long v1 = JFCImage.parseLength((String) obj1);
      long v2 = JFCImage.parseLength((String) obj2);
      if (v1 == v2)
        return 0;
      else if (v1 > v2)
        return 1;
      else
        return -1;
    }
  }

  // single shared instance of the comparator
  static LongsComparator longsCmp = new LongsComparator();

  /**
   * accessor for the comparator so others can use it to sort time lengths
   */
  public static void longsSort(List list) {
    // Sorts the list in place; every element must be a String, or the cast in compare throws
    // ClassCastException.
    Collections.sort(list, longsCmp);
  }

  /**
   * turns a time length string into milliseconds. The number may be followed
   * by a unit: ms, s, m, h, d, w or mo; with no unit it is taken as seconds.
   * If the unit can't be parsed, you get back -1.
   * 
   * @param s - the string
   * @return - the number of milliseconds parsed
   */
  public static long parseLength(String s) {
    int pos;
    long n = 0;
    // Reads the leading decimal digits into n and leaves pos at the first non-digit; for 15mo that
    // gives n = 15 and pos = 2.
    for (pos = 0; pos < s.length() && Character.isDigit(s.charAt(pos)); pos++) {
      n = n * 10 + Character.getNumericValue(s.charAt(pos)) - Character.getNumericValue('0');
    }
    // The two-letter ms is tested first so that 5ms returns 5 instead of being read as minutes;
    // regionMatches is false when fewer than two characters remain, so 10m falls through.
    if (s.regionMatches(pos, "ms", 0, "ms".length())) {
      return n;
    } else if (pos < s.length() && !s.regionMatches(pos, "s", 0, "s".length())) {
      // mo must be tested before m, which would also match it; 1mo is 2592000000, computed in long
      // arithmetic because n is a long.
      if (s.regionMatches(pos, "mo", 0, "mo".length())) {
        n = n * 1000 * 60 * 60 * 24 * 30;
      } else if (s.regionMatches(pos, "m", 0, "m".length())) {
        n = n * 1000 * 60;
      } else if (s.regionMatches(pos, "h", 0, "h".length())) {
        n = n * 1000 * 60 * 60;
      } else if (s.regionMatches(pos, "d", 0, "d".length())) {
        n = n * 1000 * 60 * 60 * 24;
      } else if (s.regionMatches(pos, "w", 0, "w".length())) {
        n = n * 1000 * 60 * 60 * 24 * 7;
      } else
        n = -1;
    } else {
      // An empty string also reaches here, with n = 0, and returns 0.
      n *= 1000;
    }
    return n;
  }

  private static String escapeHtml(String s) {
    // Replaces & first so that the ampersands of the entities added next are not escaped again;
    // a<b becomes a&lt;b.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /*
   * type=s
   */
  private void doServer(HttpServletRequest request, HttpServletResponse response) {
    
    final int WID = 500;
    final int HT = 300;

    // Builds the server chart: used and max heap on the left Mb axis, with process counts and
    // package counts on two added right-hand axes.
    RealInterval dataset = data.getDataset();
    
    TimeSeries userMemory = new TimeSeries("Used mem", FixedMillisecond.class);
    TimeSeries maxMemory = new TimeSeries("Max mem", FixedMillisecond.class);
    TimeSeries processTot = new TimeSeries("Tot procs", FixedMillisecond.class);
    TimeSeries debrisTot = new TimeSeries("Tot unmatched procs", FixedMillisecond.class);
    TimeSeries packAll = new TimeSeries("Pack,total", FixedMillisecond.class);
    TimeSeries packCompl = new TimeSeries("Pack,complete", FixedMillisecond.class);

    // All six readings are taken before any add, so a row whose reads throw NullPointerException
    // is left out of every series and the series stay aligned; the trace is printed and the loop
    // goes on.
    for (int i=0; i<dataset.size(); i++) {
      try {
        long time = dataset.getTime(i);
        // Heap values are divided by the inherited M2 in integer arithmetic, so any remainder is
        // dropped.
        long  usedheapValue  = dataset.getMeasurement(Metric.Type.Usedheap, i) / M2;
        long  maxheapValue   = dataset.getMeasurement(Metric.Type.Maxheap, i) / M2;
        long  procValue      = dataset.getMeasurement(Metric.Type.Processes, i);
        long  debValue       = dataset.getMeasurement(Metric.Type.Debriss, i);
        long  packAllValue   = dataset.getMeasurement(Metric.Type.PackAll, i);
        long  packComplValue = dataset.getMeasurement(Metric.Type.PackCompl, i);

        userMemory.add(new FixedMillisecond(time), usedheapValue);
        maxMemory.add( new FixedMillisecond(time), maxheapValue);
        processTot.add(new FixedMillisecond(time), procValue);
        debrisTot.add( new FixedMillisecond(time), debValue);
        packAll.add(   new FixedMillisecond(time), packAllValue);
        packCompl.add( new FixedMillisecond(time), packComplValue);
      } catch (java.lang.NullPointerException npe) {
        npe.printStackTrace();
      }
    }

    final TimeSeriesCollection datasetMemory = new TimeSeriesCollection();
    datasetMemory.addSeries(userMemory);
    datasetMemory.addSeries(maxMemory);
    final TimeSeriesCollection datasetProcess = new TimeSeriesCollection();
    datasetProcess.addSeries(processTot);
    datasetProcess.addSeries(debrisTot);
    final TimeSeriesCollection  datasetPackage = new TimeSeriesCollection();
    datasetPackage.addSeries(packAll);
    datasetPackage.addSeries(packCompl);

    // The memory collection becomes dataset 0 on the primary range axis, so series paints 0 and 1
    // below refer to used and max heap, in the order they were added.
    JFreeChart chart = ChartFactory.createTimeSeriesChart(
        null, // title
        "Time", // x-axis label
        "Mb",   // y-axis label
        datasetMemory,
        true,  // create legend?
        true,  // generate tooltips?
        false  // generate URLs?
    );
    chart.setAntiAlias(false);
    XYPlot plot = chart.getXYPlot();
    DateAxis da = (DateAxis) plot.getDomainAxis();
    da.setDateFormatOverride(new SimpleDateFormat("h:mm a"));
    XYItemRenderer r1 = plot.getRenderer();
    r1.setSeriesPaint(0, Color.GREEN);
    r1.setSeriesPaint(1, Color.BLUE);
    
    NumberAxis axisProcesses   = new NumberAxis("Processes");
    // Axis, dataset and renderer all use index 1, and mapDatasetToRangeAxis ties them together;
    // the package block repeats this with index 2. A mismatched index would plot the counts
    // against the wrong scale.
    plot.setRangeAxis(1, axisProcesses);
    plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
    plot.setDataset(1, datasetProcess);
    plot.mapDatasetToRangeAxis(1, 1);
    XYItemRenderer r2 = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
    plot.setRenderer(1, r2);
    r2.setSeriesPaint(0, Color.BLACK);
    r2.setSeriesPaint(1, Color.RED);
    
    NumberAxis axisPackages   = new NumberAxis("Packages");
    plot.setRangeAxis(2, axisPackages);
    plot.setRangeAxisLocation(2, AxisLocation.BOTTOM_OR_RIGHT);
    plot.setDataset(2, datasetPackage);
    plot.mapDatasetToRangeAxis(2, 2);
    XYItemRenderer r3 = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
    plot.setRenderer(2, r3);
    r3.setSeriesPaint(0, Color.ORANGE);
    r3.setSeriesPaint(1, Color.PINK);

    // A request without len gives null here, and the equals call throws; doImage catches and logs
    // that, so no image is written. The value auto keeps the automatic range.
    java.lang.String lengthS = request.getParameter("len");
    if (!lengthS.equals("auto")) {
      long length = parseLength(lengthS);
      // An unparseable length is logged, and the automatic range is kept.
      if (length < 0) {
        logger.warning("JFCImage length argument not valid: " + lengthS);
      } else {
        // 86400000 is one day in milliseconds. len=2d gives 172800000, so the ticks show day and
        // month, while len=1d is not greater and keeps the hour labels.
        if (length > 86400000) {
          // if we're getting less detail, put in a date.
          da.setDateFormatOverride(new SimpleDateFormat("d MMM"));
        }
        da.setAutoRange(false);
        Date now = new Date();
        // The window ends at the current time and starts length milliseconds earlier; for example,
        // len=10m covers the last 600000 ms.
        Date histOccurredAt = new Date(now.getTime() - length);
        da.setRange(histOccurredAt, now);
      }
    }
    //change viewport of the axes
    double horizontal = NumberUtil.parseDouble(request.getParameter("horizontal"), 1.0);
    double vertical   = NumberUtil.parseDouble(request.getParameter("vertical"),   1.0);
    // The zoom factors come from the horizontal and vertical parameters, with 1.0 passed as the
    // fallback to NumberUtil.parseDouble.
    plot.zoomHorizontalAxes(horizontal);
    plot.zoomVerticalAxes(vertical);

    // The content type is set before the body is written; a failure while encoding is only logged.
    response.setContentType("image/png");
    try {
      ChartUtilities.writeChartAsPNG(
          response.getOutputStream(), chart, WID, HT);
    } catch (Exception e) {
      logger.severe("JFCImage caught " + e);
      e.printStackTrace(System.err);
    }
  }

  /*
   * type=l
   */
  private void doGraphTest(HttpServletRequest request, HttpServletResponse response) {

    final int WID = 450;
    final int HT = 200;

    TimeSeries series1 = new TimeSeries("series1", FixedMillisecond.class);
    TimeSeries series2 = new TimeSeries("series2", FixedMillisecond.class);
    TimeSeries series3 = new TimeSeries("series3", FixedMillisecond.class);
    TimeSeries series4 = new TimeSeries("series4", FixedMillisecond.class);
    TimeSeries series5 = new TimeSeries("series5", FixedMillisecond.class);

    // Builds 100 points one second apart, starting now. Series k holds i plus 10(k-1), so the
    // chart shows five parallel rising lines, and no request parameters are read.
    long time = System.currentTimeMillis();
    for (int i = 0; i < 100; i++) {
      series1.add(new FixedMillisecond(time), i);
      series2.add(new FixedMillisecond(time), i+10);
      series3.add(new FixedMillisecond(time), i+20);
      series4.add(new FixedMillisecond(time), i+30);
      series5.add(new FixedMillisecond(time), i+40);
      time += 1000;
    }

    final TimeSeriesCollection seriesCollection = new TimeSeriesCollection();
    seriesCollection.addSeries(series1);
    seriesCollection.addSeries(series2);
    seriesCollection.addSeries(series3);
    seriesCollection.addSeries(series4);
    seriesCollection.addSeries(series5);
    JFreeChart chart = ChartFactory.createTimeSeriesChart(
      null,  // title
      "",    // x-axis label
      "",    // y-axis label
      seriesCollection,
      true,      // create legend?
      true,      // generate tooltips?
      false      // generate URLs?
    );
    XYPlot plot = chart.getXYPlot();
    DateAxis da = (DateAxis) plot.getDomainAxis();
    da.setDateFormatOverride(new SimpleDateFormat("h:mm a"));

    response.setContentType("image/png");

    try {
      ChartUtilities.writeChartAsPNG(response.getOutputStream(), chart, WID, HT);
    } catch (Exception e) {
      logger.severe("JFCImage caught " + e);
      e.printStackTrace(System.err);
    }
  }

  /*
   * type=ab, key=
   */
  private void doApplication(HttpServletRequest request, HttpServletResponse response) {

    final int WID = 600;
    final int HT = 300;

    // A key naming no running application gets a short HTML error page instead of a PNG, with the
    // key escaped; an IOException from getWriter is ignored.
    java.lang.String key = request.getParameter("key");
    Ukey ukey = Ukey.make(key);

    RunningApplication application = data.getRunningApplication(ukey);
    if (application == null) {
      logger.warning("doApplication unknown key: " + key);
      response.setContentType("text/html");
      try {
        PrintWriter out = response.getWriter();
        out.println("<p>error: object not found: key: \"" + escapeHtml(String.valueOf(key)) + "\"");
      } catch (IOException e) {
      }
      return;
    }

    RealInterval dataset = data.getRunningApplicationDataset(ukey);

    // Negative measurements are added as null rather than as values.
    TimeSeries  percent_cpu_series = new TimeSeries("CPU %", FixedMillisecond.class);
    TimeSeries  percent_resident_series = new TimeSeries("Resident %", FixedMillisecond.class);
    TimeSeries  pmem_bytes_series = new TimeSeries("pMem", FixedMillisecond.class);
    TimeSeries  vmem_bytes_series = new TimeSeries("vMem", FixedMillisecond.class);

    for (int i=0; i<dataset.size(); i++) {
      try {
        long time = dataset.getTime(i);
        long cpuValue =      dataset.getMeasurement(Metric.Type.CpuPct, i);
        long resmemValue =   dataset.getMeasurement(Metric.Type.ResmemPct, i);
        long pmemValue =     dataset.getMeasurement(Metric.Type.Pmem, i);
        long vmemValue =     dataset.getMeasurement(Metric.Type.Vmem, i);
        // Percent readings are boxed as Long, while byte sizes become Double after division by M2
        // in floating point, so fractional Mb values are kept.
        percent_cpu_series.add(      new FixedMillisecond(time), cpuValue < 0 ?    null : new Long(cpuValue));
        percent_resident_series.add( new FixedMillisecond(time), resmemValue < 0 ? null : new Long(resmemValue));
        pmem_bytes_series.add(       new FixedMillisecond(time), pmemValue < 0 ?   null : new Double(pmemValue / (double)M2));
        vmem_bytes_series.add(       new FixedMillisecond(time), vmemValue < 0 ?   null : new Double(vmemValue / (double)M2));
      } catch (java.lang.NullPointerException npe) {
        // As in the server chart, all reads come before any add, so a row that throws is left out
        // of all four series.
        npe.printStackTrace();
      }
    }

    final TimeSeriesCollection percent_series = new TimeSeriesCollection();

    // First graph gets a left axis for CPU percent
    percent_series.addSeries(percent_cpu_series);
    XYItemRenderer r1 = new StandardXYItemRenderer();
    NumberAxis left_axis = new NumberAxis("% CPU Usage");
    left_axis.setTickUnit(new NumberTickUnit(20));
    // Both percent axes show -10 to 100 with ticks every 20, so the two subplots use the same
    // scale.
    left_axis.setRange(-10, 100);
    // The domain axis is null because the combined plot below supplies one shared time axis for
    // both subplots.
    XYPlot percent_plot = new XYPlot(percent_series, null, left_axis, r1);
    percent_plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

    // Second graph gets a left axis for resident percent
    final TimeSeriesCollection bytes_series_pct = new TimeSeriesCollection();
    bytes_series_pct.addSeries(percent_resident_series);
    XYItemRenderer r2 = new StandardXYItemRenderer();
    NumberAxis right_axis = new NumberAxis("% Resident Memory");
    right_axis.setTickUnit(new NumberTickUnit(20));
    right_axis.setRange(-10, 100);
    XYPlot bytes_plot = new XYPlot(bytes_series_pct, null, right_axis, r2);
    bytes_plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

    // Memory sizes share a separate right axis on the second graph
    final TimeSeriesCollection bytes_series_mb = new TimeSeriesCollection();
    bytes_series_mb.addSeries(pmem_bytes_series);
    bytes_series_mb.addSeries(vmem_bytes_series);
    NumberAxis right_axis_mb = new NumberAxis("Mb");
    // The Mb axis is index 1 on the lower subplot and is mapped from dataset 1, so pMem and vMem
    // get their own scale on the right while resident percent keeps the left.
    bytes_plot.setRangeAxis(1, right_axis_mb);
    bytes_plot.setDataset(1, bytes_series_mb);
    bytes_plot.mapDatasetToRangeAxis(1, 1);
    bytes_plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

    CombinedDomainXYPlot combined_plot = new CombinedDomainXYPlot(new DateAxis("Time"));
    DateAxis da = (DateAxis) combined_plot.getDomainAxis();

    da.setDateFormatOverride(new SimpleDateFormat("h:mm a"));

    // Handles len the same way as the server chart, but on the shared time axis, so it sets the
    // window for both subplots.
    java.lang.String lengthS = request.getParameter("len");
    if (!lengthS.equals("auto")) {
      long length = parseLength(lengthS);
      if (length < 0) {
        logger.warning("JFCImage length argument not valid: " + lengthS);
      } else {
        if (length > 86400000) {
          // if we're getting less detail, put in a date.
          da.setDateFormatOverride(new SimpleDateFormat("d MMM"));
        }
        da.setAutoRange(false);
        Date now = new Date();
        Date histOccurredAt = new Date(now.getTime() - length);
        da.setRange(histOccurredAt, now);
      }
    }

    // Subplots are stacked in the order added, with CPU on top, separated by a gap of 10.
    combined_plot.add(percent_plot);
    combined_plot.add(bytes_plot);
    combined_plot.setOrientation(PlotOrientation.VERTICAL);
    combined_plot.setGap(10);

    //change viewport of the axes
    double horizontal = NumberUtil.parseDouble(request.getParameter("horizontal"), 1.0);
    double vertical   = NumberUtil.parseDouble(request.getParameter("vertical"), 1.0);
    combined_plot.zoomHorizontalAxes(horizontal);
    combined_plot.zoomVerticalAxes(vertical);

    // Specify renderers.
    r1.setSeriesPaint(0, Color.RED);
    // The paints and the dataset 1 renderer can be set after the plots are assembled, because
    // nothing is drawn until writeChartAsPNG.
    XYItemRenderer r3 = new StandardXYItemRenderer();
    bytes_plot.setRenderer(1, r3);
    r2.setSeriesPaint(0, Color.BLUE);
    r3.setSeriesPaint(0, Color.GREEN);
    r3.setSeriesPaint(1, Color.ORANGE);

    // The last argument asks JFreeChart to create a legend, which lists the series of both
    // subplots.
    JFreeChart chart = new JFreeChart(null /*title*/, null /*font*/, combined_plot, true);
    chart.setAntiAlias(false);

    response.setContentType("image/png");

    try {
      ChartUtilities.writeChartAsPNG(response.getOutputStream(), chart, WID, HT);
    } catch (Exception e) {
      logger.severe("JFCImage caught " + e);
      e.printStackTrace(System.err);
    }
  }

  /**
   * doImage
   * 
   * The following type parameters are supported:
   *  s
   *  l
   *  ab (with key)
   * 
   */
  public void doImage(HttpServletRequest request, HttpServletResponse response) {

    // A missing type parameter makes equals throw; that exception, and any other from the
    // handlers, is caught and logged here. An unrecognised type writes nothing to the response.
    java.lang.String type = request.getParameter("type");
    try {
      if (type.equals("s")) {
        doServer(request, response);
      } else if (type.equals("ab")) {
        doApplication(request, response);
      } else if (type.equals("l")) {
        doGraphTest(request, response);
      }
    } catch (Exception e) {
      logger.severe("caught " + e);
      e.printStackTrace(System.err);
    }
  }

}
