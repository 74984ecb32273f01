/*
 * Sorts a copy of the given pairs once and computes their total up front. Min and max are read
 * from the ends of the sorted list, and the mean and sample variance use integer arithmetic on
 * long values.
 */
package com.daltetro.storageview.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SingleVariable{

	private ArrayList<Pair> list=null;
	private long total=0;
	private long sumOfSquares= -1;

	public SingleVariable(Collection<Pair> col){
		list= new ArrayList<Pair>();
		list.addAll(col);
		Collections.sort(list);
		computeTotal();
	}

   public int getN(){return list.size();}

   public Pair getPair(int n){return list.get(n);}

   public long getTotal(){ return total;}

   /**
    * Reads the last element of the sorted list, so an empty list throws.
    */
   public long getMax(){
		return list.get(list.size()-1).getValue();
	}

   public long getMin(){
		return list.get(0).getValue();
	}

   public long getMean(){
		return getN()>0? total/getN() : 0;
	}

   public long getStdDeviation(){
       return (long) Math.sqrt(getVariance() );
	}

   public long getVariance(){
		computeSumOfSquares();
      // Divides by n-1, giving the sample variance; with fewer than two values it returns 0.
      return getN()>1? sumOfSquares/(getN()-1) : 0;
   }

   private void computeTotal(){
		total= 0;
		for(Pair p: list){
			total += p.getValue();
		}
   }

   private void computeSumOfSquares(){
		// The cache test is >0, so a zero sum of squares is recomputed on every call.
		if( sumOfSquares> 0) return;  //since we don't expect to add data after creating this object
		sumOfSquares=0;
		long mean= getMean();
		for(Pair p: list){
			sumOfSquares += (p.getValue() - mean)*(p.getValue() - mean);
		}
   }


};
