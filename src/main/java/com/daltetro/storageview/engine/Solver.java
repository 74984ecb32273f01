package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

/**
 * Estimates the response time (latency) of an open queueing network.
 *
 * The R(X) curve is tabulated over the range of X up to the saturation point of the fastest device,
 * the knee of that curve is located, and the latency is taken either from the curve itself or from
 * the straight line between R = 1 and the knee, whichever fits.
 */
public class Solver {

  private int numDevices = 0;
  private int device = -1;

      //  these are class fields so these arrays will be created once - in the class initialization - and used many times.
  private static final int TABLE_SIZE = 600;
  private static final double EPSILON = 0.00000000000000000001;
  private static final double ALMOST_ONE = 0.99;
  private static final double SIGNIFICANT_SLOPE = 0.0005;
  private static final int LEAST_TABLE_STEP = 20;
  private static final int TOO_HIGH_TABLE_STEP = 580;


  /**
   * The offsets run from 1/6000 to just under 1, in steps of 1/600, so the table never reaches the
   * saturation point itself and the first entry is never zero.
   */
  private static double[] ratio = new double [TABLE_SIZE];
  private double[] xTable = new double[TABLE_SIZE];
  private double[] rTable = new double[TABLE_SIZE];
  /**
   * Six device slots, widened in solve for a network with more devices.
   */
  private double[] xi = new double [6];
  private double[] si = new double [6];
  private boolean outOfRange;

  static  {
    double step = (1d / TABLE_SIZE);
    double val = step / 10d;
    for (int i = 0; i < TABLE_SIZE; i++)
      ratio[i] = val + step * i;
  }


  public double solve (OqnNetwork ntwk) {

    numDevices = ntwk.getNumDevices ();

    if (numDevices <= 0) {
      Logger.error ("Solver: zero devices!");
      return 0D;
    }

    if (numDevices > xi.length) {
      xi = new double [numDevices];
      si = new double [numDevices];
    }

    double minXi = Double.MAX_VALUE;

    for (int i = 0; i < numDevices; i++) {
      xi[i] = ntwk.getDevice (i).getXi ();
      si[i] = ntwk.getDevice (i).getSi ();

      // The device with the smallest Xi is taken as the reference. Its Xi is subtracted from X in
      // computeR, so the extra load xj is shared by every device.
      if (xi[i] < minXi) {
        minXi = xi[i];
        device = i;
      }
    } //  for (i)

    // The saturation throughput is 1 over the smallest service time. For example, Si values of
    // 0.004 and 0.010 give maxX = 250.
    double maxX = getMaxX ();

        // Precompute the R(X) curve that is used later to find the knee X.
    for (int i = 0; i < xTable.length; i++) {
      xTable[i] = ratio[i] * maxX;
      rTable[i] = computeR (xTable[i]);
    }

    Logger.debug("");
    Logger.debug("--- Solving response time for OQN network:");

    String buff = "Xi[] = ";
    for (int i = 0; i < numDevices; i++) {
      buff += (i == 0 ? "" : ", ") + xi[i];
    }
    Logger.debug(buff);

    buff = "Si[] = ";
    for (int i = 0; i < numDevices; i++) {
      buff += (i == 0 ? "" : ", ") + si[i];
    }
    Logger.debug(buff);
    Logger.debug("Device with the smallest Xi is "+device);

    double x = ntwk.getX ();

    double kneeX = computeKneeX ();
    // computeR works in the units of Si, and multiplying by 1000 scales the result. The knee and
    // curve values are both scaled here, before they are compared with the straight line that
    // starts at 1.
    double kneeR = computeR (kneeX) * 1000;
    double curveR = computeR (x) * 1000;

    // This is the line from (0, 1) to (kneeX, kneeR). For example, kneeR = 21, kneeX = 100 and x =
    // 50 give 1 + 20 * 0.5 = 11.
    double straightR = 1 + (kneeR - 1) * x / kneeX;
    // outOfRange is whatever the last computeR call left, which is the call for x. Past the knee,
    // the curve is used only when no device was clamped. Otherwise the lower of the line and the
    // curve is used.
    double R = x > kneeX && !outOfRange ? curveR : (straightR < curveR ? straightR : curveR);

    Logger.debug("Calculating latency:");
    Logger.debug("x = "+x);
    Logger.debug("kneeX = "+kneeX);
    Logger.debug("kneeR = "+kneeR);
    Logger.debug("curveR = "+curveR);
    Logger.debug("straightR = "+straightR);
    Logger.debug("latency = "+R);

    return R;
  } //  solve()


      //  The following method finds X where R starts to increase very significantly.
  private double computeSigSlopeX () {

    // Scanning starts at step 20, so getSlope never reads index -1. It stops before step 580, so
    // the near-saturation tail is ignored.
    for (int i = LEAST_TABLE_STEP; i < TOO_HIGH_TABLE_STEP; i++)
        if (getSlope (i) >= SIGNIFICANT_SLOPE) {
          Logger.debug ("Found first significant slope at " + i + " xTable[" + i + "] = " + xTable[i]);
          return xTable [i];
        }

    Logger.debug ("No significant slope found, using the last point: " + xTable [TOO_HIGH_TABLE_STEP]);

    // If no step reaches the slope threshold, the point 20 steps before the end of the table is
    // used.
    return xTable [TOO_HIGH_TABLE_STEP];
  } //  computeSigSlopeX


  private double computeKneeX () {
    return computeSigSlopeX ();
  } //  computeKneeX()


  private double getSlope (int step) {
    return (rTable [step] - rTable [step - 1]) / (xTable [step] - xTable [step - 1]);
  } //  getSlope()


  private double getMaxX () {
    double minS = Double.MAX_VALUE;

    for (int i = 0; i < numDevices; i++) {
      if (si[i] < minS) {
        minS = si[i];
      }
    }
    return 1d / minS;
  }


  private double computeR(double x) {
    // This resets the flag on every call. Only the most recent call's clamping is kept.
    outOfRange = false;

    // At near-zero throughput there is no queueing, so R is just the sum of the service times.
    if (x < EPSILON) {
      return getTotalS ();
    }

    double maxX = getMaxX ();

    if (x > maxX) {  //  then this is way over the line.  Ratcheting.
      Logger.info ("Solver: X = " + x + " is greater than maxX = " + maxX + ".  Ratcheting.");
      x = maxX;
    }

    double R = 0;
    double xj = x - xi[device];

    for (int i = 0; i < numDevices; i++) {
      // Each device carries its own Xi plus the extra load xj, and utilization is throughput times
      // Si.
      double util = (xi[i] + xj) * si[i];

      // Utilization is capped at 0.99, so 1 - util never drops below 0.01. This keeps the division
      // finite and bounds each term at 100 * Si.
      if (util > ALMOST_ONE) {
        util = ALMOST_ONE;  //  Ratcheting.
        outOfRange = true;
      }
      R += si[i] / (1 - util);
    }

    if (R > 1e20) R = 1e20;
    return R;
  } //  computeR()


  private double getTotalS() {
    double S = 0;

    for (int i = 0; i < numDevices; i++) {
      S += si[i];
		}
		return S;
  } //  getTotalS()




} //  Solver {}
