package com.daltetro.storageview.engine;

/**
 * A tuple name and one metric value; pairs sort by value, smallest first.
 */
public class Pair implements Comparable<Pair> {
	private String name;
	private long value;

	public Pair (String name, long value) {
		this.name = name;
		this.value = value;
	}

	public String getName () {
		return name;
	}

	public long getValue () {
		return value;
	}

	public int compareTo (Pair other) {
		// Only the value is compared, so two pairs with different names can compare as 0.
		// Long.compare avoids the overflow that subtracting two longs can hit.
		return Long.compare(value, other.value);
	}
}
