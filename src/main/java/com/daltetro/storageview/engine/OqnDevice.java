package com.daltetro.storageview.engine;

/**
 * An open queuing network is characterized by an infinite number of jobs
* and an arrival rate of jobs.
* In an open system, jobs arrive from an external source at some arrival rate (Ui),
* receive service from one or more devices, and then depart the system.-
* Thus, they are open to the "outside world".
* No job arrives spontaneously within the system.
*
*/

public interface OqnDevice {
  // add extra measured attributes here
  double getUi();
  double getSi();
  double getXi();
  double getQi (); // (only required for open systems)
  double getRi ();
}
