package com.daltetro.storageview.engine;

/**
	Combine queueing network devices into a network corresponding to
   a single OQN device.
*/

public class OqnNetwork{
   private OqnDevice[] devices;
   private static final double EPSILON = 1.0e-7; 
   private static final double ALMOST_ONE= 0.9999999;

   /**
    * Network service time is the sum of device service times, floored at EPSILON so callers can
    * divide by it; an empty network returns EPSILON.
    */
   public double getS(){
	  double s=0.0;
	  for(int i=0;i<devices.length; i++){
			s += devices[i].getSi();
	  }
	  if(s< EPSILON) s=EPSILON;
	  return s;
   }

   /**
    * Network response time is the sum of device response times, floored at EPSILON so getU never
    * divides by zero.
    */
   public double getR(){
	  double r=0.0;
	  for(int i=0;i<devices.length; i++){
			r += devices[i].getRi();
	  }
	  if(r< EPSILON) r=EPSILON;
	  return r;
   }


   /**
   	Return the corresponding OQN device utilization.
	@returns OQN device utilization of this network
	(or 0.9999999 if the network is massively overloaded).
   */
   public double getU(){
	  double r=getR();
	  if( r< EPSILON) return ALMOST_ONE;
	  double s=getS();
	  // Inverts R = S/(1-U): with S=0.01 and R=0.04, U = 1 - 0.25 = 0.75.
	  return 1.0-s/r;
   }

   /**
   	Return the effective X for the network.  For flows that must
	visit every device in the network, the effective X is the least
	capacity device X.
   */
   public double getX(){
	  // An empty network has no bottleneck, so its throughput is 0 rather than Double.MAX_VALUE.
	  if(devices.length<1) return 0.0;
	  double x=Double.MAX_VALUE;
	  for(int i=0;i<devices.length; i++){
			double xi=devices[i].getXi();
			if( xi< x ) x=xi;
	  }
	  return x;
   }


   /**
    * Utilization the network would have at response time r, by the same inversion as getU().
    */
   public double getU(double r){
	  if(r< EPSILON) return ALMOST_ONE;
	  double s=getS();
	  return 1.0-s/r;
   }



   /**
   	Return the number of additional 'X' units to saturate the network.
	This assumes that the new resource consumption will be present throughout
	the network even if it does not touch all devices.
  */
   public double getXcapacity(double r){
	  double u0=getU(r); 
	  double u1=getU();
	  double s=getS();
	  if(s< EPSILON) s=EPSILON;
	  return (u0-u1)/s;
   }



   public OqnNetwork(OqnDevice d0){
	  devices= new OqnDevice[1];
	  devices[0]=d0;
   }
   public OqnNetwork(OqnDevice d0, OqnDevice d1){
	  devices= new OqnDevice[2];
	  devices[0]=d0;
	  devices[1]=d1;
   }
   public OqnNetwork(OqnDevice d0, OqnDevice d1, OqnDevice d2){
	  devices= new OqnDevice[3];
	  devices[0]=d0;
	  devices[1]=d1;
	  devices[2]=d2;
   }
   public OqnNetwork(OqnDevice d0, OqnDevice d1, OqnDevice d2, OqnDevice d3){
	  devices= new OqnDevice[4];
	  devices[0]=d0;
	  devices[1]=d1;
	  devices[2]=d2;
	  devices[3]=d3;
   }
   public OqnNetwork(OqnDevice d0, OqnDevice d1, OqnDevice d2, OqnDevice d3, OqnDevice d4){
	  devices= new OqnDevice[5];
	  devices[0]=d0;
	  devices[1]=d1;
	  devices[2]=d2;
	  devices[3]=d3;
	  devices[4]=d4;
   }

   public int getNumDevices(){return devices.length;}

   public OqnDevice getDevice(int index){ return devices[index];}
   /**
    * Throws ClassCastException unless the device at index is a SimpleOqnDevice.
    */
   public String getDeviceName(int index){ return ((SimpleOqnDevice)devices[index]).getName();}

}
