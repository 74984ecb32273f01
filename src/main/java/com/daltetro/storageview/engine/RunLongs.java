/*
 * Stores a sequence of longs as an ordered list of runs, each holding a value and a repeat count,
 * built either from an array or from text. toString writes each run as " v" or " vxN" and
 * fromString reads that form back. toArray expands the runs into an array whose length is the sum
 * of all run lengths.
 */
package com.daltetro.storageview.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 Compact a list of longs into a list of value x length runs.
 
 We condense runs of long values rather than doing a
 differential compaction to avoid propagation of error if the array
 is manually altered.  The onus is on the reader to ensure validity.

 */

public class RunLongs{
   private List<Run> list = new ArrayList<Run>();


	private class Run{
		private long value;
		private int length;

		/**
		 * Starts a run of length one from array[index]; grow must then be called with index+1 to
		 * absorb the equal values that follow.
		 */
		public Run(long[] array, int index){
			this.value = array[index];
			this.length = 1;
		}

		public void grow(long[] array, int index){
			if( index >= array.length) return;
			while(index < array.length && array[index] == value) {
				++length;
				++index;
			}
		}

		public String toString(){
			if(length==1) return "" + value;
			return "" + value + "x" + length;
		}

		public Run(){
			value=0L;
			length=0;
		}

	};

	/**
	 * Accepts only unsigned decimal tokens of the form "v" or "vxN". Any other token, a signed
	 * value included, leaves the returned run at length zero, and callers treat that as the end of
	 * input.
	 */
	public Run parseRun(String s1){
		Run r= new Run();
		String s= s1.trim();
		if(s.matches("\\d+x\\d+")){
			Long v=Long.parseLong(s.substring(0,s.indexOf("x")));
			Integer len=Integer.parseInt( s.substring(s.indexOf("x")+1));
			r.value= v;
			r.length= len;
		}
		else if(s.matches("\\d+")){
			Long v=Long.parseLong(s);
			r.value= v;
			r.length= 1;
		}
		return r;
	}

   public RunLongs(){;}

   /**
    * Each run is preceded by a space, so {0,2,2,2,2,3,3} gives " 0 2x4 3x2" with a leading blank.
    */
   public String toString(){
		StringBuffer sb= new StringBuffer();
		if(list.isEmpty()) return "";
		
		for(int i=0; i<list.size(); ++i){
			sb.append(" " + list.get(i).toString());
		}
		return sb.toString();
	}


	public RunLongs(long[] array){
		if(array==null || array.length<=0) return;
		int i=0;
		// Each pass takes one run and moves i past all of its copies; for {0,2,2,2,2,3,3}, i goes
		// 0, 1, 5, 7.
		while( i < array.length){
			Run r= new Run(array, i);
			r.grow(array,i+1);
			i += r.length;
			list.add(r );
		}
	}

	public int arraySize(){
		int len=0;
		for(int i=0; i<list.size(); ++i){
			Run r= list.get(i);
			assert( r.length > 0);
			len += r.length;
		}
		return len;
	}

	public long[] toArray(){
		if(list.isEmpty()) return new long[0];
		long[] l= new long[arraySize() ];
		int oIndex=0;
		for(int i=0; i<list.size(); ++i){
			Run r= list.get(i);
			assert( r.length > 0);
			for(int j=0; j< r.length; ++j){
				l[oIndex++]= r.value;
			}
		}
		assert( oIndex == arraySize() );
		return l;
	}

	public static RunLongs fromString(String str){
		RunLongs rl= new RunLongs();
		StringTokenizer st= new StringTokenizer(str);
      // Null marks a string with no tokens at all; an invalid first token instead yields an object
      // with an empty list.
      if(! st.hasMoreTokens()) return null;
		Run run=null;
		do{ //stops at the first token that is not a valid run
			// When the tokens run out, an empty run of length zero ends the loop. Any token that
			// parseRun rejects, including a "vx0" count, also ends it, so valid tokens after it
			// are dropped.
			if(st.hasMoreTokens()) run= rl.parseRun(st.nextToken());
			else run= rl.new Run();
			if(run.length>0) rl.list.add(run);
		}while(run.length>0);
		return rl;
	}

	/**
	 * Returns an empty array both for a blank string and when no leading token parses.
	 */
	public static long[] parseArray(String str){
		RunLongs rl= fromString(str);
		if(rl==null) return new long[0];
		if (rl.arraySize() == 0) return new long[0];
		return rl.toArray();
	}
	

   public static void main(String[] args){
      long[] zarr={0,2,2,2,2,3,3 };
      System.out.println("Array length = " + zarr.length);
      RunLongs rl= new RunLongs(zarr);
      System.out.println("RunLongs = [" + rl.toString() + "]" );

		long[] zarr2= rl.toArray();
   	System.out.println("Converted back to array.");
      if(Arrays.equals(zarr,zarr2)){
			System.out.println("Equality test succeeded.");
		}
		else{
			System.out.println("Equality test FAILED.");
		}

		long[] zarr9 = {};
		RunLongs rlz= new RunLongs(zarr9);
      System.out.println("RunLongs zarr = [" + rlz.toString() + "]" );

      if(Arrays.equals(zarr9,rlz.toArray())){
			System.out.println("Equality of zero-length array test succeeded.");
		}
		else{
			System.out.println("Equality of zero array test FAILED.");
		}

      String str= rl.toString();
      System.out.println(" rl  = [" + rl.toString() + "]");

      RunLongs rl2= fromString(str);
      System.out.println(" rl2 = [" + rl2.toString() + "]" );
      if(Arrays.equals(zarr,rl2.toArray())){
			System.out.println("Test RunLongs->String->RunLongs->array succeeded.");
		}
		else{
			System.out.println("Test RunLongs->String->RunLongs->array FAILED.");
		}

	}


};
