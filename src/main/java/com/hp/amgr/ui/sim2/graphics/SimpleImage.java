/*
 * Draws small 60 by 12 pixel JPEG images straight into a servlet response, chosen by the type
 * parameter in doImage. Each image starts from mkImage and mkGc, which give an RGB canvas cleared
 * to white with a black pen. For type asc, spritelineCpu looks up a running application by key and
 * takes its recent CPU percent measurements. spriteline then scales those values into a polyline
 * across the image's height.
 */
package com.hp.amgr.ui.sim2.graphics;

import com.hp.amgr.core.Interval;
import com.hp.amgr.core.Metric;
import com.hp.amgr.core.RealInterval;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.util.Ukey;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleImage extends Image {

  final int HT = 12;
  final int WD = 5 * HT;

  static Random random = new Random();

  /**
   * constructs and returns an image object
   * 
   * @return the created buffered image
   */
  private BufferedImage mkImage() {
    // type argument here is TYPE_INT_RGB
    return new BufferedImage(WD, HT, BufferedImage.TYPE_INT_RGB);

  }

  /**
   * returns an initialized graphics control for the given image object
   * 
   * @param image - the image to get a gc for
   * @return the gc handle
   */
  private Graphics2D mkGc(BufferedImage image) {
    Graphics2D g2 = image.createGraphics();

    g2.setColor(Color.BLACK);
    g2.setBackground(Color.WHITE);
    // Clearing fills the whole image with the background colour, since a new RGB image starts out
    // black.
    g2.clearRect(0, 0, WD, HT);
    return g2;
  }


  /**
   * Sends the jpeg image of the energybar to the stream
   * 
   * @param response
   * @param value
   */
  private void energybar(HttpServletResponse response, java.lang.String value) {
    BufferedImage image = mkImage();
    mkGc(image);

    response.setContentType("image/jpeg");
    try {
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(response.getOutputStream());
      encoder.encode(image);
    } catch (IOException e) {
      logger.severe("energybar caught: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Sends the jpeg image of a line of recent CPU usage to the stream
   */
  private void spritelineCpu(HttpServletResponse response, java.lang.String key) {
    Ukey ukey = Ukey.make(key);
    RunningApplication application = data.getRunningApplication(ukey);
    // An unknown key returns without setting a content type or writing a body.
    if (application == null) {
      logger.warning("spritelineCpu unknown key: " + key);
      return;
    }
    RealInterval dataset = data.getRunningApplicationDataset(ukey);

    // A 60-point window matches WD, so a full window fills the image with one point per pixel
    // column.
    final int queryWindow = 60;
    Interval interval = dataset.getIntervalTail(Metric.Type.CpuPct, queryWindow);

    spriteline(response, interval);
  }


  private void spriteline(HttpServletResponse response, Interval interval) {
    BufferedImage image = mkImage();
    Graphics2D g2 = mkGc(image);

    if (interval != null) {
      final int numPoints = interval.size();
      // Row 11 is the bottom row, and step is the value range per pixel row; for example, min 0
      // and max 110 give a step of 10.
      final int MAX_Y = HT - 1; // bottom row
      long min = interval.getMin();
      long max = interval.getMax();
      double step = (max - min) / (double) MAX_Y;

      logger.info("spriteline size=" + interval.size() + " min=" + min + " max=" + max + " step=" + step);

      // A zero step, when every point has the same value, or a negative one, draws a flat line at
      // row 5 instead, which also avoids dividing by zero.
      if (step > 0.0) {
        // right-align the points
        final int offset = WD - numPoints;

        String s = "";
        s += "min=" + min + " max=" + max + " step=" + step + " ";

        // Each point takes one column starting at offset; 20 points give an offset of 40 and fill
        // columns 40 to 59.
        int[] xPoints = new int[numPoints];
        int[] yPoints = new int[numPoints];

        for (int i = 0; i < interval.size(); i++) {
          double y = interval.getMeasurement(i);
          xPoints[i] = i + offset;
          // Values map so that min lands on row 11 and max on row 0; with a step of 10, a value of
          // 55 gives 11 - 5.5, truncated to 5.
          yPoints[i] = (int) (MAX_Y - (y - min) / step);
          
          s += "{i=" + i + " x=" + xPoints[i] + " y=" + yPoints[i] + "} ";
        }

        g2.drawPolyline(xPoints, yPoints, numPoints);

        s += " num points " + numPoints;
        logger.info(s);
      } else {
        g2.drawLine(0, 5, WD-1, 5);
      }
    } else {
      // A null interval draws an X across the whole image, so the missing data is visible.
      logger.warning("null interval, drawing and x");
      g2.drawLine(0, 0, WD-1, HT-1);
      g2.drawLine(0, HT-1, WD-1, 0);
    }

    response.setContentType("image/jpeg");
    try {
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(response.getOutputStream());
      encoder.encode(image);
    } catch (IOException e) {
      logger.severe("spriteline caught: " + e);
      e.printStackTrace();
    }
  }

  /*
   * type=e (with va)
   * type=asc (with key)
   */
  public void doImage(HttpServletRequest request, HttpServletResponse response) {
    // Nothing here catches exceptions, so a missing type parameter throws NullPointerException out
    // of this method; an unknown type is only logged.
    java.lang.String type = request.getParameter("type");
    if (type.equals("e")) {
      java.lang.String value = request.getParameter("va");
      energybar(response, value);
    } else if (type.equals("asc")) {
      java.lang.String key = request.getParameter("key");
      spritelineCpu(response, key);
    } else {
      logger.severe("SimpleImage.doImage() unknown type=" + type);
    }
  }
}
