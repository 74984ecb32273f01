package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 Metadata for a Slice backing file.
 
 Instances of this class are used to provide metadata (domain objects,
 object types, and metrics) about a Slice backing file to other
 objects in the system.

 To create the metadata using code, use <b>SliceMetadata.createVmStrands()</b>.
  */

public class SliceMetadata implements Serializable{

	/**
		Descriptor for a metric in a Slice.
	*/
	public class Metric implements Serializable{
      private String name;
		private boolean sumIsMax= false;
	

		public Metric(String name, boolean sumIsMax){
			this.name= name;
			this.sumIsMax= sumIsMax;
		}

		public String getName(){ return name;}
		public void setName(String name){this.name=name;}
		public boolean isSumIsMax(){ return sumIsMax;}
		public void setSumIsMax(boolean b){sumIsMax=b;}
	};

	/**
		Descriptor for an object type.
	*/
	public class OType implements Serializable{

		private String name;
		private TupleType tupleType;
		/**
		 * Metric index in this array is its metric ID.
		 */
		private Metric[] metrics;  //metric IDs are offsets


		public OType(String name, TupleType m, Metric[] l){
			this.name= name;
			//TODO: Should do validity checks on the domains and metrics.
			this.tupleType = m;
         this.metrics= new Metric[l.length];
			// Shallow copy: later changes to the caller's array do not affect this OType.
			for(int i=0; i<l.length;++i) metrics[i]= l[i];
		}

		public String getName() {
			return name;
		}
		public void setName(String n) {
			name = n;
		}

		public TupleType getTupleType() {
			return tupleType;
		}
		public void setTupleType(TupleType tupleType) {
			this.tupleType= tupleType;
		}

		public Metric[] getMetrics() {
			return metrics;
		}
		public void setMetrics(Metric[] metrics) {
			this.metrics = metrics;
		}

		public int getMetricNum(String mname){
			// Only the query is trimmed; stored names compare exactly.
			for(int i=0; i<metrics.length;++i)	if( metrics[i].name.equals(mname.trim()) ) return i;
			return -1;
		}

	};

	private Map<String,Domain> domains= new HashMap<String,Domain>();  //all domains for this Slice
	private Map<String,OType> oTypes= new HashMap<String,OType>();     //object types
	private Map<String,Metric> metricMap= new HashMap<String,Metric>();   //all metrics

	public SliceMetadata(){;}

	public void addOtype(OType t){
		// Adding an OType replaces any OType of the same name.
		oTypes.put(t.name, t);
	}

	public Map<String, OType> getOtypesMap(){ return oTypes;}

	public Map<String, Domain> getDomainsMap(){ return domains;}

	public Map<String, Metric> getMetricsMap(){ return metricMap;}

	public Metric getMetric(String mname){
		if(metricMap.containsKey(mname)) return metricMap.get(mname);
		return null;
	}

   public void printDomains(){
		Iterator it= domains.values().iterator();
		while( it.hasNext()){
			Domain d= (Domain) it.next();
			Logger.info(d.toString());
		}
	}


	public void dump(){
		Iterator it= oTypes.keySet().iterator();
		while( it.hasNext()){
			String t= (String) it.next();
			Logger.info(" OType " + t + " => " + oTypes.get(t).toString());
		}
		it= domains.keySet().iterator();
		while( it.hasNext()){
			String d= (String) it.next();
			Logger.info(" Domain " + d);
		}

	}

   /** Create a projected OType by removing a domain ID.
	@Returns an OType instance that is added to this OType map, and which will
	be suitable for use to construct a slice.
   */
	public OType createProjection(OType t, String domain){
		// Returns null and logs an error when the domain is not part of t's tuple type.
		int num= t.tupleType.getDomainNumber(domain);
		if(num<0){
			Logger.error("No such domain: " + domain);
         return null;
		}
		TupleType tt= t.tupleType.createProjectionOver(num);
		// The name "name-p-domain" keeps projections of one OType distinct; metrics are shared,
		// not copied.
		OType result= new OType(t.name+"-p-"+domain, tt, t.metrics);
		this.addOtype(result);
		return result;
	}

	public OType createProjection(String slice, String domain){
		// Throws NullPointerException if no OType has the name slice.
		return createProjection( oTypes.get(slice), domain);
	}

   /**
		@returns a new Otype with the additional metric appended.
	*/
	public OType createOtypeAddMetric(OType t, Metric m){
		Metric[] ms= new Metric[ t.metrics.length + 1];
		for(int i=0; i<t.metrics.length; ++i) ms[i]= t.metrics[i];
		ms[ms.length-1]= m;
		return new OType(t.name+"+m-" + m.name, t.tupleType, ms);
	}

	public Metric createMetric(String name, boolean sumIsMax){
		// Returns null for a name already in use, so each metric name maps to one Metric instance.
		if( ! metricMap.containsKey(name)){
			Metric m= new Metric(name, sumIsMax);
			metricMap.put(name, m);
         return m;
		}
		return null;
	}


	/**
	Create a metadata instance with the vmstrands, hostnic and diskrgframe object types.
    */
	public static SliceMetadata createVmStrands(){
      SliceMetadata smd = new SliceMetadata();

      Domain vm= new Domain("vm");
      smd.domains.put("vm", vm);
      Domain disk= new Domain("disk");
      smd.domains.put("disk", disk);
      Domain host= new Domain("host");
      smd.domains.put("host", host);
      Domain nic= new Domain("nic");
      smd.domains.put("nic", nic);
      Domain rg= new Domain("rg");
      smd.domains.put("rg", rg);
      Domain frame= new Domain("frame");
      smd.domains.put("frame", frame);

		// Domain order sets the tuple domain numbers used by createProjection.
		Domain[] dom={vm,host,disk};
		TupleType tt= new TupleType(dom);



		Metric read= smd.createMetric("read", false);
		Metric write= smd.createMetric("write", false);
		Metric rplusw= smd.createMetric("rplusw", false);
		Metric iocapacity= smd.createMetric("iocapacity", false);
		Metric readlat= smd.createMetric("readlatency", true);
		Metric writelat= smd.createMetric("writelatency", true);
		Metric cpuusage= smd.createMetric("cpuusage", false);

      // The order fixes metric IDs: read=0, write=1, readlatency=2, and so on.
      Metric[] metrics= {read,write,readlat, writelat, cpuusage, rplusw, iocapacity};
		SliceMetadata.OType vmstrands= smd.new OType("vmstrands", tt , metrics);
		smd.oTypes.put("vmstrands", vmstrands);

		Domain[] dom1={host,nic};
		TupleType tt1= new TupleType(dom1);
      // These metrics are created after the vmstrands metrics and must have new names, since
      // createMetric returns null on duplicates.
      Metric received= smd.createMetric("received", false);
      Metric transmitted= smd.createMetric("transmitted", false);
      Metric[] metrics1={received,transmitted};
      SliceMetadata.OType hostnic= smd.new OType("hostnic", tt1, metrics1);
      smd.oTypes.put("hostnic", hostnic);

      Domain[] drf={disk,rg,frame};
      TupleType diskrgframe= new TupleType(drf);
      // Reuses the vmstrands Metric objects, but they get different IDs in this OType because IDs
      // follow array order.
      Metric[] diskFrameMetrics={read,write,readlat, writelat, rplusw, iocapacity};
      SliceMetadata.OType diskFrames= smd.new OType("diskrgframe", diskrgframe, diskFrameMetrics);
      smd.oTypes.put("diskrgframe", diskFrames);

		return smd;
	}


   public static void main(String[] args){
		SliceMetadata smd= createVmStrands();

		try{
			File f= new File("test.meta");
			ObjectOutputStream out= new ObjectOutputStream( new FileOutputStream(f) );
			out.writeObject(smd);
			out.close();
			System.out.println("Wrote test.meta.");
		}catch(IOException e){System.out.println(" failed writing test.meta: " + e);}
	}


};
