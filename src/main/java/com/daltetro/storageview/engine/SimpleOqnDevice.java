/*
 * Models one queueing device by its throughput Xi and service time Si, deriving utilization Ui =
 * Xi*Si, response time Ri = Si/(1-Ui) and queue length Qi = Ui/(1-Ui).
 */
package com.daltetro.storageview.engine;

/**
   An open queueing network device in the X Si (Ui) paramaterization.
*/


public class SimpleOqnDevice implements OqnDevice{
   private double xi;
   private double si;
   private String name;
   private static final double EPSILON = 1.0e-7; 
   private static final double ALMOST_ONE= 0.9999999;

	public static SimpleOqnDevice createXiSi(String name, double xi, double si){
		return new SimpleOqnDevice(name,xi,si);
	}

	/**
	 * Solves Ri = Si/(1-Ui) for Ui: Si=0.005 and Ri=0.02 give Ui=0.75 and Xi=0.75/0.005=150.
	 */
	public static SimpleOqnDevice createSiRi(String name, double si, double ri){
		if(ri<EPSILON) ri=EPSILON;
		if(si<EPSILON) si=EPSILON;
				
	  double u1=1.0-si/ri;
	  if(u1>ALMOST_ONE) u1=ALMOST_ONE;
      return new SimpleOqnDevice(name,u1/si,si);
	}
	
	public String toString(){
		return "Oqn " + name + "\n (Si=" + getSi() + " Xi=" + getXi() + " Ui=" + getUi() + " Ri=" + getRi() + ")";
	}

   public double getQi(){
		return getUi()/(1.0-getUi());
	}

   public double getRi(){
		return si/(1.0-getUi());
	}

   public double getSi(){
		return si;
	}

   public double getUi(){
		return xi*si;
	}

   public double getXi(){
		return xi;
	}

   public String getName(){ return name; }

   private SimpleOqnDevice(String name, double Xi, double Si){
	   this.name= name;
		this.xi = Xi;
		if(Si<EPSILON) Si=EPSILON;
		this.si = Si;
		// Lowering xi caps Ui at ALMOST_ONE, so 1-Ui stays at least 1e-7 and getRi and getQi stay
		// finite.
		if(Xi*Si>ALMOST_ONE){
			this.xi = ALMOST_ONE/Si;
		}
   }

};
