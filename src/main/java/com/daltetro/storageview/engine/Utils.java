package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * Miscellaneous generic utilities.
 */
public class Utils {

  /**
   * Created on the first createId call and reused afterwards, so ids come from one seeded
   * sequence.
   */
  private static Random randomGenerator = null;
  /**
   * Magnitudes below this count as zero in the trunc methods, which keeps Math.log10 away from
   * zero.
   */
  private static final double EPSILON = 1e-10; 

  /** Private constructor to suppress explicit instantiation. */
  private Utils() {}

  /** Splits 'input' into an ArrayList of ArrayLists of <= 'splitFactor size. */
  public static <T> ArrayList<ArrayList<T>> splitArray(
      ArrayList<T> input, int splitFactor) {
    ArrayList<ArrayList<T>> result = new ArrayList<ArrayList<T>>();
    ArrayList<T> subarray = new ArrayList<T>();
    int subarraySize = 0;

    // A full sublist is only flushed when the next element arrives, so the final sublist is never
    // empty unless the input is.
    for (int i = 0; i < input.size(); i++) {
      if (subarraySize==splitFactor) {
        result.add(subarray);
        subarraySize = 0;
        subarray = new ArrayList<T>();
      }
      subarray.add(input.get(i));
      subarraySize++;
    }

    result.add(subarray);
    return result;
  }

  /**
   * Takes an array of numbers, and a "type".
   * The "type" is either "SUM" or "MAX" or AVG".
   * 
   * Does the following:
   *  If SUM - returns sum of all members
   *  If MAX - returns the max of all members
   *  If AVG - returns sum / count
   */
  public static long makeTotalSummary(long[] input, String type) {
    // A null array gives 0 for every type, and so does an unrecognised type after it is logged.
    if (input == null) return 0;
    long result = 0;
    if (type.equals("SUM")) {
      for (int i = 0; i<input.length; i++) result+= input[i];
    } else if (type.equals("MAX")) {
      // The running maximum starts at 0, so MAX never returns less than 0, even when every member
      // is negative.
      for (int i = 0; i<input.length; i++) {
        if (input[i] > result) result = input[i];
      }
    } else if (type.equals("AVG")) {
      // This guard keeps an empty array from dividing by zero. SUM and MAX on an empty array
      // simply return 0.
      if (input.length==0) {
        return 0;
      }
      for (int i = 0; i<input.length; i++) result+= input[i];
      // This is integer division, which truncates toward zero. For example, {1, 2} averages to 1.
      result = result / input.length;
    } else {
      Logger.error(" Needed either SUM or MAX or AVG, but got: " + type);
    }
    return result;
  }

  /**
   * Takes an array of numbers, and a "type".
   * The "type" is either "SUM" or "MAX".
   * 
   * Does the following, for each group of 12 consecutive entries:
   *  If SUM - each entry of the returned array is the sum of the
   *           group's measurements, multiplied by 300
   *  If MAX - each entry of the returned array is the max of the group
   */
  public static long[] makeHourlySummaries(long[] input, String type) {
    // This rounds up so a short final group gets its own slot. For example, 25 entries give 3
    // slots, the last holding one entry.
    int numHours = input.length / 12;
    if (numHours * 12 < input.length) numHours ++;
    long [] result = new long[numHours];
    int hourNum =0;
    int sampleNum =0;
    if (type.equals("SUM")) {
      for (int i = 0; i<input.length; i++) {
        // Each entry is scaled by 300 before it is added to its group total.
        result[hourNum] += input[i] * 300;
        sampleNum++;
        if (sampleNum==12) {
          sampleNum = 0;
          hourNum++;
        }
      }
    } else if (type.equals("MAX")) {
      for (int i = 0; i<input.length; i++) {
        // Slots start at 0, so a group whose entries are all negative reports 0.
        if (result[hourNum] < input[i]) result[hourNum] = input[i];
        sampleNum++;
        if (sampleNum==12) {
          sampleNum = 0;
          hourNum++;
        }
      }
    } else {
      Logger.error(" Needed either SUM or MAX, but got: " + type);
    }
    return result;
  }

  /**
   * Takes an array of numbers - in default format (5 min summ),
   *   and creates an array of averages over groups of 12 entries,
   *   grouped from the end of the input array.
   */
  public static long[] makeHourlyAverages(long[] input) {
    // Groups are counted back from the end of the input, so slot 0 holds the leading remainder.
    // For example, 25 entries give 3 slots: [2] is the last 12, [1] the 12 before them, and [0]
    // the first entry alone. With a multiple of 12, slot 0 stays 0.
    long[] result = new long[input.length/12+1];  // + 1 to allow for "otherhours"
    int hourNum = input.length/12;  // initialize to the last hour
    int sampleNum = 0;
    for (int i = input.length-1; i>=0; i--) {
      sampleNum++;
      result[hourNum] += input[i];
      if (sampleNum==12) {
        sampleNum = 0;
        // A full group is divided by 12 as soon as it completes.
        result[hourNum]/= 12;
        hourNum--;
      }
    }
    // The partial group at slot 0 is still divided by 12, not by its own count. For example, one
    // leftover entry of 24 yields 2.
    if (sampleNum!=12) result[hourNum] /=12;
    return result;
  }

  /**
   * Creates a random id in the range [65536, 131072).
   */
  public static int createId() {
    if (randomGenerator == null) {
      randomGenerator = new Random(System.currentTimeMillis());
    }
    return randomGenerator.nextInt(65536)+65536;
  }

  /**
   *  Returns a string truncated to 3 significant figures.
   */
  public static String trunc3sf(double input) {
    if (input < EPSILON && input > -EPSILON) {
      return "0.00";
    }
    // power10 is the number of digits before the decimal point, or 0 for values below 1. For
    // example, 23.5 gives 2, 2350 gives 4 and 0.235 gives 0.
    double log = Math.log10(input);
    int power10 = log<0 ? (int)log : (int)log+1;
    // The (int) cast truncates toward zero rather than rounding, leaving roughly three leading
    // digits. For example, 23.5 * 10^1 gives "235".
    String result = String.valueOf((int)(input * Math.pow(10, 3-power10)));
    int offset = power10-3;
    // The offset says where the decimal point goes relative to those digits. A positive offset
    // pads zeros, so 2350 becomes "235" plus "0". An offset of -1 gives "23.5".
    if (offset==0) {
      result = ""+result;
    } else if (offset > 0) {
      for (int i = 0; i<offset; i++) result+="0";
    } else if (offset==-1) {
      result = result.substring(0,2)+"."+result.substring(2);
    } else if (offset==-2) {
      result = result.substring(0,1)+"."+result.substring(1,3);
    } else {
      // For values below 1 the digits follow "0." with padding zeros. For example, 0.235 has
      // offset -3, so no padding is added and the result is "0.235".
      int leadingZeroes = 0-(offset+3);
      for (int i = 0; i<leadingZeroes; i++) result = "0"+result;
      result = "0."+result;
    }
    return result;
  }

  /**
   *  Returns a string truncated to 5 significant figures.
   */
  public static String trunc5sf(double input) {
    if (input < EPSILON && input > -EPSILON) {
      return "0.0000";
    }
    double log = Math.log10(input);
    int power10 = log<0 ? (int)log : (int)log+1;
    // This works the same way as trunc3sf but keeps five digits. For example, 2.35 gives power10
    // 1, then 23500, then offset -4, and finally "2.3500".
    String result = String.valueOf((int)(input * Math.pow(10, 5-power10)));
    int offset = power10-5;
    if (offset==0) {
      result = ""+result;
    } else if (offset > 0) {
      for (int i = 0; i<offset; i++) result+="0";
    } else if (offset<0 && offset >-5) {
      // Offsets from -1 to -4 place the point inside the five digits, keeping 5+offset digits
      // before it.
      result = result.substring(0,5+offset)+
          "."+result.substring(5+offset, 5);
    } else {
      int leadingZeroes = 0-(offset+5);
      for (int i = 0; i<leadingZeroes; i++) result = "0"+result;
      result = "0."+result;
    }
    return result;
  }

  /**
   * The returned text includes the user name as well as the JRE vendor and version.
   */
  public static String getJavaVersion() {
    String vendor = System.getProperty("java.vendor");
    String javaVersion = vendor + " JRE " + System.getProperty("java.version");
    String user = " user " + System.getProperty("user.name");
    return javaVersion+user;
  }

  /**
   * This is a manual check driver. The trunc3sf results are computed but not printed.
   */
  public static void main(String[] args) {
    trunc3sf(2.35000000001e-05);
    trunc3sf(0.000235000000001);
    trunc3sf(0.00235000000001);
    trunc3sf(0.0235000000001);
    trunc3sf(0.235000000001);
    trunc3sf(0.235);
    trunc3sf(2.35);
    trunc3sf(23.5);
    trunc3sf(235);
    trunc3sf(2350);
    long[] data = {0,0,0,0,20,2,1,12,4,0,0,0,
        0,0,0,0,20,2,1,12,4,0,0,0};
    long[] reduced = makeHourlySummaries(data, "MAX");
    if (reduced.length!=2 || reduced[0]!=20) {
      System.out.println(" Max test FAILED.");
    } else {
      System.out.println(" Max test succeeded.");
    }
    reduced = makeHourlySummaries(data, "SUM");
    if (reduced.length!=2 || reduced[0]!=39*300) {
      System.out.println(" Sum test FAILED.");
    } else {
      System.out.println(" Sum test succeeded.");
    }
    System.out.println(getJavaVersion());
  }

  public static void testSplitArray() {
    ArrayList<Long> value = new ArrayList<Long>();
    for (long i = 0; i<50; i++) value.add(i+1);
    ArrayList result = splitArray(value, 15);
    for (int i = 0; i< result.size(); i++) {
      System.out.println("--");
      for (int j = 0; j<((ArrayList<Long>)result.get(i)).size(); j++) {
        System.out.println(((ArrayList<Long>)result.get(i)).get(j));
      }
    }
    System.out.println("-------------------------");
    result = splitArray(value, 25);
    for (int i = 0; i< result.size(); i++) {
      System.out.println("--");
      for (int j = 0; j<((ArrayList<Long>)result.get(i)).size(); j++) {
        System.out.println(((ArrayList<Long>)result.get(i)).get(j));
      }
    }
  }
}
